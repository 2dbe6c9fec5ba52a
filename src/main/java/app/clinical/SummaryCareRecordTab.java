/*
 * A menu item named "Summary Care Record" that opens SummaryCareRecordScreen. It is active only in
 * the UK environment, and only when some organisation has service 64.
 */
package app.clinical;

// SCR screen
public class SummaryCareRecordTab extends ScreenMenuItem
{ 
  public SummaryCareRecordTab()
  {
    super(true);
    setNameAndArgs("Summary Care Record");
  }
  
  @Override
  public boolean isActive()
  {
    return (AppState.isUkEnvironment() &&
            OnlinePatientAccess.anyOrgHasService(64L));
  }
  
  @Override
  public Screen createScreen()
  {
    return new SummaryCareRecordScreen();
  }
  
  @Override
  public String getIconName()
  {
    return "patientrecord_scr";
  }
  
  @Override
  public int getActionType()
  {
    return 44;
  }
  

}
