/*
 * Menu entry that opens the patient history screen with a fixed identifier and action type, and it
 * always reports itself as highlighted.
 */
package app.clinical;

public class MyProgressItem extends ScreenMenuItem {
  public MyProgressItem() {
    super(true);
  }

  @Override
  public Screen createScreen() {
    return new PatientHistoryScreen();
  }

  @Override
  public String getIdentifier() {
    return "patientrecord_my_progress";
  }

  @Override
  public int getActionType() {
    return 9;
  }

  public boolean isHighlighted() {
    return true;
  }
}
