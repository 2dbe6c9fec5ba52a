/*
 * A screen for one escalation task, with two bottom-navigation tabs: task updates and an
 * observation chart for the scoring group that caused the escalation. open() builds the screen at
 * once when a patient is displayed. Otherwise it retrieves the escalation's patient first and
 * builds the screen with runAfterLogin set. With that flag set, finishing the screen saves the
 * foreground patient.
 */
package app.clinical;

public final class EscalationScreen extends Screen
{
  private Patient patient = null;
  private ClinicalTask escalation = null;
  private Escalation causeEntity = null; 
  private boolean runAfterLogin = false;
  
  private ScreenContainer tabs = null;
  private EscalationScreen5 updatesScreen = null;
  private Screen chartScreen = null;
  
  public EscalationScreen(ClinicalTask escalationArg, boolean runAfterLoginArg)
  {
     escalation = escalationArg;
     runAfterLogin = runAfterLoginArg;
     
     patient = Session.getDisplayedPatient();
     causeEntity = escalationArg.getLinkedEscalation();
     String patientName = escalationArg.getPatientName();
     // The generic title is replaced by the patient name whenever that name is not empty.
     setTitleFormatted("Escalation");
     if (!StringUtils.isEmpty(patientName))
        setTitle(patientName); 
  }
  
  /**
   * Only a ScoringGroupPerform cause is charted; any other cause, or a perform missing from the
   * patient, logs a warning and yields null.
   */
  private Screen createPerformScreen()
  {     
     String tagName = causeEntity.getCauseEntity();
     String uniqueId = causeEntity.getCauseUid();
     
     if (tagName.equals("ScoringGroupPerform"))
     {  
        ScoringGroupPerform perform = ClinicalEntity.findByUniqueId(uniqueId, patient.nameKeyProvider());
        if (perform == null)
        {
           Logger.logWarning("Couldn't find perform [" + uniqueId + "] on patient [" + patient.getUniqueId() + "]");
           return null;
        }
        
        ScoringGroup sg = perform.getReportable();
        String originalId = sg.getUniqueId();
        
        // The chart identifies the parent scoring group when there is one, so it opens on the
        // parent rather than the child.
        if (sg.hasParent())        
           originalId = sg.getParentUniqueId();
             
        PxIdentifier ti = new PxIdentifier(originalId, "ScoringGroup");          
        return new ObservationsScreen(ti, true, false);
     }
     else  
        Logger.logWarning("Unexpected causeEntity [" + tagName + "]");    
     
     return null;
  }
  
  public static void open(final ClinicalTask et)
  {
     Patient dp = Session.getDisplayedPatient();
     
     if (dp == null)
     {
        String patientId = et.getLinkedEscalation().getPatientUniqueId();
           
        // The screen is constructed inside the callback, so the displayed patient that the
        // constructor reads is looked up only after retrieval.
        Session.retrieveThenRun(patientId, new Runnable()
        {
           @Override
           public void run()
           {
              EscalationScreen screen = new EscalationScreen(et, true);
              ScreenRouter.openScreen(screen);    
           }
        });       
     }
     else
     {
        EscalationScreen screen = new EscalationScreen(et, false);
        ScreenRouter.openScreen(screen);
     }
  }
  
  /**
   * Returns false when the task has no linked escalation.
   */
  public static boolean isScoringGroupPerform(ClinicalTask task)
  {
     Escalation linkedEscalation = task.getLinkedEscalation();
     if (linkedEscalation == null)
        return false;
     
     String causeEntity = linkedEscalation.getCauseEntity();
     return causeEntity.equals("ScoringGroupPerform");
  }
  
  @Override
  public Runnable getRunnableToRunAfterFinishScreen()
  {
     if (runAfterLogin)
     {
        return new Runnable()
        {
           @Override
           public void run()
           {
              Patient fgpatient = Session.getForegroundPatient();             
              if (fgpatient != null)
                 Session.savePatient(fgpatient, false);
           }
        };
     }
     
     return super.getRunnableToRunAfterFinishScreen();
  }

  @Override
  protected ViewItem createLayout()
  {
     tabs = createTabScreen(ScreenContainer.TabStyle.BOTTOM_NAVIGATION);
        
     updatesScreen = EscalationScreen5.create(escalation);
     updatesScreen.setTitleFormatted("Updates");
     tabs.addScreen(updatesScreen, "task");
     
     chartScreen = createPerformScreen();
     tabs.addScreen(chartScreen, "obs_chart");
     
     return tabs;
  }
}
