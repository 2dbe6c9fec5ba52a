/*
 * Task update screen for escalation tasks (type 317). For that type it replaces the toolbar with
 * overflow entries, handles their commands, and shows a header warning when the patient has other
 * incomplete escalations or when the recipient is a patient. Static helpers build the screen from
 * a task's current update and choose between this screen and EscalationScreen. They also refuse to
 * open the screen when another patient is displayed, and save an escalation update between
 * queue.signalAll and queue.resume.
 */
package app.clinical;

import java.util.ArrayList;

public final class EscalationScreen5 extends TaskUpdateScreen {

   public EscalationScreen5(ClinicalTask clinicalTask, LabelledCode recipient, DateTime deadline,
         final String updateStatus) {
      super(clinicalTask, recipient, deadline, updateStatus);

      String patientName = clinicalTask.getPatientName();
      setTitleFormatted("Task");
      if (!StringUtils.isNullOrEmpty(patientName)) {
         setTitle(patientName);
      }
   }

   @Override
   public void hideFabButton() {
      super.hideFabButton();
      setRootScreenLater(false);
   }

   @Override
   public boolean onButtonPressed(String actionCommand) {
      ClinicalTask task = getTask();
      long typeId = task.getTaskTypeId();
      // 317 is the escalation task type
      if (typeId == 317L && handleMenuAction(actionCommand)) {
         return true;
      }
      return super.onButtonPressed(actionCommand);
   }

   @Override
   protected SmartList<MenuEntry> getToolbarButtonsImpl() {
      ClinicalTask task = getTask();
      long taskTypeId = task.getTaskTypeId();
      // Type 317 tasks get only the overflow entries, with none of the base toolbar buttons.
      if (taskTypeId == 317L) {
         return buildOverflowButtons(task);
      }
      return super.getToolbarButtonsImpl();
   }

   /**
    * Returns false only for an unrecognised command, so that onButtonPressed can pass it on. Each
    * known command returns true, and every one except the failed End lookup finishes with
    * updateMenuAsync.
    */
   private boolean handleMenuAction(String actionCommand) {
      ClinicalTask task = getTask();
      if (actionCommand.equals("End")) {
         final String escalationId = task.getEscalationId();
         final Escalation escalation = (Escalation) RecordService.getInstance().findRecord(75, escalationId);
         // A missing escalation record still counts as handled. The error is shown and
         // updateMenuAsync is not called.
         if (escalation == null) {
            Dialogs.showError("There was an error recording an outcome for this escalation, please try again later");
            return true;
         }

         escalation.recordOutcome(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
               // setRootScreen receives the negated outcome. A failed outcome keeps the screen as
               // root and a successful one clears that flag; the router is refreshed in both
               // cases.
               setRootScreen(!success);
               ScreenRouter.refresh();
            }
         });
      } else if (actionCommand.equals("Subscribe to Updates")) {
         TaskNotificationSubscription.saveNew(task);
      } else if (actionCommand.equals("Unsubscribe from Updates")) {
         TaskNotificationSubscription.deleteCurrent(task);
      } else if (actionCommand.equals("View Participants")) {
         EscalationParticipantsScreen.show(task);
      } else {
         return false;
      }

      updateMenuAsync();
      return true;
   }

   public static EscalationScreen5 create(ClinicalTask fromTask) {
      // The resolved task must have a current update, because its recipient, deadline and status
      // seed the new screen.
      ClinicalTask task = TaskUpdateScreen.resolveTask(fromTask);
      TaskUpdate update = task.getCurrentUpdate();
      LabelledCode recipient = update.getRecipientTarget();
      DateTime deadline = update.getDeadline();
      String updateStatus = update.getTaskStatus();
      return new EscalationScreen5(task, recipient, deadline, updateStatus);
   }

   /**
    * View Participants and End always appear. They are followed by exactly one of Subscribe or
    * Unsubscribe, depending on whether findCurrent returns a subscription. These names must match
    * the strings compared in handleMenuAction.
    */
   private SmartList<MenuEntry> buildOverflowButtons(ClinicalTask task) {
      SmartList<MenuEntry> options = new SmartList<MenuEntry>();
      options.add(MenuEntry.createFromName("", "View Participants", MenuEntry.Visibility.OVERFLOW_ONLY, false));
      options.add(MenuEntry.createFromName("", "End", MenuEntry.Visibility.OVERFLOW_ONLY, false));
      if (TaskNotificationSubscription.findCurrent(task) == null) {
         options.add(MenuEntry.createFromName("", "Subscribe to Updates", MenuEntry.Visibility.OVERFLOW_ONLY, false));
      } else {
         options.add(MenuEntry.createFromName("", "Unsubscribe from Updates", MenuEntry.Visibility.OVERFLOW_ONLY, false));
      }
      return options;
   }

   public static void openEscalation(ClinicalTask task) {
      boolean hasChoices = EscalationScreen.isScoringGroupPerform(task);
      if (hasChoices) {
         EscalationScreen.open(task);
      } else {
         ScreenRouter.openScreen(create(task));
      }
   }

   public static void viewEscalation(ClinicalTask task) {
      String taskPatient = task.getPatientUniqueId();
      ClinicalEntity patient = Session.getDisplayedPatient();
      // Opens when no patient is displayed, or when the displayed patient's unique id matches the
      // task's. The task's patient id must not be null, since equals is called on it.
      if (patient == null || taskPatient.equals(patient.getUniqueId())) {
         openEscalation(task);
      } else {
         Dialogs.showWarning("Cannot view the escalation as you have another patient retrieved. To view the escalation, go to the Escalations screen.");
      }
   }

   @Override
   protected ViewItem buildHeaderView() {
      LayoutContainer layout = null;

      if (hasOtherActiveEscalations(super.getTask())) {
         StyledText text = createTextWithLines("This patient has other active escalations.", 0);
         text.setStyle(StyledText.TextStyle.WARNING);
         layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
         layout.addAligned(text, LayoutContainer.Alignment.CENTRED);
      }

      LabelledCode recipient = getRecipient();
      if (recipient instanceof Patient) {
         StyledText mobileWarning = createTextWithLines("Please note that the patient may not receive new messages if they no longer have Airmid installed on their device.", 0);
         mobileWarning.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
         if (layout == null) {
            layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);   
         }
         layout.addAligned(mobileWarning, LayoutContainer.Alignment.CENTRED);
      }

      return layout;
   }

   /**
    * Other incomplete escalations are type 317 tasks for the same patient with a different unique
    * id. For example, two incomplete ones that include this task leave one, which gives true.
    * Non-escalation tasks give false without any lookup.
    */
   private boolean hasOtherActiveEscalations(ClinicalTask task) {
      long taskType = task.getTaskTypeId();
      if (taskType != 317L) {
         return false;
      }
      ArrayList<ClinicalTask> activeTasks = ClinicalTask.getIncompleteTasksOfType(task.getPatient(), 317L);
      SmartList<ClinicalTask> openTasks = new SmartList<ClinicalTask>();
      for (int i = 0, size = activeTasks.size(); i < size; i++) {
         ClinicalTask activeTask = activeTasks.get(i);
         if (!activeTask.getUniqueId().equals(task.getUniqueId())) {
            openTasks.add(activeTask);
         }
      }
      return !SmartList.isNullOrEmpty(openTasks);
   }

   public static boolean sendEscalation(ClinicalTask task, LabelledCode recipient, String text,
      boolean email, DateTime deadline) {
      // Recipient details are derived before the recipient is stored on the task. resume runs in
      // finally, so it follows signalAll even if saveUpdate throws, and the method returns
      // saveUpdate's result.
      Organisation recipientUser = TaskUpdateScreen.recipientUserOf(recipient);
      String createdForStaffId = TaskUpdateScreen.staffIdOf(recipient);
      String createdForRoleId = TaskUpdateScreen.teamIdOf(recipient);
      String targetType = TaskUpdateScreen.recipientTypeOf(recipient);

      task.setRecipient(recipient);
      Patient patient = task.getPatient();
      JobQueue queue = JobQueue.getInstance();
      queue.signalAll();
      try {
         return ClinicalTask.saveUpdate(
            task, email, deadline, patient,
            text, "", null, targetType, "",
            createdForRoleId, createdForStaffId, recipientUser
         );
      } finally {
         queue.resume();
      }
   }
}
