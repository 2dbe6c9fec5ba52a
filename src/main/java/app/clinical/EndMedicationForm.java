/*
 * Shows a screen where the user picks an end date, an end reason and optional comments for one
 * medication, then records that end on the active patient. showEndMedication builds the form and
 * opens it through ScreenRouter. createLayout binds each field by source property name to this
 * form's getters and setters. The Save action runs isValid and, only when it passes,
 * saveEndMedication, which finds the patient's own copy of the drug, sets its end date, adds a
 * DrugEndReason and hands the patient to savePatientThenClose.
 */
package app.clinical;

/**
 * Provides a form to end a medication.
 */
public final class EndMedicationForm extends Screen
{
    private Drug endMedication = null;
    /**
     * Defaults to today, so the end date field starts filled even if the user never picks a date.
     */
    private DateTime endDate = DateTime.today();
    private String reason = "";
    private String comments = "";
    private DatePicker2 endDateField = null;
    private FormField reasonField = null;
    private TextInputField commentsField = null;

    /**
     * Constructs a form to end a medication.
     *
     * @param medication the medication to end.
     */
    private EndMedicationForm(Drug medication)
    {
        setTitleFormatted("End Medication");
        endMedication = medication;
    }

    /**
     * Shows a form to enter end of a medication.
     *
     * @param medication the medication to end.
     */
    public static void showEndMedication(Drug medication)
    {
        EndMedicationForm form = new EndMedicationForm(medication);
        ScreenRouter.openScreen(form);
    }

    /**
     * Works on the drug found in the active patient by the passed medication's unique id, not on
     * the passed object, so the changes are made in the patient that is then saved. Both the drug
     * and its event are marked for save.
     */
    private void saveEndMedication()
    {
        String uniqueId = endMedication.getUniqueId();
        String staffUniqueId = AppState.getStaffUniqueId();
        Patient patient = Session.getActivePatient();
        Drug drug = patient.findDrug(uniqueId);
        Event event = drug.getEvent();
        event.markDirtyForSave();
        drug.setEndDate(endDate);
        drug.markDirtyForSave();

        // The reason record links the event, the medication id, the chosen reason, the notes and
        // the current staff id, and is attached to the patient's drug end reason list before the
        // patient is saved.
        DrugEndReason drugEndReason = new DrugEndReason();
        // markNew runs before the fields are set.
        drugEndReason.markNew();
        drugEndReason.setEvent(event);
        drugEndReason.setMedicationId(uniqueId);
        drugEndReason.setEndReason(reason);
        drugEndReason.setEndNotes(comments);
        drugEndReason.setStaffIdDoneBy(staffUniqueId);

        patient.getDrugEndReasons().add(drugEndReason);

        savePatientThenClose(patient);
    }

    public String getComments()
    {
        return comments;
    }

    public DateTime getEndDate()
    {
        return endDate;
    }

    public String getReason()
    {
        return reason;
    }

    @Override
    protected boolean isValid()
    {
        // Starts from the base screen checks, so a failure there still makes the form invalid even
        // when the medication check passes.
        boolean valid = super.isValid();

        DateTime startDate = endMedication.getStartDate();
        String drugKey = endMedication.getPackedString();

        // The check uses the passed medication's start date and drug key against the chosen end
        // date. Any message is shown on the end date field.
        String validationMessage = MedicationHelper.getValidationMessage(startDate, endDate, drugKey, false);

        if (!StringUtils.isNullOrEmpty(validationMessage))
        {
            endDateField.setErrorText(validationMessage);
            valid = false;
        }

        return valid;
    }

    @Override
    public boolean handleUnknownAction(String action)
    {
        boolean handled = false;

        // Save is reported as handled even when validation fails and nothing is saved, so the
        // action never falls through to the base class.
        if (action.equals("Save"))
        {
            if (isValid())
            {
                saveEndMedication();
            }

            handled = true;
        }
        else
        {
            handled = super.handleUnknownAction(action);
        }

        return handled;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public void setEndDate(DateTime endDate)
    {
        this.endDate = endDate;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    @Override
    protected ViewItem createLayout()
    {
        // The reason choices come from DrugEndReason's list of end reasons, turned into list data
        // for the reason switch.
        PairList<String> reasons = PairList.fromStrings(DrugEndReason.getEndReasons());

        LayoutContainer.Orientation orientation = LayoutContainer.Orientation.VERTICAL;
        LayoutContainer container = createHorizontalPanel(orientation);
        LayoutContainer panel = createPanel(orientation);

        container.addChild(panel);

        // Each source property name matches a getter and setter pair on this form, such as
        // "EndDate" with getEndDate and setEndDate, and likewise "Reason" and "Comments".
        endDateField = createDatePickerTx(DatePicker2.PickerMode.DATE, "End Date");
        endDateField.setMandatory(true);
        endDateField.setSourceProperty("EndDate");
        panel.addChild(endDateField);

        reasonField = createSwitchTx("End Reason", true);
        reasonField.setMandatory(true);
        reasonField.setSourceProperty("Reason");
        reasonField.setListData(reasons);
        panel.addChild(reasonField);

        commentsField = createToggleTx(true, "Comments");
        commentsField.setMaximumLength(255);
        commentsField.setSourceProperty("Comments");
        panel.addChild(commentsField);

        // The "Save" action name here is the one handleUnknownAction checks for.
        showSnackbarTx("Save", "fab_save");
        return container;
    }
}
