/*
 * Turns a goal's methods into cards for a list, each showing its note text and when it was last
 * performed. bindRecord must set the goal first. getActionSource then offers per-card actions, and
 * onUnexpectedAction routes them either to recording a performance dated now or to showing the
 * method's history.
 */
package app.clinical;

class PerformanceHistoryList extends ListAdapter<CardPanel, GoalMethod>  
{
   private Goal goal = null;

   public PerformanceHistoryList(Screen parentScreen)
   {
      super(parentScreen);
   }

   private void showPerformanceHistory(GoalMethod method)
   {
      ShowcaseScreen.showForList(method.getEntries(), "Performance History");
   }
   
   /**
    * This must run before getActionSource, which reads goal.
    */
   public void bindRecord(Goal goal)
   {
      this.goal = goal;
      SmartList<GoalMethod> methods = goal.getPatientGoals();      
      setItems(methods);
   }

   @Override
   public CardPanel createLayout(Screen parentScreen, int viewType)
   {
      CardPanel content = new CardPanel(parentScreen, true, true, false);
      return content;
   }

   @Override
   public PropertyNotifier<? extends GoalMethod> getActionSource(GoalMethod goalAction)
   {
      PropertyNotifier<GoalMethod> notifier = new PropertyNotifier<GoalMethod>(goalAction, this);
      
      // "Record performed" is offered only when the goal and this method are both active.
      // "View History" is always offered.
      if (this.goal.isActive() && goalAction.isActive())
         notifier.post("Record performed");
         
      notifier.post("View History");
         
      return notifier;
   }

   /**
    * The caption starts with the last-performed line. The method's display text is appended only
    * when the method is neither active nor parked.
    */
   @Override
   public void bindItem(CardPanel view, GoalMethod entry)
   {      
      view.setTitleText(entry.getNoteText());
      String lastEventDate = entry.getLastEventDate();
      
      StringBuilder sb = StringBuilders.newBuilder();
      StringUtils.append(sb, Localizer.formatObject("Last performed: {0}", lastEventDate));

      if((entry.isActive() == false) && entry.isParked() == false)
         StringUtils.append(sb, entry.getDisplayText());
      
      view.setCaptionText( StringBuilders.toStringAndWipe(sb));
   }
   
   /**
    * Stamps an event from the active patient with performedOn and gets the method's perform entry
    * for that event. It sets performance 10 and status 0 on the entry, adds it to the patient's
    * list, and saves the patient.
    */
   public void recordPerformance(GoalMethod action, DateTime performedOn)
   {
      Patient patient = Session.getActivePatient();
      Event event = patient.getOrCreateEvent(true);
      event.setDtEvent(performedOn);
      
      GoalMethodPerform actionPerformance = action.getEntryFor(event);
      actionPerformance.setPerformance(10);
      actionPerformance.setStatus(0L);
      
      patient.getGoalMethodPerforms().add(actionPerformance);
      Session.savePatient(patient, true);

   }

   @Override
   public void onUnexpectedAction(String action, GoalMethod entry)
   {
      // These strings must match those posted in getActionSource. Anything else is only logged.
      if(action.equals("Record performed"))
         recordPerformance(entry, DateTime.now());
      else if(action.equals("View History"))
         showPerformanceHistory(entry);
      else
      {
         Logger.logWarning("Unexpected action command ["+action+"]");
      }
   }

   @Override
   public String getGhostText()
   {
      return Localizer.translateSimple("There are no action plans to display.");
   }
}
