/*
 * Always enabled action labelled "Add Blood Pressure" that opens the blood pressure screen,
 * reporting action type 66 and an icon path looked up by index 36.
 */
package app.clinical;

public class AddBloodPressureItem extends RecordAction {

  public AddBloodPressureItem() {
    setName("Add Blood Pressure");
  }



  @Override
  public String getIconName() { 
    return RecordImages.getImagePath((short) 36);
  }


  @Override
  protected void performActionImpl() {
    AddBloodPressureScreen.open();
  }


  @Override
  public int getActionType() {
    return 66;
  }


  @Override
  public boolean isEnabled() {
    return true;
  }

}
