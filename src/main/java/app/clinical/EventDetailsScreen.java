/*
 * Screen for editing the time of the current patient's current event through a date-time picker
 * bound to the DtEvent property. The event and its time are loaded when the fab button is hidden.
 * The picker edits a local copy, and canRefresh writes that copy back to the event.
 */
package app.clinical;

public class EventDetailsScreen
  extends Screen
{
  private ClinicalNode session = null;
  private Event event = null;
  private DateTime dtEvent = null;
  
  private EventDetailsScreen()
  {
    setTitleFormatted("Event details");
  }
  
  /**
   * The constructor is private, so open is the only way to create and show this screen.
   */
  public static void open()
  {
    EventDetailsScreen screen = new EventDetailsScreen();
    ScreenRouter.openScreen(screen);
  }
  
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    
    this.session = Session.getCurrentPatient();
    this.event = this.session.getCurrentEventOrCreate();
    this.dtEvent = this.event.getDtEvent();
  }
  
  @Override
  public boolean canRefresh()
  {
    // This uses the event that hideFabButton loads, so it assumes hideFabButton has already run.
    this.event.setDtEvent(this.dtEvent);
    return true;
  }
  
  public DateTime getDtEvent()
  {
    return this.dtEvent;
  }
  
  public void setDtEvent(DateTime dtEvent)
  {
    this.dtEvent = dtEvent;
  }
  
  @Override
  protected ViewItem createLayout()
  {
    DatePicker2 picker = createDatePickerTx(DatePicker2.PickerMode.DATE_TIME, "Event time");
    picker.setSourceProperty("DtEvent");
    return picker;
  }
}
