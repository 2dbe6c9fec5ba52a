/*
 * Records the escalations for a scheduled item's outcomes, or for a manual escalation when the
 * item is null. createLayout builds either a header for the observation or an escalation-path
 * selector, then calls regenerateEscalations. That method builds a ToothInfoPanel per outcome (or
 * one for the manual path) and collects their EscalationScreen4 entries in escalations. In manual
 * mode the selector writes ManualEscalationPathUid and onFilterChanged regenerates when the path
 * changes; the listener is attached in showFabButton and removed in hideFabButton. Save checks
 * validity, asks for countersigner confirmation if needed, then saveEscalations stores everything
 * and closes the screen.
 */
package app.clinical;

import java.util.ArrayList;

public final class EscalationScreen2 extends Screen implements FilterChangeListener {

    /** The task */
    private ScheduledItem scheduledItem = null;
    /** If we're not escalating because of a task, we might be using a manual path. If we are,
     * this will contain the UID of that path */
    private String manualEscalationPathUid = "";
    /** The manual escalation path that has already been used to generate the escalations in this screen */
    private String appliedPathUid = "";
    private Patient patient = null;

    /**
     * Stays -1 in manual mode; otherwise it holds the item's action time and is passed to the
     * scoring widget.
     */
    private long startTime = -1;
    /** The escalations generated for this screen, saved at the end. */
    private SmartList<EscalationScreen4> escalations = new SmartList<EscalationScreen4>();
    /**
     * Set up in createLayout and refreshed with the count on every regeneration.
     */
    private StyledText summaryLabel = null;
    /**
     * Only created for countersigned records, so onSave checks it for null before asking for
     * confirmation.
     */
    private CountersignerSelector countersignPanel = null;
    /** Lets the user choose an escalation path in manual escalation mode */
    private FormField escalationPathWidget = null;
    /**
     * Holds one row per outcome that has content; it is emptied and refilled on every
     * regeneration.
     */
    private LayoutContainer outcomeList = null;
    /**
     * Only created when there is a clinical record, so saveEscalations checks it for null.
     */
    private NextDueObservationPanel scoringWidget = null;

    /**
     * Creates the screen for the outcomes of a scheduled item, or for a manual escalation when the item is null.
     * @param item The ScheduledItem we're modifying.
     * @param patient The patient this ScheduledItem belongs to.
     */
    public EscalationScreen2(ScheduledItem item, Patient patient) {
        scheduledItem = item;
        this.patient = patient;
        if (scheduledItem == null) {
            setTitleFormatted("Manual Escalation");
        } else {
            setTitleFormatted("Outcomes");
            // The start time is only read when there is an item, since in manual mode item is
            // null.
            startTime = item.getActionTime(patient);
        }
        setPatientId(patient.getUniqueId());
        setSavePatientWhenFinished(true);
    }

    /**
     * Opens the chart for the scoring group of this record.
     */
    private void viewChart() {
        // Null in manual mode, so this and the other view actions do nothing there.
        ScoringGroupPerform data = getClinicalRecord();
        if (data != null) {
            ObservationsScreen.openObservations(data.getReportable().getUniqueIdAndTagName(), getPatientId(), false, false);
        }
    }

    private void generateEscalations(ScoringGroupOutcome outcome, ToothInfoPanel toothRow) {
        // The manual path is the default, but a non-null outcome always replaces it, even with an
        // empty path. An outcome with no path but a team therefore falls through to the team
        // branch below.
        String escalationPathUid = manualEscalationPathUid;
        if (outcome != null) {
            escalationPathUid = outcome.getEscalationPath();
        }
        if (!StringUtils.isEmpty(escalationPathUid)) {
            EscalationPath escalationPath = EscalationPath.getById(escalationPathUid);
            if (escalationPath == null) {
                // A deleted path gives a single backstop escalation and returns, so no steps are
                // built.
                Dialogs.showLegacyShort("One or more outcomes are configured to escalate along an Escalation Path that has been deleted. The escalation(s) will be sent to the backstop team.");
                addBackstopEscalation(toothRow, Localizer.translateSimple("Deleted path"), null, null);
                return;
            }
            SmartList<TreeNode5> steps = escalationPath.getLinkedSteps();
            Patient patient = Session.getCurrentPatient();
            // The manual template is used unless an outcome is given. Outcomes only come from the
            // scheduled item's actions, so scheduledItem is set whenever outcome is not null.
            RecordSink template = (RecordFactory.createRecord(EscalationUtils.manualEscalationMessage()));
            if (outcome != null) {
                TaskStatusProvider owner = scheduledItem.getOwner();
                template = EscalationUtils.buildEscalationMessage(outcome, scheduledItem, owner);
            }
            // Each root entry built from the path's linked steps becomes one escalation on this
            // row.
            ArrayList<FieldSpec> rootItems = SessionListBuilder.buildEntries(null, steps, patient, template);
            for (int i = 0; i < rootItems.size(); i++) {
                FieldSpec current = rootItems.get(i);
                addEscalation(toothRow, current);
            }
        } else if (outcome != null) {
            String destinationUid = outcome.getTeamUniqueId();
            addTeamEscalation(toothRow, destinationUid);
        }
    }

    /**
     * Builds the row for an outcome, generates its escalations and adds the row if it has anything to show.
     * @param outcome The outcome (or null for a manual escalation) to generate escalations for
     */
    private void generateForOutcome(ScoringGroupOutcome outcome) {
        // Outcomes are only passed in when scheduledItem is set, so outcome is not null inside
        // this block. When a sub-step is found, the row uses it in place of the task.
        ScheduledItem resolvedTask = scheduledItem;
        if (resolvedTask != null) {
            ScheduledItem subTask = EscalationUtils.findSubStep(outcome.getScoringGroup(), scheduledItem);
            if (subTask != null) {
                resolvedTask = subTask;
            }
        }
        ToothInfoPanel row = new ToothInfoPanel(this, outcome, resolvedTask);
        // Escalations are only generated when the feature flag is on and the outcome names a team
        // or a path. A null outcome (manual mode) always passes the config check.
        if (AppState.hasFlag("EnableEscalationsTasks") && hasEscalationConfig(outcome)) {
            generateEscalations(outcome, row);
        }
        // Rows with nothing to show are dropped.
        if (row.hasContent()) {
            outcomeList.addChild(row);
        }
    }

    private void addBackstopEscalation(ToothInfoPanel toothRow, String path, String details, EscalationStep step) {
        // The backstop team comes from the user profile preference, and its id is used even when
        // no team record is found.
        String teamId = AppState.getUserProfile().getPreferenceText("EscalationBackstopTeam");
        DatabaseService db = DatabaseService.getInstance();
        Team team = (Team) db.findRecord(94, teamId);
        String description = Localizer.translateSimple("Unassigned");
        // With no backstop team, a warning is shown and the entry keeps the "Unassigned" label.
        if (team == null) {
            Dialogs.showLegacyOk(Localizer.translateSimple("Warning"), Localizer.translateSimple("Trying to escalate to the backstop team but there isn't one. You should set a backstop team by logging in to SystmOne and going to Organisation Preferences > eObs > eObs Escalations. This escalation will be left unassigned."));
        } else {
            description = team.getName();
        }
        // The route is the path label and the team label joined with " > ", for example "Deleted
        // path > Unassigned" when no team exists.
        String route = StringUtils.join(" > ", path, description);
        EscalationScreen4 widget = toothRow.createEntryWithType(route, teamId, null, step, details);
        escalations.add(widget);
    }

    /**
     * Adds an escalation for an EscalationPath step, or sends it to the backstop team when the step asks for that.
     */
    private void addEscalation(ToothInfoPanel toothRow, FieldSpec spec) {
        // Assumes the schema is an EscalationStep and the listener is HtmlText; any other type
        // makes these casts fail.
        EscalationStep step = (EscalationStep) spec.getSchema();
        String path = SessionListBuilder.describe(step);
        String details = ((HtmlText)spec.getListener()).getLabel();
        // A required spec goes to the backstop team instead of the step's own team.
        if (spec.isRequired()) {
            addBackstopEscalation(toothRow, path, details, step);
        } else {
            SmartList<ShiftDetail> questions = (SmartList) spec.getOptions();
            // The step id is passed as the team id for the entry.
            String teamId = step.getStepId();
            EscalationScreen4 widget = toothRow.createEntryWithType(path, teamId, questions, step, details);
            escalations.add(widget);
        }
    }

    private void addTeamEscalation(ToothInfoPanel toothRow, String teamId) {
        String description = Team.getNameByUniqueId(teamId);
        EscalationScreen4 widget = toothRow.createEntry(description, teamId, null, null);
        escalations.add(widget);
    }

    private void onSave() {
        // Invalid input, such as an empty mandatory path selector, stops the save before anything
        // is written.
        if (!isValid()) {
            return;
        }
        if (countersignPanel != null) {
            // Confirmation comes back through the callback, and the escalations are only saved
            // when it reports true.
            countersignPanel.confirm(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean confirmed) {
                    if (confirmed) {
                        saveEscalations();
                    }
                }
            });
        } else {
            saveEscalations();
        }
    }

    private ScoringGroupPerform getClinicalRecord() {
        ScoringGroupPerform result = null;
        if (scheduledItem != null) {
            // Assumes the item's owner is a ScoringGroupPerform.
            result = (ScoringGroupPerform) scheduledItem.getOwner();
        }
        return result;
    }

    private boolean hasEscalationConfig(ScoringGroupOutcome outcome) {
        if (outcome == null) {
            // Manual mode has no outcome, so it always counts as configured.
            return true;
        }
        String notifyTeamUid = outcome.getTeamUniqueId();
        String escalationPathUid = outcome.getEscalationPath();
        // False only when both the team id and the path id are empty.
        return !(StringUtils.isEmpty(notifyTeamUid) && StringUtils.isEmpty(escalationPathUid));
    }

    /**Scan all the outcomes on the task (or the manual path), and regenerate the escalations we should be showing.
     */
    private void regenerateEscalations() {
        // Both the list and the rows are cleared first, so a regeneration never adds to earlier
        // results.
        escalations.clear();
        outcomeList.removeAllChildren();
        if (scheduledItem != null) {
            ArrayList<ScoringGroupOutcome> outcomes = scheduledItem.getActions();
            // A null action list only logs a warning; the loop condition then skips the loop.
            if (outcomes == null) {
                Logger.logWarning("Got to PxSObsRecordEscalations, but the multiple outcome preference is off - turn the preference on!");
            }
            for (int i = 0; outcomes != null && i < outcomes.size(); i++) {
                ScoringGroupOutcome current = outcomes.get(i);
                generateForOutcome(current);
            }
        } else if (!StringUtils.isEmpty(manualEscalationPathUid)) {
            //Manual escalation, so only the chosen escalation path applies
            generateForOutcome(null);
        }
        // For example, 0 gives empty text, which hides the label, 1 gives the singular text and 3
        // gives "3 escalations generated".
        int totalEscalations = escalations.size();
        String labelText = "";
        if (totalEscalations == 1) {
            labelText = Localizer.translateSimple("1 escalation generated");
        } else if (totalEscalations > 0) {
            labelText = Localizer.formatInt("{0} escalations generated", totalEscalations);
        }
        summaryLabel.setTextOrHide(labelText);
    }

    /**
     * Saves the generated escalations, the countersigner (if the record is countersigned), the scoring widget and
     * the outcomes, then closes the screen.
     */
    private void saveEscalations() {
        // Completed items for the patient are removed before the new escalations are saved.
        Escalation.removeCompletedItems(patient);
        int totalEscalations = escalations.size();
        for (int i = 0; i < totalEscalations; i++) {
            EscalationScreen4 current = escalations.get(i);
            current.saveEscalation(patient);
        }
        if (scheduledItem != null) {
            ScoringGroupPerform data = getClinicalRecord();
            // Reads countersignPanel, which createLayout creates for countersigned records. The
            // record is then set with that countersigner and disabled.
            if (data.isCountersigned()) {
                String countersigner = countersignPanel.getCountersignerId();
                data.setCountersigningContext(countersigner);
                data.setEnabled(false);
            }
        }
        if (scoringWidget != null) {
            scoringWidget.saveTo(patient);
        }
        // Each outcome on the item is attached to the patient after the escalations and the
        // scoring widget are saved.
        if (scheduledItem != null) {
            ArrayList<ScoringGroupOutcome> actions = scheduledItem.getActions();
            for (int i = 0; actions != null && i < actions.size(); i++) {
                ScoringGroupOutcome current = actions.get(i);
                current.attach(patient);
            }
        }
        popOrFinish();
    }

    private void viewExceptions() {
        ScoringGroupPerform data = getClinicalRecord();
        if (data != null) {
            ExceptionsScreen.showException(data.getReportable());
        }
    }

    private void viewGuidance() {
        ScoringGroupPerform data = getClinicalRecord();
        if (data != null) {
            data.showEscalationGuidance();
        }
    }

    @Override
    public void onFilterChanged(DataConnectComponent component) {
        if (component == escalationPathWidget) {
            // Regenerates only when the chosen path differs from the one already applied, then
            // records it. Picking the same path again does nothing.
            if (!manualEscalationPathUid.equals(appliedPathUid)) {
                regenerateEscalations();
                appliedPathUid = manualEscalationPathUid;
            }
        } else {
            SourcePropertyBinder.logUnrecognised(component);
        }
    }

    @Override
    public void hideFabButton() {
        // The path listener is paired with the action button, so selector changes are only handled
        // while the button is shown.
        super.hideFabButton();
        if (escalationPathWidget != null) {
            escalationPathWidget.removeDataListener(this);
        }
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        if (escalationPathWidget != null) {
            escalationPathWidget.addDataListener(this);
        }
    }

    /**
     * Getter and setter for the "ManualEscalationPathUid" source property bound to the path
     * selector.
     */
    public String getManualEscalationPathUid() {
        return manualEscalationPathUid;
    }

    @Override
    public Colour resolveBackground(ViewItem child) {
        return Colour.OFF_WHITE;
    }

    @Override
    public boolean handleUnknownAction(String key) {
        boolean result;
        // Returns true for the four known keys and false for any other.
        if (key.equals("View Escalation Guidance")) {
            viewGuidance();
        } else if (key.equals("View Chart")) {
            viewChart();
        } else if (key.equals("View Exceptions")) {
            viewExceptions();
        } else if (key.equals("Save")) {
            onSave();
        } else {
            result = false;
            return result;
        }
        result = true;
        return result;
    }

    /**
     * Sets the escalation path used in manual escalation mode; bound to the escalation path selector.
     * @param value The Unique Id of an EscalationPath, or a blank string
     */
    public void setManualEscalationPathUid(String value) {
        manualEscalationPathUid = value;
    }

    @Override
    protected ViewItem createLayout() {
        final LayoutContainer.Orientation VERTICAL = LayoutContainer.Orientation.VERTICAL;
        LayoutContainer screen = createHorizontalPanel(VERTICAL);
        ScoringGroupPerform data = getClinicalRecord();
        if (data != null) {
            //For an observation escalation screen, the text summarising the observation and time.
            RowWrapper layout = createPanel(VERTICAL);
            // The header's background colour is built from the item's order value.
            layout.setBackgroundColour(new Colour(scheduledItem.getOrder()));
            layout.setItemGap(Spacing.NONE);
            StyledText result = createTextLines(data.getMessage(), 1);
            result.setStyle(StyledText.TextStyle.BODY_LARGE);
            layout.addAligned(result, LayoutContainer.Alignment.CENTRED);
            StyledText groupLabel = createTextLines(data.getReportable().getName(), 0);
            layout.addAligned(groupLabel, LayoutContainer.Alignment.CENTRED);
            StyledText timeLabel = createTextLines(Localizer.formatObject("Due at {0}", scheduledItem.getDtDue().formatTime()), 1);
            layout.addAligned(timeLabel, LayoutContainer.Alignment.CENTRED);
            LayoutContainer background = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
            background.addChild(layout);
            screen.addAligned(background, LayoutContainer.Alignment.CENTRED);
        } else {
            //For a manual escalation screen, the ability to choose an escalation path
            escalationPathWidget = createSelectorWithHint("Escalation Path", true);
            PairList<String> choices = EscalationPath.getChoices();
            escalationPathWidget.setListData(choices);
            escalationPathWidget.setSourceProperty("ManualEscalationPathUid");
            escalationPathWidget.setMandatory(true);
            screen.addChild(escalationPathWidget);
        }
        // Starts with a count of 0; regenerateEscalations below replaces the text.
        summaryLabel = screen.addAligned(createBodyLabel(Localizer.formatInt("{0} escalations generated", 0)), LayoutContainer.Alignment.CENTRED);
        summaryLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        // outcomeList and summaryLabel have to exist before regenerateEscalations runs on the next
        // line.
        outcomeList = screen.addChild(createHorizontalPanel(LayoutContainer.Orientation.VERTICAL));
        regenerateEscalations();
        if (data != null && data.isCountersigned()) {
            countersignPanel = screen.addChild(new CountersignerSelector(this));
            countersignPanel.setVisible(true);
            // The countersigner choices are the staff roles whose ids are in
            // "ObsRolesCanCountersign", plus the countersign teams.
            SmartList<StaffRole> candidateRoles = StaffRole.filterByUniqueIds(AppState.getStringList("ObsRolesCanCountersign"));
            candidateRoles.addAll(Team.getCountersignTeams());
            countersignPanel.setCountersignerOptions(candidateRoles);
        }
        if (data != null) {
            //The scoring field
            RowWrapper row = screen.addChild(createPanel(VERTICAL));
            ClinicalEntity group = data.getReportable();
            DateTime due = scheduledItem.getDtDue();
            String groupId = group.getUniqueId();
            PxIdentifier templateId = new PxIdentifier(groupId, "ScoringGroup");
            // The scoring panel is given the record's group id, the due time, the start time and
            // the item.
            scoringWidget = row.addChild(new NextDueObservationPanel(this, templateId, due, startTime, null, null, scheduledItem));
            //The guidance, chart and exception buttons

            TextDisplayable guidance = createButtonTx( TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "View Escalation Guidance" );
            screen.addChild(guidance);

            TextDisplayable notes = createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "View Chart");
            screen.addChild(notes);
            TextDisplayable exceptions = createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "View Exceptions");
            screen.addChild(exceptions);
        }
         // The button's "Save" label matches the key that handleUnknownAction sends to onSave.
         setFloatingActionButtonTx("Save");
        return screen;
    }
}
