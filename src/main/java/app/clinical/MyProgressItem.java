package app.clinical;

/**
 * Menu entry that opens PatientHistoryScreen and is always highlighted.
 */
public class MyProgressItem extends ScreenMenuItem {
  public MyProgressItem() {
    super(true);
  }

  @Override
  public Screen createScreen() {
    return new PatientHistoryScreen();
  }

  @Override
  public String getTitleKey() {
    return "patientrecord_my_progress";
  }

  @Override
  public int getActionType() {
    return 9;
  }

  @Override
  public boolean isHighlighted() {
    return true;
  }
}
