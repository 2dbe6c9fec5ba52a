package app.clinical;

public class AddMedicationDialog extends Screen implements FilterChangeListener {
    private MultiLexDrug drug = null;
    /**
     * Start of the period for which this medication needs to be taken
     */
    private DateTime dStart = DateTime.today();
    /**
     * End of the period for which this medication needs to be taken
     */
    private DateTime dEnd = DateTime.none();
    /**
     * Number of whole days that this medication needs to be taken
     */
    private Long duration = null;
    /**
     * Quantity of each dose to take
     */
    private Double doseQuantity = null;
    /**
     * The units in which this drug needs to be taken (e.g. 'mg', 'ml', 'capsules')
     */
    private String doseUnits = "";
    /**
     * Whether to add this medication to favourites
     */
    private boolean addToFavourites = false;
    /**
     * Whether to add a regular reminder at the given frequency, for the given period
     */
    private boolean addReminder = false;
    /**
     * Frequency to repeat the reminder
     */
    private Long repeatEveryNumDays = null;
    /**
     * Time of day at which the reminder should be added
     */
    private DateTime reminderTimeToAdd = null;
    /**
     * Reminder times
     */
    private SmartList<DateTime> reminderTimes = new SmartList<>();
    /**
     * Comments to associate to a new medication event
     */
    private String comments = "";
    /**
     * Whether this is the entry point for adding a medication (rather than adding a
     * reminder)
     */
    private boolean addMode = false;


    // //////////////////////////////////////////////////////////////////
    // FIELD REFERENCES
    // /////////////////////////////////////////////////////////////////

    private MandatoryInputField drugSelector = null;
    private DatePicker2 startDateField = null;
    private DatePicker2 endDateField = null;
    private LongEditApi durationField = null;
    private NumberField doseQuantityField = null;
    private FormField doseUnitsField = null;
    private LabelledView remindMeCheckbox = null; // Add reminder checkbox
    private LayoutContainer reminderRow = null; // Add reminder details row
    private LongEditApi repeatField = null; // Reminder repeat field
    private DatePicker2 reminderTimeField = null; // Time to add the reminder
    private TextDisplayable addTimesButton = null; // Update reminder times
    private LayoutContainer reminderTimesPanel = null; // Layout for reminder times
    private LabelledView favouritesCheckbox = null;

    public AddMedicationDialog(boolean addMode, Drug medication) {
        // addMode must be set before loadFrom, which reads it to decide whether to copy the dates
        // and force reminders on.
        this.addMode = addMode;
        if (medication != null) {
            loadFrom(medication);
        }
        if (addMode) {
            setTitleFormatted("Add Medication");
        } else {
            setTitleFormatted("Add Medication Reminder");
        }
    }

    /**
     * Validates dates, sets any error messages as appropriate
     *
     * @return Whether dates can be applied
     */
    private boolean validateDates() {

        Pair<MedicationHelper.MedicationField, String> result = MedicationHelper.validateMedicationEvent(getMedicationData(), false);
        String error = result.getSecond();
        if (StringUtils.isNullOrEmpty(error)) {
            return true;
        } else {
            // Only start and end date errors have a field to show them on. Errors for any other
            // field still fail validation, but without inline text.
            if (result.getFirst() == MedicationHelper.MedicationField.START_DATE) {
                startDateField.setErrorText(error);
            } else if (result.getFirst() == MedicationHelper.MedicationField.END_DATE) {
                endDateField.setErrorText(error);
            }
            return false;
        }
    }

    /**
     * Validates repeat frequency, sets any error messages as appropriate
     *
     * @return Whether frequency can be applied
     */
    private boolean validateReminder() {
        Pair<MedicationHelper.MedicationField, String> result = MedicationHelper.validateReminder(addReminder, reminderTimes, repeatEveryNumDays);
        String error = result.getSecond();
        if (StringUtils.isNullOrEmpty(error)) {
            return true;
        } else {
            // Only repeat and time errors have a field to show them on. Errors for any other field
            // still return false without inline text.
            if (result.getFirst() == MedicationHelper.MedicationField.REMINDER_REPEAT) {
                repeatField.setErrorText(error);
            } else if (result.getFirst() == MedicationHelper.MedicationField.REMINDER_TIME) {
                reminderTimeField.setErrorText(error);
            }
            return false;
        }
    }

    private void addReminderTime() {
        // A reminder time must be picked before pressing Add. A null or empty time only sets an
        // error.
        if (reminderTimeToAdd == null || reminderTimeToAdd.isEmpty()) {
            reminderTimeField.setErrorText(Localizer.translateSimple("You must select a time to be reminded."));
        } else {
            // Only the time of day is kept. The picker is then cleared for the next entry and the
            // list redrawn.
            DateTime cdtReminder = DateTime.timeOf(reminderTimeToAdd);
            reminderTimes.add(cdtReminder);
            reminderTimeToAdd = null;
            reminderTimeField.loadChoiceFromSource();
            refreshReminderTimes();
        }
    }

    /**
     * Base the drug off the currently selected drug
     */
    private Drug getMedicationData() {
        Drug med = MedicationHelper.createMedication(drug, dStart, dEnd, formatDose());
        return med;
    }

    private String formatDose() {
        Double doseQuantity = getDoseQuantity();
        String units = getDoseUnits();
        // Returns empty when there is no quantity, the quantity is Double.MAX_VALUE, or there are
        // no units. Otherwise 2.5 and 'mg' give '2.5 mg'.
        return (doseQuantity == null || doseQuantity == Double.MAX_VALUE || units == null) ? "" : doseQuantity + " " + units;
    }

    /**
     * Launches a new form instance
     */
    public static void show(boolean addMode, Drug medication) {
        ScreenRouter.openScreen(new AddMedicationDialog(addMode, medication));
    }

    private void loadFrom(Drug originalMed) {
        this.drug = originalMed.getDrug();
        if (!addMode) {
            dStart = originalMed.getStartDate();
            dEnd = originalMed.getEndDate();
            // Reminder mode always adds reminders, and the remind-me checkbox is not created in
            // that mode.
            addReminder = true;
        }
    }

    private void refreshReminderTimes() {
        reminderTimesPanel.removeAllChildren();
        for (int i = 0; i < reminderTimes.size(); i++) {
            String time = reminderTimes.get(i) + "";
            TextControl timeLabel = createInput();
            timeLabel.setText(time);
            // Each label carries 'Delete_' plus its list index. The whole panel is rebuilt after
            // every change, so the indices stay aligned with reminderTimes.
            timeLabel.setValueText("Delete_" + i);
            reminderTimesPanel.addChild(timeLabel);
        }
    }

    private void save() {
        Patient patient = Session.getActivePatient();
        Drug drug = getMedicationData();

        // Save the medication
        if (addMode) {
            // The event and favourite are recorded before reminders. The patient save happens only
            // in onProfileUpdated, either after reminders are created or straight away when there
            // are none.
            MedicationHelper.attachEvent(drug, comments);
        }

        if (addToFavourites) {
            MedicationHelper.addDrug(this.drug);
        }

        Consumer<Boolean> onProfileUpdated = new Consumer<Boolean>() {
            @Override
            public void accept(Boolean input) {
                Session.savePatientThen(patient, true, new Runnable() {
                    @Override
                    public void run() {
                        // The screen is closed from the save callback rather than directly in
                        // save().
                        popOrFinish();
                    }
                });

            }
        };

        // Save any reminders for this medication
        if (addReminder) {
            String drugName = this.drug.getFullName();

            // Use no end when the end date is empty
            DateTime reminderPeriodEnd = dEnd.isEmpty() ? DateTime.none() : drug.getPreviousEndDate();

            // repeatEveryNumDays is unboxed here, so it must be non-null whenever addReminder is
            // true. save only runs after isValid has passed validateReminder.
            MedicationHelper.createMedications(drug.getStartDate(), reminderPeriodEnd, drugName, repeatEveryNumDays.intValue(), reminderTimes, onProfileUpdated);
        } else {
            onProfileUpdated.accept(Boolean.TRUE);
        }
    }

    private void setHints() {
        addShowcaseItemTx(drugSelector, "PxSPatAddMedication_drugSelector", "Search for a medication by name", false);
        if (addMode) {
            addShowcaseItemTx(favouritesCheckbox, "PxSPatAddMedication_addToFavourites", "Add to favourites to prioritise this medication in the future", false);
            addShowcaseItemTx(remindMeCheckbox, "PxSPatAddMedication_remindMe", "Configure a medication reminder", false);
        }
    }

    private void updateReminderVisibility() {
        reminderRow.setVisible(addReminder);
    }

    private void recalculateEnd() {
        // The end date is derived from the start date plus the duration in whole days.
        dEnd = Drug.offsetDate(dStart, duration);

        endDateField.loadChoiceFromSource();
    }

    private void recalculateDuration() {
        duration = Drug.daysBetween(dStart, dEnd);

        durationField.loadChoiceFromSource();
    }

    private boolean validateDose() {
        Pair<MedicationHelper.MedicationField, String> result = MedicationHelper.validateDose(doseQuantity, doseUnits);

        String error = result.getSecond();

        if (StringUtils.isNullOrEmpty(error)) {
            return true;
        } else {
            MedicationHelper.MedicationField field = result.getFirst();

            if (field == MedicationHelper.MedicationField.DOSE_QUANTITY) {
                doseQuantityField.setErrorText(error);
            } else if (field == MedicationHelper.MedicationField.DOSE_UNITS) {
                doseUnitsField.setErrorText(error);
            }

            return false;
        }
    }

    /**
     * Responds to any field updates initiated via the UI. Used for updating the rest of the screen to match the user's actions.
     *
     * @param dci The input that has been updated
     */
    @Override
    public void onFilterChanged(DataConnectComponent dci) {
        if (dci == drugSelector) {
            // A cleared drug also clears the dose quantity. The unit list is rebuilt for the new
            // drug either way.
            if (drug == null) {
                doseQuantity = null;
                doseQuantityField.loadChoiceFromSource();
            }
            refreshDoseUnits();
        } else if (dci == startDateField || dci == endDateField) {
            // Dates and duration are kept consistent in both directions: date edits recompute the
            // duration, and duration edits recompute the end date.
            recalculateDuration();
        } else if (dci == durationField) {
            recalculateEnd();
        } else if (dci == remindMeCheckbox) {
            updateReminderVisibility();
        } else {
            Logger.logWarning("Unexpected dci: " + dci);
        }
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();

        drugSelector.addDataListener(this);
        startDateField.addDataListener(this);
        endDateField.addDataListener(this);
        durationField.addDataListener(this);

        // remindMeCheckbox exists only in add mode, so its listener is guarded the same way here
        // and in showFabButton.
        if (addMode) {
            remindMeCheckbox.addDataListener(this);
        }

        // Add mode fills the dose unit list, while reminder mode derives the duration from the
        // loaded dates.
        if (addMode) {
            refreshDoseUnits();
        } else {
            recalculateDuration();
        }
        updateReminderVisibility();
        setHints();
    }

    @Override
    public void showFabButton() {
        super.showFabButton();

        drugSelector.removeDataListener(this);
        startDateField.removeDataListener(this);
        endDateField.removeDataListener(this);
        durationField.removeDataListener(this);

        if (addMode) {
            remindMeCheckbox.removeDataListener(this);
        }
    }

    /**
     * @return Whether to add reminders related to this medication
     */
    public boolean getAddReminder() {
        return this.addReminder;
    }

    /**
     * @return Whether to add this medication to favourites
     */
    public boolean getAddToFavourites() {
        return addToFavourites;
    }

    public String getComments() {
        return this.comments;
    }

    /**
     * @return End of the period that the medication needs to be taken
     */
    public DateTime getDEnd() {
        return this.dEnd;
    }

    /**
     * @return Start of the period that the medication needs to be taken
     */
    public DateTime getDStart() {
        return this.dStart;
    }

    /**
     * @return Quantity of the given drug that needs to be taken
     */
    public Double getDoseQuantity() {
        return this.doseQuantity;
    }

    /**
     * @return Units in which the given drug needs to be taken
     */
    public String getDoseUnits() {
        return this.doseUnits;
    }

    /**
     * @return Medication to be taken
     */
    public MultiLexDrug getDrug() {
        return this.drug;
    }

    /**
     * @return Days over which the medication needs to be taken
     */
    public Long getDuration() {
        return this.duration;
    }

    /**
     * @return Time that the reminder should be added upon
     */
    public DateTime getReminderTimeToAdd() {
        return reminderTimeToAdd;
    }

    /**
     * @return Times that a reminder of the medication to take should be created
     */
    public SmartList<DateTime> getReminderTimes() {
        return reminderTimes;
    }

    /**
     * @return Days repeat frequency of the Recurrence
     */
    public Long getRepeatEveryNumDays() {
        return repeatEveryNumDays;
    }

    /**
     * Validates the dose, dates and reminder settings
     */
    @Override
    protected boolean isValid() {
        // Checks stop at the first failure, so only one group of fields shows errors at a time.
        if (!super.isValid()) {
            return false;
        }

        if (!validateDose()) {
            return false;
        }

        if (!validateDates()) {
            return false;
        }

        if (!validateReminder()) {
            return false;
        }
        return true;
    }

    /**
     * Updates the dose units available for the selected drug
     */
    public void refreshDoseUnits() {
        // doseUnitsField is created only in add mode; otherwise there is no list to fill.
        if (doseUnitsField == null) {
            return;
        }

        PairList<String> doseUnits = MedicationHelper.getUnits(drug);

        // Remember the original value, as setting the list data may change it
        String oldValue = this.doseUnits;

        // Set the new user controls
        doseUnitsField.setListData(doseUnits);

        // If the original value is available, set to it
        if (doseUnits.containsKey(oldValue)) {
            this.doseUnits = oldValue;
            doseUnitsField.loadChoiceFromSource();
        }
    }

    @Override
    public boolean handleUnknownAction(String s) {
        if (s.equals("Save")) {
            if (isValid()) {
                save();
            }
        } else if (s.equals("AddTimes")) {
            addReminderTime();
        } else if (s.startsWith("Delete_")) {
            // 7 is the length of 'Delete_', so 'Delete_2' removes the third time.
            int indexToDelete = Integer.parseInt(s.substring(7));
            reminderTimes.remove(indexToDelete);
            refreshReminderTimes();
        } else {
            // Unrecognised commands are reported as unhandled.
            return false;
        }
        return true;
    }

    /**
     * @param addReminder Whether to add reminders related to this medication
     */
    public void setAddReminder(boolean addReminder) {
        this.addReminder = addReminder;
    }

    /**
     * @param addToProfile Whether to add this medication to favourites
     */
    public void setAddToFavourites(boolean addToProfile) {
        this.addToFavourites = addToProfile;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * @param end End of the period that the medication needs to be taken
     */
    public void setDEnd(DateTime end) {
        this.dEnd = end;
    }

    /**
     * @param doseQuantity Quantity of the given drug that needs to be taken
     */
    public void setDoseQuantity(Double doseQuantity) {
        this.doseQuantity = doseQuantity;
    }

    /**
     * @param doseUnits Units in which the given drug needs to be taken
     */
    public void setDoseUnits(String doseUnits) {
        this.doseUnits = doseUnits;
    }

    /**
     * @param drug Medicine that needs to be taken
     */
    public void setDrug(MultiLexDrug drug) {
        this.drug = drug;
    }

    /**
     * @param duration Days over which the medication needs to be taken
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setReminderTimeToAdd(DateTime reminderTimeToAdd) {
        this.reminderTimeToAdd = reminderTimeToAdd;
    }

    public void setReminderTimes(SmartList<DateTime> reminderTimes) {
        this.reminderTimes = reminderTimes;
    }

    /**
     * @param repeatEveryNumDays Days repeat frequency of the medication
     */
    public void setRepeatEveryNumDays(Long repeatEveryNumDays) {
        this.repeatEveryNumDays = repeatEveryNumDays;
    }

    public void setDStart(DateTime dStart) {
        this.dStart = dStart;
    }

    @Override
    public ViewItem createLayout() {
        LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        RowWrapper row = createPanel(LayoutContainer.Orientation.VERTICAL);
        LayoutContainer col = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        LayoutContainer dateRow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        // Start date
        startDateField = createDatePickerTx(DatePicker2.PickerMode.DATE, "Start date");
        startDateField.setAllowFuture(true);
        startDateField.setSourceProperty("DStart");
        dateRow.insertChild(startDateField, 1);

        // End date
        endDateField = createDatePickerTx(DatePicker2.PickerMode.DATE, "End date");
        endDateField.setAllowFuture(true);
        endDateField.setSourceProperty("DEnd");
        dateRow.insertChild(endDateField, 1);

        col.addChild(dateRow);

        // Duration
        durationField = createIntegerInputTx("Duration (days)");
        durationField.setSourceProperty("Duration");
        durationField.setMaximum(100);
        col.addChild(durationField);

        // Medication
        drugSelector = createTextAreaTx("Drug");
        drugSelector.setSourceProperty("Drug");
        drugSelector.setMandatory(true);
        col.addChild(drugSelector);
        // In reminder mode the dates, duration and drug are shown but disabled.
        col.setPxEnabled(addMode);
        row.addChild(col);

        // The dose, favourites, remind-me and comments fields exist only in add mode and stay null
        // otherwise.
        if (addMode) {
            LayoutContainer doseRow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
            // Drug dose quantity
            doseQuantityField = createNumberInputTx("Dose quantity");
            doseQuantityField.setSourceProperty("DoseQuantity");
            doseRow.insertChild(doseQuantityField, 1);

            // Drug dose units
            doseUnitsField = createSwitchTx("Dose units", false);
            doseUnitsField.setSourceProperty("DoseUnits");
            doseRow.insertChild(doseUnitsField, 1);
            row.addChild(doseRow);
            // Add to favourites checkbox
            favouritesCheckbox = createLabelTx("Add to favourites");
            favouritesCheckbox.setSourceProperty("AddToFavourites");
            row.addChild(favouritesCheckbox);

            // Add reminder checkbox
            remindMeCheckbox = createLabelTx("Remind me");
            remindMeCheckbox.setSourceProperty("AddReminder");
            row.addChild(remindMeCheckbox);
        }

        // Repeat field
        reminderRow = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        repeatField = createIntegerInputTx("Recurrence (days)");
        repeatField.setSourceProperty("RepeatEveryNumDays");
        reminderRow.addChild(repeatField);

        LayoutContainer reminderTimeRow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        reminderTimeRow.setStretchColumn(1);

        // Reminder time
        reminderTimeField = createDatePickerTx(DatePicker2.PickerMode.TIME, "Reminder time to add");
        reminderTimeField.setSourceProperty("ReminderTimeToAdd");
        reminderTimeField.setAllowFuture(true);
        reminderTimeRow.addChild(reminderTimeField);

        // Reminder times list
        addTimesButton = createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Add");
        addTimesButton.setActionCommand("AddTimes");
        reminderTimeRow.addAligned(addTimesButton, LayoutContainer.Alignment.CENTRED);

        reminderRow.addChild(reminderTimeRow);

        reminderTimesPanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        reminderRow.addChild(reminderTimesPanel);
        row.addChild(reminderRow);


        if (addMode) {
            // Comments
            TextInputField comments = createToggleTx(true, "Comments");
            comments.setSourceProperty("Comments");
            comments.setMaximumLength(6000);
            row.addChild(comments);
        }

        panel.addChild(row);

        // Add a disclaimer
        CodedEntryScreen.addDisclaimer(this, panel);

        // Save button
        showSnackbarTx("Save", "fab_save");
        return panel;
    }
}
