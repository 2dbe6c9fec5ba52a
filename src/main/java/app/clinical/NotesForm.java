package app.clinical;

/**
 * Collect a notes text value.  This screen does nothing with the
 * text value, subclasses handle it.
 *
 */
public abstract class NotesForm extends Screen {


    /**
     * Starts empty rather than null because submit() trims it. setNotes(null) before a save would
     * make trim() throw.
     */
    private String notes = "";


    private void submit() {
            // Surrounding white-space is stripped before the notes are saved.
        notes = notes.trim();

        // The notes are saved for whichever patient is active at submit time.
        saveNotes(Session.getActivePatient(), notes);
    }



    protected abstract boolean isNotesRequired();


    public String getNotes() {
        return notes;
    }


    protected abstract int getMaxLength();


    @Override
    protected boolean isValid() {
        // Adds no checks of its own. The mandatory flag and length limit are set on the control in
        // createLayout().
        if (!super.isValid()) {
            return false;
        }

        return true;
    }



    /** Construct the UI.
     *
     * @return                      LayoutContainer.
     */

    @Override
    public LayoutContainer createLayout() {
        // The "Save" label is the action name that handleUnknownAction() matches.
        showSnackbarTx("Save", "fab_save");
        LayoutContainer.Orientation orientation = LayoutContainer.Orientation.VERTICAL;

        LayoutContainer horizontalPanel = this.createHorizontalPanel(orientation);
        RowWrapper panel = this.createPanel(orientation);
        horizontalPanel.addChild(panel);


        // Create the text box.
        TextInputField notesControl = createToggleTx(true,"Notes");
        notesControl.setMaximumLength(getMaxLength());
        notesControl.setMandatory(isNotesRequired());
        notesControl.setSourceProperty("Notes");
        panel.addChild(notesControl);

        return horizontalPanel;
    }



    /** Action the button clicks.
     *
     * @param action                Action name.
     * @return                      True, the action was processed; false otherwise.
     */

    @Override
    public boolean handleUnknownAction(String action) {
        if (action.equals("Save")) {
            // "Save" is consumed even when validation fails, so the superclass never receives it.
            if (isValid())
                submit();

            return true;
        }

        return super.handleUnknownAction(action);
    }



    /** Setter for 'notes'.
     *
     * @param notes                 String value.
     */

    public void setNotes(String notes) {
        this.notes = notes;
    }



    /** Save notes for the patient.
     *
     * @param patient               Patient.
     * @param notes                 Notes.
     */

    protected abstract void saveNotes(Patient patient, String notes);
}
