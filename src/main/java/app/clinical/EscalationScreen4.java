/*
 * Compound widget for recording the response to one clinical escalation: the action status, a
 * reason when no action is needed, the outcome when the action is already completed, and notes.
 * Each input is bound by property name to this object's getters and setters. Changing the status
 * updates which fields are visible and the panel heading. saveEscalation turns the chosen values
 * into an escalation and a task, and adds them to the patient. init attaches the status listener
 * and uninit removes it, so they must be called in pairs.
 */
package app.clinical;

class EscalationScreen4 extends AbstractCompoundWidget implements FilterChangeListener, Marker
{
   private String escalationDescription = null;
   private SmartList<ShiftDetail> actions = null;
   private String teamId = "";

   private String escalationRef = null;
   private EscalationStep patientRef = null;
   private ClinicalEntity assignedTo = null;
   private ScheduledItem escalationType = null;

   /**
    * One of the three keys from buildStatusOptions. Both the visibility rules and the "completed"
    * outcome check compare against these exact strings.
    */
   private String actionStatus = "Action required";
   private PrunitChoice pcReasonActionNotRequired = null;
   private PrunitChoice pcOutcome = null;
   private String notes = "";

   private PrunitChoiceField reasonInput = null;
   private PrunitChoiceField outcomeInput = null;
   private TextInputField notesInput = null;
   private FormField actionStatusInput = null;

   private StyledText actionsText = null;

   private ContentView escalationPanel = null;

   public EscalationScreen4(Screen screen, ScoringGroupOutcome scoringGroupOutcome, String escalationDescription, String teamId, SmartList<ShiftDetail> actions, String escalationRef, ClinicalEntity assignedTo, EscalationStep patientRef, ScheduledItem escalationType)
   {
      super(screen);

      this.escalationDescription = escalationDescription;
      this.actions = actions;

      this.escalationRef = escalationRef;
      this.assignedTo = assignedTo;
      this.patientRef = patientRef;
      this.escalationType = escalationType;
      this.teamId = teamId;

      // Gives this widget a per-escalation shadow key, so bound fields for different outcome, step
      // and team combinations do not share stored values.
      setShadowMapKey(buildShadowKey(scoringGroupOutcome, teamId, patientRef));

      initLayout();
   }

   private void notifyEscalation(ClinicalTask escalationTask)
   {
      if (!SmartList.isNullOrEmpty(actions))
      {
         // Every shift detail contributes its staff member key as a notification target. With no
         // actions, no notification is set.
         SmartList<String> notificationTargets = SmartList.transform(actions, ShiftDetail.staffMemberKey);

         escalationTask.getCurrentUpdate().setNotifications(notificationTargets, "You have received a new escalation.");
      }
   }

   private Pair<Escalation, ClinicalTask> buildEscalation()
   {
      // A team id that is unset makes the escalation "Unassigned" with an empty team id. Otherwise
      // it is assigned to the "Team" group with that id.
      String teamIdentifier = teamId;
      String assignedToGroup = "Team";

      if (ClinicalEntity.isUniqueIdUnset(teamIdentifier))
      {
         assignedToGroup = "Unassigned";
         teamIdentifier = "";
      }

      Pair<Escalation, ClinicalTask> escalation = ObservationUtil.createAction(notes, actionStatus, pcReasonActionNotRequired, assignedToGroup, teamIdentifier, assignedTo, escalationType, escalationRef);

      Escalation escalationEntity = escalation.getFirst();
      ClinicalTask escalationTask = escalation.getSecond();

      if (patientRef != null)
         escalationEntity.setStepUid(patientRef.getUniqueId());

      // The outcome is applied only when the status is "Action already completed". For the other
      // statuses pcOutcome is ignored even if it was set.
      if (actionStatus.equals("Action already completed"))
         ObservationUtil.applyOutcome(escalationEntity, pcOutcome, "", escalationTask);

      notifyEscalation(escalationTask);

      return escalation;
   }

   private PairList<String> buildStatusOptions()
   {
      PairList<String> ret = new PairList<String>();

      ret.addLabel("Action required", "Action required");
      ret.addLabel("Action not required", "Action not required");
      ret.addLabel("Action already completed", "Action already completed");

      return ret;
   }

   /**
    * Joins the parts that are present with ";". For example, outcome "G1", no step and team "T4"
    * give "G1;T4", and all three give "G1;S2;T4". The team id is always appended, even when it is
    * empty.
    */
   private String buildShadowKey(ScoringGroupOutcome scoringGroupOutcome, String teamId, EscalationStep step)
   {
      StringBuilder sb = StringBuilders.newBuilder();

      if (scoringGroupOutcome != null)
      {
         sb.append(scoringGroupOutcome.getUniqueId());
         sb.append(";");
      }

      if (step != null)
      {
         sb.append(step.getUniqueId());
         sb.append(";");
      }

      sb.append(teamId);

      return StringBuilders.toStringAndWipe(sb);
   }

   private void updateEscalationText()
   {
      StringBuilder sb = StringBuilders.newBuilder();
      sb.append(Localizer.formatObject("Escalation: {0}", escalationDescription));

      // For any status other than "Action required", its label is added on a second line in
      // brackets, such as "(Action not required)".
      if (!actionStatus.equals("Action required"))
      {
         PairList<String> options = buildStatusOptions();
         String statusText = options.labelFor(actionStatus);
         sb.append("\n");
         sb.append(Localizer.formatObject("({0})", statusText));
      }

      String heading = StringBuilders.toStringAndWipe(sb);
      escalationPanel.setHeading(heading);
   }

   private void updateActionsText()
   {
      StringBuilder sb = StringBuilders.newBuilder();

      for (int i = 0; i < SmartList.sizeOf(actions); i++)
      {
         ShiftDetail action = actions.get(i);
         // Each action's description goes on its own line, separated by CRLF. With a null or empty
         // list the text is empty and passed to setTextOrHide.
         StringUtils.appendLine(sb, action.getDescription(), "\r\n");
      }

      String text = StringBuilders.toStringAndWipe(sb);

      actionsText.setTextOrHide(text);
   }

   /**
    * Binds the field to this object. Compound fields also get a shadow key made from this widget's
    * key plus "_" and the property name, such as "G1;T4_Notes".
    */
   private void bindField(DataConnectComponent field, String propertyName)
   {
      field.setSourceProperty(propertyName);
      field.setSourceObject(this);

      if (field instanceof AbstractCompoundWidget)
      {
         AbstractCompoundWidget acw = (AbstractCompoundWidget) field;
         String shadowMapKey = getSourcePropertyShadowMapKey();
         shadowMapKey = StringUtils.join("_", shadowMapKey, propertyName);
         acw.setShadowMapKey(shadowMapKey);
      }
   }

   private void updateVisibility()
   {
      // Resulting visibility: the reason field is shown only when the status is "Action not
      // required", and the outcome field only when it is "Action already completed". With "Action
      // required" both are hidden.
      boolean showReason = !actionStatus.equals("Action not required");
      reasonInput.setVisible(!showReason);

      boolean showOutcome = actionStatus.equals("Action already completed");
      outcomeInput.setVisible(showOutcome);
   }

   @Override public void onFilterChanged(DataConnectComponent filterWidget)
   {
      if (filterWidget == actionStatusInput)
      {
         updateVisibility();
         updateEscalationText();
      }
      else
         SourcePropertyBinder.logUnrecognised(filterWidget);
   }

   public String getActionStatus()
   {
      return actionStatus;
   }

   public String getNotes()
   {
      return notes;
   }

   public PrunitChoice getPcOutcome()
   {
      return pcOutcome;
   }

   public PrunitChoice getPcReasonActionNotRequired()
   {
      return pcReasonActionNotRequired;
   }

   @Override protected ActionContainer createLayout(Screen screen)
   {
      RowWrapper ret = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
      ret.setBackgroundColour(Colour.OFF_WHITE);

      actionsText = screen.createTextWithLines(0);
      ret.addChild(actionsText);

      // Offers the three status options, with keys equal to their labels, and writes the choice
      // through setActionStatus.
      actionStatusInput = screen.createSwitchTx("Action Status", false);
      actionStatusInput.setListData(buildStatusOptions());
      bindField(actionStatusInput, "ActionStatus");
      actionStatusInput.setMandatory(true);
      ret.addChild(actionStatusInput);

      reasonInput = screen.createOptionsButtonNoHint("Reason", "EscalationReasonNoActionRequired");
      bindField(reasonInput, "PcReasonActionNotRequired");
      reasonInput.setMandatory(true);
      ret.addChild(reasonInput);

      outcomeInput = screen.createOptionsButtonNoHint("Action performed", "EscalationActionTaken");
      bindField(outcomeInput, "PcOutcome");
      outcomeInput.setMandatory(true);
      ret.addChild(outcomeInput);

      notesInput = screen.createToggleTx(true, "Notes");
      bindField(notesInput, "Notes");
      // Notes are limited to 500 characters.
      notesInput.setMaximumLength(500);
      ret.addChild(notesInput);

      escalationPanel = screen.createContentView("", Localizer.translateSimple("Escalation"), ret, false);
      return escalationPanel;
   }

   @Override public void init()
   {
      super.init();

      // Attaches the status listener and then brings the heading, actions text and field
      // visibility in line with the current values. The fields are only created when the layout is
      // built, so they must exist before this runs.
      actionStatusInput.addDataListener(this);

      updateEscalationText();
      updateActionsText();
      updateVisibility();
   }

   @Override public void uninit()
   {
      super.uninit();

      actionStatusInput.removeDataListener(this);
   }

   public void setActionStatus(String actionStatus)
   {
      this.actionStatus = actionStatus;
   }

   public void setNotes(String notes)
   {
      this.notes = notes;
   }

   public void setPcOutcome(PrunitChoice pcOutcome)
   {
      this.pcOutcome = pcOutcome;
   }

   public void setPcReasonActionNotRequired(PrunitChoice pcReasonActionNotRequired)
   {
      this.pcReasonActionNotRequired = pcReasonActionNotRequired;
   }

   public void saveEscalation(Patient patient)
   {
      // Builds the escalation only from the values bound to the fields, then adds the escalation
      // and its task to the patient together.
      Pair<Escalation, ClinicalTask> escalation = buildEscalation();

      patient.addEscalationWithTask(escalation);
   }
}
