/*
 * A menu item that opens a new HomeScreen, with icon "pat_home" and action type 1.
 */
package app.clinical;

public class PatientHomeTab extends ScreenMenuItem
{
  public PatientHomeTab()
  {
    super(true);
  }
  
  @Override
  public Screen createScreen()
  {
    return new HomeScreen();
  }
  
  @Override
  public String getIconName()
  {
    return "pat_home";
  }
  
  @Override
  public int getActionType()
  {
    return 1;
  }
    

}
