package app.clinical;

/**
 * Panel for editing the next due time/frequency of an observation.
 */
public final class NextDueObservationPanel extends AbstractCompoundWidget implements FilterChangeListener, Marker, Lockable {
    /**
     * Value used for the 'frequency' property on models, etc. to signify it's
     * empty
     */
    private static final long FREQUENCY_NONE = Long.MAX_VALUE;
    /**
     * Frequency multiplier, representing minutes
     */
    private static final long FREQUENCY_MINUTES = 1;
    /**
     * Frequency multiplier, representing hours
     */
    private static final long FREQUENCY_MULTIPLIER_HOURS = 60;
    /**
     * Preset action command prefix
     */
    private static final String PRESET_ACTION_PREFIX = "NextDuePreset";
    /**
     * Action command for preset button
     */
    private static final String PresetButton_ACTION_COMMAND = PRESET_ACTION_PREFIX + "s";
    /**
     * Action command for clock change warning
     */
    private static final String CLOCK_CHANGE_WARNING_ACTION_COMMAND = "ClockChangeWarning";

    // Input data
    /**
     * Time/frequency of the observation, as it currently stands in the database.
     * Used to give the correct prompt/validation to the user
     */
    private DateTime originalDtDue = DateTime.blank();
    /**
     * Frequency of the observation, as it currently stands in the database, in
     * minutes. {@link #FREQUENCY_NONE} signifies it is not set. Used to give the
     * correct prompt/validation to the user
     */
    private long originalFrequencyMins = FREQUENCY_NONE;
    /**
     * Context the observation is set against
     */
    private PxIdentifier context = null;
    /**
     * Existing observation action being amended, if any
     */
    private ScheduledObsAction observation = null;
    /**
     * Action that prompted this observation, if any. Marked as completed on save.
     */
    private ScheduledObsAction parentObservation = null;
    /**
     * Due schedule, if any
     */
    private ScheduledItem dueSchedule = null;


    // //////////////////////////////////////////////////////////////////
    // BINDABLE PROPERTIES
    // /////////////////////////////////////////////////////////////////

    // Things the user can edit

    /**
     * Next due date and time, as specified by the user
     */
    private DateTime dtDue = DateTime.blank();
    /**
     * Reason for amending the time/frequency of the observation due
     */
    private PrunitChoice amendmentReason = null;
    /**
     * Frequency, in units of {@link #frequencyMultiplier}, as given by the user
     */
    private long frequency = FREQUENCY_NONE;
    /**
     * Multiplier for the {@link #frequency}, specified by the user
     */
    private long frequencyMultiplier = FREQUENCY_MULTIPLIER_HOURS;
    /**
     * States whether observations should be completed as-is (ad-hoc).
     */
    private boolean adHoc = false;

    // //////////////////////////////////////////////////////////////////
    // INPUT FIELDS REFERENCES
    // /////////////////////////////////////////////////////////////////

    private DatePicker2 dtDueInput = null;
    private PrunitChoiceField amendmentReasonField = null;
    private LongEditApi frequencyInput = null;
    private RowWrapper clockChangeWarning = null;
    private TextDisplayable presetsButton = null;
    private LayoutContainer frequencyRow = null;
    private FormField unitsInput = null;
    private LabelledView adHocInput = null;

    /**
     * @param participant Screen hosting this panel
     * @param context Context the observation is set against
     * @param dtDue Initial date/time (can be modified later)
     * @param frequencyMins Initial frequency in minutes, or -1 if not set
     * @param observation (nullable) Existing observation being amended against
     * @param parentObservation (nullable) Action that prompted this observation
     * @param dueSchedule (nullable)
     */
    public NextDueObservationPanel(Screen participant, PxIdentifier context, DateTime dtDue, long frequencyMins, ScheduledObsAction observation, ScheduledObsAction parentObservation, ScheduledItem dueSchedule) {
        super(participant);
        this.context = context;
        this.originalDtDue = DateTime.copyOf(dtDue);
        this.dtDue = DateTime.copyOf(this.originalDtDue);
        // Sets originalFrequencyMins and the editable frequency and units before the layout binds
        // to them.
        applyOriginalFrequency(frequencyMins);

        this.observation = observation;
        this.parentObservation = parentObservation;
        this.dueSchedule = dueSchedule;
        if (observation != null) {
            // An amended observation takes priority over the parent when deciding the ad-hoc
            // state.
            initFromObservation(observation);
        } else if (parentObservation != null) {
            initFromObservation(parentObservation);
        }

        initLayout();
    }

    /**
     * Load the time/date specified in a preset
     */
    private void loadPreset(String dataControlAction) {
        // Takes the text after the first underscore, so 'NextDuePreset_3600000' yields 3600000 ms,
        // one hour. A command without a numeric tail throws NumberFormatException.
        String actionCommandValue = dataControlAction.substring(dataControlAction.indexOf("_") + 1);
        long msOffset = Long.parseLong(actionCommandValue);
        // Due time becomes the current time plus the preset offset
        dtDue = DateTime.plusMillis(DateTime.now(), msOffset);
        dtDueInput.loadChoiceFromSource();
        updateReasonVisibility();
    }

    /**
     * Show/hide {@link #amendmentReasonField} depending on whether this panel has
     * changed the due date/time
     */
    private void updateReasonVisibility() {
        boolean show = hasChanged();
        // The reason field is shown only while hasChanged() holds, matching the condition checked
        // in isLocked.
        amendmentReasonField.setVisible(show);
    }

    /**
     * Gets the next observation associated with this screen, creating a new
     * observation if required
     *
     * @return Observation associated with this screen
     */
    private ScheduledObsAction getObservation() {
        // A new action is created on every call while no observation is being amended. saveTo
        // calls this once and keeps that instance.
        return (observation == null) ? ScheduledObsAction.createNew() : observation;
    }

    /**
     * @param obs Initialises the various options based on the features of this
     *     observation
     */
    private void initFromObservation(ScheduledObsAction obs) {
        obs.getActionToPerform();

        // An observation with no due date is treated as ad-hoc.
        if (obs.getDueDate().isNone()) {
            adHoc = true;
        } else {
            adHoc = false;
        }
    }

    private void updateEditableState() {
        // Ad-hoc observations have no due time or frequency to edit, so those inputs and the
        // presets button are disabled.
        frequencyRow.setPxEnabled(!adHoc);
        dtDueInput.setPxEnabled(!adHoc);
        presetsButton.setPxEnabled(!adHoc);
    }

    private void applyOriginalFrequency(long frequencyMins) {
        // -1 means no original frequency. originalFrequencyMins and frequency then keep
        // FREQUENCY_NONE, and the units keep the hours default.
        if (frequencyMins != -1) {
            // Save the original frequency
            originalFrequencyMins = frequencyMins;

            // Select appropriate display frequency and units
            if (frequencyMins % 60 != 0) {
                // Only whole hours are shown in hours: 90 minutes displays as 90 minutes, 120 as 2
                // hours. Zero also takes the hours branch and shows as 0.
                frequencyMultiplier = FREQUENCY_MINUTES;
            } else {
                frequencyMultiplier = FREQUENCY_MULTIPLIER_HOURS;
            }

            // Use display frequency and units as initial editing settings
            frequency = frequencyMins / frequencyMultiplier;
        }
    }

    /**
     * @return Whether the user has changed the next due date/time or frequency from
     *     that which is associated with this screen
     */
    private boolean hasChanged() {

        // A brand-new observation with no schedule or parent never counts as changed. No amendment
        // reason is asked for and no amendment is logged.
        if (observation == null && this.dueSchedule == null && this.parentObservation == null) {
            return false;
        } else {
            // The comparison is in minutes, so 60 minutes and 1 hour are equal, and FREQUENCY_NONE
            // on both sides also compares equal.
            return (originalFrequencyMins != getFrequencyMins() || !originalDtDue.isSameAs(dtDue));
        }
    }

    /**
     * Shows preset menu
     */
    private void showPresetsMenu() {
        CommandQueue2 presets = new CommandQueue2();
        // Each preset's command is the prefix, an underscore and the offset in milliseconds. For
        // example, 15 minutes gives 15 × 60 × 1000 = 900000, so the command is
        // 'NextDuePreset_900000'. loadPreset parses everything after the first underscore, so the
        // prefix itself must never contain one.
        presets.enqueueTask(this, "15 minutes", null, PRESET_ACTION_PREFIX + "_" + (15l * 60 * 1000));
        presets.enqueueTask(this, "30 minutes", null, PRESET_ACTION_PREFIX + "_" + (30l * 60 * 1000));
        presets.enqueueTask(this, "1 hour", null, PRESET_ACTION_PREFIX + "_" + (60l * 60 * 1000));
        presets.enqueueTask(this, "2 hours", null, PRESET_ACTION_PREFIX + "_" + (120l * 60 * 1000));
        presets.enqueueTask(this, "4 hours", null, PRESET_ACTION_PREFIX + "_" + (240l * 60 * 1000));
        presets.enqueueTask(this, "6 hours", null, PRESET_ACTION_PREFIX + "_" + (360l * 60 * 1000));
        presets.enqueueTask(this, "12 hours", null, PRESET_ACTION_PREFIX + "_" + (720l * 60 * 1000));
        presets.enqueueTask(this, "1 day", null, PRESET_ACTION_PREFIX + "_" + (1440l * 60 * 1000));
        presets.dispatch(presetsButton);
    }

    private void updateAdHocVisibility() {

        boolean adHocVisible = false;
        // Ad-hoc is always offered for templates and offered for scoring groups only when the
        // group allows it. It is hidden for other contexts or when the group is not found.
        if (context.matchesTagName("Template")) {
            adHocVisible = true;
        } else if (context.matchesTagName("ScoringGroup")) {

            ScoringGroup group = ScoringGroup.findByUniqueId(context.getUniqueId());
            if (group != null) {
                adHocVisible = group.allowsAdHoc();
            }
        }
        adHocInput.setVisible(adHocVisible);
    }

    private void updateClockChangeWarning() {
        // The warning row appears only while dtDue falls in a clock-change overlap period. It is
        // updated on init and whenever the due time input changes.
        boolean overlapPeriod = EscalationUtils.isInOverlapPeriod(dtDue);
        clockChangeWarning.setVisible(overlapPeriod);
    }

    /**
     * Reacts to changes made in the bound fields.
     */
    @Override
    public void onFilterChanged(DataConnectComponent dci) {
        if (dci == dtDueInput) {
            updateReasonVisibility();
            updateClockChangeWarning();
        } else if (dci == frequencyInput || dci == unitsInput) {
            updateReasonVisibility();
        } else if (dci == adHocInput) {

            // Turning ad-hoc on clears the due time and frequency and resets the units to hours.
            // Turning it off restarts the due time at now.
            if (adHoc) {
                // Observation is ad-hoc. Reset the due time and clear the frequency.
                dtDue = DateTime.none();
                frequency = FREQUENCY_NONE;
                frequencyMultiplier = FREQUENCY_MULTIPLIER_HOURS;
            } else {
                dtDue = DateTime.now();
            }

            // Fields are refreshed from the values assigned directly above; enabled state and
            // reason visibility then follow the new values.
            dtDueInput.loadChoiceFromSource();
            frequencyInput.loadChoiceFromSource();
            unitsInput.loadChoiceFromSource();

            updateEditableState();
            updateReasonVisibility();
        } else {
            SourcePropertyBinder.logUnrecognised(dci);
        }
    }

    /**
     * Handles the action commands of this panel
     */
    @Override
    public boolean onButtonPressed(String actionCommand) {
        // The exact 'NextDuePresets' command is checked before the 'NextDuePreset_' prefix used by
        // individual presets.
        if (actionCommand.equals(CLOCK_CHANGE_WARNING_ACTION_COMMAND)) {
            Dialogs.showLegacyDefaultKeyed(EscalationUtils.getNextClockChangeWarning());
        } else if (actionCommand.equals(PresetButton_ACTION_COMMAND)) {
            showPresetsMenu();
        } else if (actionCommand.startsWith(PRESET_ACTION_PREFIX + "_")) {
            loadPreset(actionCommand);
        } else {
            // Unknown commands are logged and reported as unhandled by returning false.
            Logger.logWarning("Unexpected actionCommand [" + actionCommand + "]");
            return false;
        }
        return true;
    }

    /**
     * Get method for the optional field 'adHoc'.
     *
     * @return Currently selected option
     */
    public boolean getAdHoc() {
        return adHoc;
    }

    /**
     * Get method for the property 'amendmentReason'.
     *
     * @return The value
     */
    public PrunitChoice getAmendmentReason() {
        return amendmentReason;
    }

    /**
     * Get method for the property 'dtDue'.
     *
     * @return The value
     */
    public DateTime getDtDue() {
        return dtDue;
    }

    /**
     * Get method for the optional property 'frequency'.
     *
     * @return Currently selected option
     */
    public long getFrequency() {
        return frequency;
    }

    /**
     * Get method for the frequency in minutes.
     *
     * @return Frequency in minutes, or {@link #FREQUENCY_NONE} if not set
     */
    public long getFrequencyMins() {
        // An unset frequency is passed through as the sentinel rather than multiplied, because
        // Long.MAX_VALUE × 60 would overflow. Otherwise the value is frequency × multiplier, so 2
        // with multiplier 60 gives 120 minutes.
        return (frequency == FREQUENCY_NONE ? FREQUENCY_NONE : frequency * frequencyMultiplier);
    }

    /**
     * Get method for the property 'frequencyMultiplier'.
     *
     * @return Currently selected option
     */
    public long getFrequencyMultiplier() {
        return frequencyMultiplier;
    }

    /**
     * Creates and returns the layout for this screen, assigning the various field
     * references.
     *
     * @param screen Screen used to create the components
     * @return Layout for this screen
     */
    @Override
    protected ActionContainer createLayout(Screen screen) {

        LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        LayoutContainer adHocLayout = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        panel.addChild(adHocLayout);

        // Ad-hoc input of whether to complete as-is or not
        adHocInput = screen.createFormattedLabel("Ad-hoc observations");
        // The property name binds this field to getAdHoc/setAdHoc on this panel.
        adHocInput.setSourceProperty("AdHoc");
        adHocInput.setSourceObject(this);
        adHocLayout.addChild(adHocInput);

        // Row for due time, preset selection
        LayoutContainer dtDueRow = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        dtDueRow.setStretchColumn(1);
        dtDueRow.setStretchComponentsVertically(true);
        panel.addChild(dtDueRow);

        // Exact time due
        dtDueInput = screen.createDatePickerTx(DatePicker2.PickerMode.DATE_TIME, "Next due");
        dtDueInput.setAllowFuture(true);
        dtDueInput.setAllowPast(true);
        dtDueInput.setMandatory(true);
        dtDueInput.setSourceProperty("DtDue");
        dtDueInput.setSourceObject(this);
        dtDueRow.addChild(dtDueInput);

        // Preset selection button
        presetsButton = screen.createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Presets");
        presetsButton.setActionCommand(PresetButton_ACTION_COMMAND);
        dtDueRow.addChild(presetsButton);

        // Clock change warning
        clockChangeWarning = ScheduleObsScreen.buildWarningRow(screen);
        clockChangeWarning.setActionCommand(CLOCK_CHANGE_WARNING_ACTION_COMMAND);
        panel.addChild(clockChangeWarning);

        // Frequency
        frequencyRow = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        panel.addChild(frequencyRow);

        // Frequency
        frequencyInput = screen.createIntegerInputTx("Frequency");
        frequencyInput.setSourceProperty("Frequency");
        // With a range of 1 to 10000, frequency × 60 stays at most 600000 minutes.
        frequencyInput.setMinimum(1);
        frequencyInput.setMaximum(10000);
        frequencyInput.setSourceObject(this);
        frequencyRow.insertChild(frequencyInput, 1);

        // Frequency units drop-down
        unitsInput = screen.createSwitchTx("Units", false);
        unitsInput.setSourceProperty("FrequencyMultiplier");
        unitsInput.setSourceObject(this);
        frequencyRow.insertChild(unitsInput, 1);

        PairList<Long> units = new PairList<>();
        // The switch writes these values straight into frequencyMultiplier.
        units.addLongLabel(FREQUENCY_MINUTES, "minutes");
        units.addLongLabel(FREQUENCY_MULTIPLIER_HOURS, "hours");
        unitsInput.setListData(units);

        // Reason for change
        amendmentReasonField = screen.createOptionsButtonWithHint("Reason for amending", "ReasonSuggestedNextObsTimeAmended", null, true);
        amendmentReasonField.setSourceProperty("AmendmentReason");
        amendmentReasonField.setSourceObject(this);
        panel.addChild(amendmentReasonField);
        return panel;
    }

    @Override
    public void init() {
        super.init();
        // Frequency is mandatory for fluid balance entries
        boolean showFrequency = context.matchesTagName("FluidBalanceEntry");
        frequencyInput.setMandatory(showFrequency);

        // Initial visibility and enabled state are applied before change listeners are attached.
        // uninit removes the same four listeners.
        updateReasonVisibility();
        updateClockChangeWarning();
        updateAdHocVisibility();
        updateEditableState();

        dtDueInput.addDataListener(this);
        frequencyInput.addDataListener(this);
        unitsInput.addDataListener(this);
        adHocInput.addDataListener(this);
    }

    @Override
    public void uninit() {
        super.uninit();
        dtDueInput.removeDataListener(this);
        frequencyInput.removeDataListener(this);
        unitsInput.removeDataListener(this);
        adHocInput.removeDataListener(this);
    }

    /**
     * Set method for the optional field 'adHoc'.
     *
     * @param adHoc New value to assign
     */
    public void setAdHoc(boolean adHoc) {
        this.adHoc = adHoc;
    }

    /**
     * Set method for the property 'amendmentReason'.
     *
     * @param amendmentReason New value to assign
     */
    public void setAmendmentReason(PrunitChoice amendmentReason) {
        this.amendmentReason = amendmentReason;
    }

    /**
     * Set method for the property 'dtDue'.
     *
     * @param dtDue New value to assign
     */
    public void setDtDue(DateTime dtDue) {
        this.dtDue = dtDue;
    }

    /**
     * Set method for the optional property 'frequency'.
     *
     * @param frequency New value to assign
     */
    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }

    /**
     * Set method for the property 'frequencyMultiplier'.
     *
     * @param frequencyMultiplier New value to assign
     */
    public void setFrequencyMultiplier(long frequencyMultiplier) {
        this.frequencyMultiplier = frequencyMultiplier;
    }

    /**
     * Save/apply the data displayed by this panel
     *
     * @param patient Patient the observation is applied to
     */
    public void saveTo(ClinicalNode patient) {
        ScheduledObsAction obs = getObservation();
        obs.setPatientUniqueId(patient.getUniqueId());
        obs.setDueDate(dtDue);
        obs.setActionToPerform(PxIdentifier.copyOf(context));

        if (frequency != FREQUENCY_NONE) {
            obs.setFrequency(getFrequencyMins());
        } else {
            // -1 is written for an unset frequency instead of FREQUENCY_NONE, the same convention
            // the constructor accepts.
            obs.setFrequency(-1);
        }

        obs.setDirty(true);

        SmartList<ScheduledObsAction> actions = patient.getScheduledActions();
        // When no observation was being amended, observation is null and obs is a new action, so
        // nothing is replaced and obs is appended.
        if (!actions.replaceIfPresent(observation, obs)) {
            actions.add(obs);
        }

        if (this.parentObservation != null) {
            // The parent is looked up in the patient's own list, and that entry is marked
            // completed and dirty.
            ScheduledObsAction actionUpdating = patient.findScheduledAction(parentObservation.getUniqueId());

            actionUpdating.setStaffCompleted(ContextValue.ofCurrentUser());
            actionUpdating.setDirty(true);
        }

        // If changed, log this against the action.
        if (hasChanged()) {
            // Relies on isLocked having returned true first. When hasChanged() holds, that check
            // only passes with a non-null amendmentReason.
            String reason = amendmentReason.getUniqueId();

            ScheduledActionAmendment amendment = ScheduledActionAmendment.createFrom(obs);
            amendment.setType(0L);
            // The amendment records the values as they were before editing, not the new ones now
            // held by obs.
            amendment.setPreviouslyDue(originalDtDue);
            amendment.setReason(reason);

            if (originalFrequencyMins != FREQUENCY_NONE) {
                amendment.setFrequency(originalFrequencyMins);
            } else {
                amendment.setFrequency(-1);
            }

            patient.getActionAmendments().add(amendment);
        }
    }

    @Override
    public boolean isLocked() {
        // Ensure reason has been given, if amendment was made
        if (hasChanged() && amendmentReason == null) {
            // Reached only when the due time or frequency changed without a reason. The error
            // shows the original values, and false is returned.
            String dateText = DateTime.format(originalDtDue);
            if (originalFrequencyMins == FREQUENCY_NONE) {
                Dialogs.setErrorFormatted(
                        amendmentReasonField,
                        "You must select a reason for amending the time/frequency of the next observation.\nThe observation was originally due on {0}, with an unset frequency.",
                        dateText);
            } else {
                // Converts minutes to milliseconds for formatDuration, e.g. 120 × 60000 = 7200000.
                String timeText = StringUtils.formatDuration(originalFrequencyMins * 60000);
                Dialogs.setErrorFormatted(
                        amendmentReasonField,
                        "You must select a reason for amending the time/frequency of the next observation.\nThe observation was originally due on {0}, with a frequency of {1}",
                        dateText, timeText);
            }
            return false;
        }
        return true;
    }
}
