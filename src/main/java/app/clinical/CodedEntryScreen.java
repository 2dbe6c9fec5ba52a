package app.clinical;

/**
 * Parent class for screens allowing selection and saving of a concept and a comment along with a date
 */
public abstract class CodedEntryScreen extends Screen {

    /**
     * The date defaults to the moment this screen object is created, not the moment the screen is
     * shown.
     */
    private DateTime date_ = DateTime.now();
    private ReadCode code_ = null;
    private String notes_ = "";
    private ReadCodeFieldControl codeField_ = null;

    /**
     * Layout container to hold the editable fields
     */
    LayoutContainer fieldPanel_ = null;

    /**
     * Adds a disclaimer about recorded data to the given panel
     * @param parent The screen to add to
     * @param panel The panel to add the section to
     */
    public static void addDisclaimer(Screen parent, LayoutContainer panel) {

        // The disclaimer is added only in the patient app; in the clinical app this method adds
        // nothing to the panel.
        if (AppState.isPatientApp() == false) {
            return;
        }

        LayoutContainer logPanel = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        logPanel.setPadding(Spacing.TINY, Spacing.MEDIUM_SMALL, Spacing.TINY, Spacing.NONE);

        panel.addAligned(logPanel, LayoutContainer.Alignment.CENTRED);

        StyledText logText = parent.createTextWithLines("Please note that the data you record via this app may not be reviewed by your care provider or GP. Do not rely on the app to notify them of changes to your health, until otherwise agreed.",0);
        logText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

        logPanel.addChild(logText);
    }

    /**
     * Save the value to the database
     */
    private void saveRecord() {
        // Saves an event for the chosen date with the selected code and notes, then saves the
        // patient.
        Patient patient = Session.getActivePatient();

        Event record = Event.createForDate(patient, null, date_);
        TaskSaveHelper.saveData(record, code_, notes_);

        // popOrFinish runs from the callback, so the screen stays open until the patient save has
        // finished.
        Session.savePatientThen(patient, true, new Runnable() {
            public void run() {
                popOrFinish();
            }
        });
    }

    /**
     * Returns the coded concept selected as part of the editing operation
     * @return Returns the code
     */
    public ReadCode getCode() {
        return code_;
    }

    /**
     * Returns the date property of the measurement (as specified by the user)
     * @return Returns the date which the measurement was taken
     */
    public DateTime getDate() {
        return date_;
    }

    /**
     * Returns the comment pertaining to the measurement
     * @return Returns the comment
     */
    public String getNotes() {
        return notes_;
    }

    /**
     * Create a short unique tag for each screen element
     */
    private void setViewTags() {

        String prefix = getClass().getSimpleName();

        addShowcaseItemRaw(fieldPanel_, prefix + "_cardLayout", getCardLayoutName(), false);
        addShowcaseItemTx(codeField_, prefix + "_codeSelector", "Search for an item by name",false);
    }

    @Override
    public void hideFabButton() {

        super.hideFabButton();

        // codeField_ is assigned in createLayout, so this must run after the layout has been
        // built.
        loadCodeSearch();

        setViewTags();
    }

    /**
     * Initialises the code selector with a set of concepts drawn from the mapping entity
     */
    protected void loadCodeSearch() {


        CodeSearch codeSearch = codeField_.getReadCodeSearch();

        // search for list of codes by group name
        SmartList<ReadCode> measureList = CodeMapping.getCodings(getSearchText());

        // disable code search if no codes available
        if (PackableList.isNullOrEmpty(measureList) == true) {
            // When no codes map to the search text, the field is disabled and the search keeps
            // whatever codes it already had.
            codeField_.setPxEnabled( false);
            return;
        }

        // populate field with list of codes
        codeSearch.setCodes(measureList);
    }

    /**
     * Handles a button press on the tool bar
     * @param action A string representing the button pressed
     * @return Returns true if this button is recognised
     */
    public boolean handleUnknownAction(String action) {

        // Save is always consumed, even when validation fails; a failed validation leaves the
        // screen open and saves nothing.
        if (action.equals("Save") == true) {
            if (validateLayout() == true) {
                saveRecord();
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the coded concept selected as part of the editing operation
     * @param code The code
     */
    public void setCode(ReadCode code) {
        code_ = code;
    }

    /**
     * Sets the date which the measurement was taken
     * @param date The date
     */
    public void setDate(DateTime date) {
        date_ = date;
    }

    /**
     * Sets the comment pertaining to the measurement
     * @param notes The comment
     */
    public void setNotes(String notes) {
        notes_ = notes;
    }

    @Override
    public ViewItem createLayout() {
        LayoutContainer result = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        fieldPanel_ = createPanel(LayoutContainer.Orientation.VERTICAL);


        // Date selector
        DatePicker2 picker= createDatePickerTx(DatePicker2.PickerMode.DATE_TIME,"Date");
        // "Date" corresponds to getDate/setDate on this class, as "Code" and "Notes" do below;
        // keep the names in step.
        picker.setSourceProperty("Date");
        fieldPanel_.addChild(picker);

        // Code selector
        codeField_ = createTextFieldWithHint(getCodeFieldLabel());
        // A code must be chosen before the screen validates.
        codeField_.setMandatory(true);
        codeField_.setSourceProperty("Code");
        fieldPanel_.addChild(codeField_);


        // Comment text area
        TextInputField notesField = createToggleTx(true,"Comments");
        notesField.setSourceProperty("Notes");
        // The comment is limited to 6000 characters.
        notesField.setMaximumLength(6000);
        fieldPanel_.addChild(notesField);



        result.addChild(fieldPanel_);


        // Added after fieldPanel_, so the disclaimer appears below the fields, and only when
        // offline.
        addDisclaimer(this, result);

        // add save button
        showSnackbarTx("Save", "fab_save");

        return result;
    }

    /**
     * The search text to match in the mapping table to select concepts for the measurement
     */
    protected abstract String getSearchText();

    /**
     * Gets the name specific to the condition being measured or reported, this label is applied to the code field heading
     */
    protected abstract String getCodeFieldLabel();

    /**
     * Gets the id for the card layout
     */
    protected abstract String getCardLayoutName();

    /**
     * Override to provide some data to the screen for refresh display
     *
     * @return refresh data
     */
    @Override
    public Object fetchRefreshData() {
        // This screen supplies no refresh data and is not refreshable.
        return null;
    }

    @Override
    public void onRefreshResult(Object data) {
    }


    @Override
    public boolean getRefreshable() {
        return false;
    }
}
