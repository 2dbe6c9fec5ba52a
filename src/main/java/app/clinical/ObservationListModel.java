/*
 * A list adapter for the patient overview page that mixes four item kinds. These are String
 * headings, Escalation items, TermRecord scheduled observations and a Patient admission entry,
 * numbered 0 to 3 by getItemViewType. createLayout builds a view for each type and bindItem fills
 * it. getActionSource builds the menu of action names for an item, and onUnexpectedAction maps the
 * chosen name back to a handler. The patient used by every handler comes from the owning
 * PatientOverviewPage.
 */
package app.clinical;

class ObservationListModel extends ListAdapter<ActionContainer, Object>
{
  public ObservationListModel(PatientOverviewPage isArg)
  {
     super(isArg);
  }
  
  /**
   * Posts the action only when the record's source code equals the tag. For example, a
   * FluidBalanceEntry record gets "Set Fluid Balance Targets" but not the ScoringGroup actions.
   */
  private void addActionIfMatches(PropertyNotifier<Object> oenArg, String actionArg, TermRecord trArg, String tagArg)
  {
     String tag = trArg.getSourceCode();
     
     if (tagArg.equals(tag))
        oenArg.post(actionArg);           
  }
  
  private void amendSchedule(TermRecord trArg)
  {
     Patient patient = getPatient();
     ScheduledObsAction.amendDueDate(trArg, patient);
  }
  
  /**
   * Relies on the adapter being built with a PatientOverviewPage, which the constructor requires.
   */
  private Patient getPatient()
  {
     PatientOverviewPage patientOverview = (PatientOverviewPage) getScreen();
     return patientOverview.getPatient();
  }
  
  private void viewExceptions(TermRecord trArg)
  {
     String uid = trArg.getSource().getUniqueId();
     ScoringGroup sg = ScoringGroup.findByUniqueId(uid);
     ExceptionsScreen.showException(sg);  
  }
  
  /**
   * Loads the choice list of reasons for not recording. If the list is empty, a message is shown
   * and nothing is recorded. Otherwise the reasons are sorted by label, and the picked reason id
   * is stored with an unscored observation.
   */
  private void skipObservations(final TermRecord trArg)
  { 
     SmartList<KeyValueItem<String, String>> rules = PrunitChoice.getChoiceIdNamePairs("ObservationReasonNotRecorded");
     if (rules.isEmpty())
     {
        Dialogs.showLegacyLocalizedKeyed("There are no reasons to skip observations available. Please try again later.");
        return;
     }
     
     rules.sortBy(LabelledCode.BY_LABEL);
     
     AppFacade.getController().pickFromListWithFlag(Localizer.translateSimple("Reason For Skipping Observation"), rules, new Consumer<String>()
     {
       @Override
       public void accept(String ruleIdArg)
       {
           Patient patient = getPatient();
           ObservationUtil.addUnscoredObservation(patient, trArg, ruleIdArg);
       }
     }, true);
  }
  
  /**
   * Works like skipObservations, but uses the stop-reason list and schedules a follow-up with the
   * picked reason id.
   */
  private void stopObservations(final TermRecord trArg)
  {   
     SmartList<KeyValueItem<String, String>> rules = PrunitChoice.getChoiceIdNamePairs("ReasonScheduledObsStopped");
     if (rules.isEmpty())
     {
        Dialogs.showLegacyLocalizedKeyed("There are no reasons to stop observations available. Please try again later.");
        return;
     }
     
     rules.sortBy(LabelledCode.BY_LABEL);
     
     AppFacade.getController().pickFromListWithFlag(Localizer.translateSimple("Reason For Stopping Observation"), rules, new Consumer<String>()
     {
        @Override
        public void accept(String ruleIdArg)
        {
           Patient patient = getPatient();
           ObservationUtil.scheduleFollowUp(patient, trArg, ruleIdArg);
        }
     }, true);
  } 
  
  @Override
  public void onPrimaryAction(Object iArg) 
  {          
     // Type 1 is the escalation type in getItemViewType's numbering; tapping an escalation updates
     // its task instead of running the default action.
     if (getItemType(iArg) == 1)
     {
        Escalation esc = (Escalation) iArg;
        esc.updateTask();
     } 
     else
        super.onPrimaryAction(iArg);
  }
  
  /**
   * Each name must match exactly a string posted in getActionSource. A name not matched here goes
   * to the escalation's own performAction when the item is an Escalation, and to the base class
   * otherwise.
   */
  @Override
  public void onUnexpectedAction(String actionArg, Object iArg)
  {
     if (actionArg.equals("Record Observations"))
     {
        TermRecord tr = (TermRecord) iArg;
        Patient patient = getPatient();
        ObservationUtil.performAction(tr, patient);
     }
     else if (actionArg.equals("Record Unscored Observations"))
     {
        TermRecord tr = (TermRecord) iArg;
        ObservationUtil.confirmUnscored(tr);
     }
     else if (actionArg.equals("View Chart"))
     {                      
        TermRecord tr = (TermRecord) iArg;        
        PxIdentifier ti = tr.getSource();
     
        Patient patient = getPatient();
        String patientId = patient.getUniqueId();
        PatientOverviewPage.openChart(ti, patientId);
     }
     else if (actionArg.equals("Amend Schedule"))
     {
        TermRecord tr = (TermRecord) iArg;
        amendSchedule(tr);
     }
     else if (actionArg.equals("Skip Observations"))
     {
        TermRecord tr = (TermRecord) iArg;
        skipObservations(tr);
     }
     else if (actionArg.equals("Stop Observations"))
     {
        TermRecord trArg = (TermRecord) iArg;
        stopObservations(trArg);
     }   
     else if (actionArg.equals("View Exceptions"))
     {
        TermRecord trArg = (TermRecord) iArg;
        viewExceptions(trArg);          
     }
     else if (actionArg.equals("Set Fluid Balance Targets"))
     {
        FluidBalanceTargetsScreen.open();
     }
     else if (iArg instanceof Escalation)
     {
        Escalation esc = (Escalation) iArg;
        esc.performAction(actionArg);
     }
     else 
        super.onUnexpectedAction(actionArg, iArg);
  }
   
  @Override
  public ActionContainer createLayout(Screen isArg, int typeArg)
  {
     // Types 1 and 2 share ActionEntryView; escalations are bound with bindSummary and records
     // with updateEntry. An unknown type logs a warning and returns null.
     switch (typeArg)
     {
        case 0:
           return new HeadingPanel(isArg);
        
        case 1:
        case 2:
          return new ActionEntryView(isArg);
       
        case 3:
           return new HospitalAdmissionScreen(isArg);
        
        default:
           Logger.logWarning("Unepected itemType [" + typeArg + "]");           
      }
      
      return null;
  }

  @Override
  public void bindItem(ActionContainer pvArg, Object iArg)
  {
     int itemType = getItemType(iArg);
     
     switch (itemType)
     {
        case 0:
           String s = (String) iArg;
           HeadingPanel dl = (HeadingPanel) pvArg;
           dl.setHeading(s);
           break;
           
        case 1:
           Escalation e = (Escalation) iArg;
           ActionEntryView iv = (ActionEntryView) pvArg;
           iv.bindSummary(e);
           break;
           
        case 2:
           TermRecord t = (TermRecord) iArg;
           ActionEntryView i2 = (ActionEntryView) pvArg;
           i2.updateEntry(t, getPatient());
           break;
           
        case 3:
           Patient p = (Patient) iArg;
           HospitalAdmissionScreen haScreen = (HospitalAdmissionScreen) pvArg;
           haScreen.setPatient(p);
           break;
           
        default:
           Logger.logWarning("Unepected item [" + iArg + "]");
      }
  }
  
  @Override
  protected SmartList<String> getItemTags(Object iArg)
  {
     return null;
  }

  @Override
  public String getGhostText()
  {
     return Localizer.translateSimple("There are no escalations or scheduled observations for this patient.");
  }
  
  @Override
  public int[] getItemTypes()
  {
     return new int[]{0, 1, 2, 3};
  }
  
  /**
   * Any other object logs a warning and falls back to type 0, the heading type.
   */
  @Override
  public int getItemViewType(Object iArg)
  {
     if (iArg instanceof String)
        return 0;
     
     if (iArg instanceof Escalation)
        return 1;
     
     if (iArg instanceof TermRecord)
        return 2;
     
     if (iArg instanceof Patient)
        return 3;
     
     Logger.logWarning("Unexpected item [" + iArg + "]");
     return 0;
  }
  
  @Override
  public String getItemText(Object iArg)
  {
     // Escalation rows are labelled "Update Task", matching what onPrimaryAction does for them.
     if (getItemType(iArg) == 1) 
        return Localizer.translateSimple("Update Task");
     
     return super.getItemText(iArg);
  }
  
  @Override
  public PropertyNotifier<Object> getActionSource(Object iArg)
  {
     // Items of other types get a notifier with no actions posted here.
     PropertyNotifier<Object> oen = new PropertyNotifier<Object>(iArg, this);
     
     int type = getItemType(iArg);
     // The first entry, "Record Observations", is posted through postUpdate with a label from
     // ObservationUtil.getActionLabel. "Amend Schedule" and "Stop Observations" are posted for
     // every record.
     if (type == 2) // TRecord
     {
        TermRecord tr = (TermRecord) iArg;
        
        PxIdentifier ti = tr.getSource();
        
        String title = ObservationUtil.getActionLabel(ti);
        oen.postUpdate(title, "Record Observations");
        
        addActionIfMatches(oen, "Set Fluid Balance Targets",  tr, "FluidBalanceEntry");
        
        // The flag stays false when the source is not a ScoringGroup or the group is not found. In
        // those cases the unscored, skip and exceptions actions depend only on the source code.
        // For an editable group whose tag name and source code are both ScoringGroup, the menu is:
        // Record, Record Unscored, View Chart, Amend Schedule, Skip, Stop, View Exceptions.
        boolean readOnlyScoringGroup = false;
        if (ti.getTagName().equals("ScoringGroup"))
        {
           ScoringGroup sg = ScoringGroup.findByUniqueId(ti.getUniqueId());
           if (sg != null)
              readOnlyScoringGroup = sg.isReadOnly();
           
           if (!readOnlyScoringGroup)
              addActionIfMatches(oen, "Record Unscored Observations",  tr, "ScoringGroup");
        }
        
        addActionIfMatches(oen, "View Chart", tr, "ScoringGroup");
        addActionIfMatches(oen, "View Chart", tr, "FluidBalanceEntry");
        
        oen.post("Amend Schedule");
        
        if (!readOnlyScoringGroup)
           addActionIfMatches(oen, "Skip Observations", tr, "ScoringGroup");
        
        oen.post("Stop Observations");
        
        if (!readOnlyScoringGroup)
           addActionIfMatches(oen, "View Exceptions", tr, "ScoringGroup");          
     }
     else if (type == 1)
     {
        Escalation el = (Escalation) iArg;
        // Escalations post their own actions, which onUnexpectedAction routes back to
        // performAction.
        el.addActions(oen);
     }
               
     return oen;
  }
}
