/*
 * Confirms and records the end of an escalation. confirmAndEnd asks the user to confirm when some
 * participants' tasks are not complete, then opens this screen. The layout warns when the current
 * staff member did not raise the escalation, binds a mandatory outcome and a notes field, and adds
 * a countersigner picker when countersigning is required. On Save the layout is validated,
 * countersigning is confirmed if the picker exists, and the outcome and notes are recorded before
 * onSuccess runs.
 */
package app.clinical;

/**
 * A screen allowing the user to record an escalation outcome and optional note
 */
public class EndEscalationAction extends Screen {

    private PrunitChoice outcome = null;
    private String notes = "";
    private Escalation escalation = null;

    /**
     * Either callback may be null; a null callback is simply skipped.
     */
    private Runnable onSuccess = null;
    private Runnable onCancel = null;

    /**
     * Stays null unless countersigning is required, and countersignAndSave checks this null to
     * decide whether to ask for confirmation first.
     */
    private CountersignerSelector outcomeEditor = null;


    public EndEscalationAction(Escalation escalation, Runnable onSuccess, Runnable onCancel)
    {
        setTitleFormatted("Record Outcome");
        this.escalation = escalation;

        this.onSuccess = onSuccess;
        this.onCancel = onCancel;
    }

    private void countersignAndSave() {
        if(!isValid())
            return;

        if(outcomeEditor != null)
        {
            // The escalation is saved only if confirmation returns true; otherwise nothing is
            // recorded. Notes get a blank-line separator only when they are not blank. For
            // example, "Resolved" becomes "Resolved", a blank line, then "Countersigned by: " and
            // the name, while empty notes hold just that last line.
            outcomeEditor.confirm(new Consumer<Boolean>()
            {
                public void accept(Boolean result)
                {
                    if(result)
                    {
                        PersonName2 countersigner = outcomeEditor.getCountersigner().getPerson();
                        if(!StringUtils.isBlank(notes))
                            notes += "\n\n";
                        notes += Localizer.formatObject("Countersigned by: {0}", countersigner.getFormalName());
                        saveEscalation();
                    }
                }
            });
        }
        else
            saveEscalation();
    }

    public static void confirmAndEnd(final Escalation escalation, final Runnable onSuccessAction, final Runnable onCancelAction)
    {
        Startable onConfirm = new Startable()
        {
            public void onStart()
            {
                Screen screen = new EndEscalationAction(escalation, onSuccessAction, onCancelAction);
                ScreenRouter.openScreen(screen);
            }

            public void onStop() {}
        };

        // If any task is still open, the screen opens only after the user answers Yes; otherwise
        // it opens straight away.
        if(!escalation.allTasksCompleted())
        {
            String text = "One or more active participants still have a status of In Progress or Not Started.\n\n Are you sure you want to end this escalation? Consider checking with the relevant participants first.";
            Dialogs.showYesNoAction(onConfirm, text, null);
        }
        else
        {
            onConfirm.onStart();
        }
    }

    private void saveEscalation() {
        // This method does not close the screen; any follow-up is left to onSuccess.
        ObservationUtil.recordOutcome(escalation, outcome, notes);

        if(onSuccess != null)
        {
            onSuccess.run();
        }
    }


    /**
     * When a cancel callback was given, it runs and refresh is refused; without one, refresh is
     * allowed.
     */
    @Override
    public boolean canRefresh() {
        if(onCancel != null)
        {
            onCancel.run();
            return false;
        }

        return true;
    }

    public String getNotes() { return this.notes; }
    public PrunitChoice getOutcome() { return this.outcome; }

    protected boolean isValid()
    {
        if(!validateLayout())
        {
            return false;
        }

        return true;
    }

    public boolean handleUnknownAction(String action)
    {
        if(action.equals("Save"))
        {
            countersignAndSave();
            return true;
        }

        return super.handleUnknownAction(action);
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setOutcome(PrunitChoice outcome)
    {
        this.outcome = outcome;
    }

    protected ViewItem createLayout()
    {
        LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        String userId = AppState.getStaffUniqueId();
        // Compares the creator's unique ID with the signed-in staff ID to decide whether to show
        // the warning.
        if(!StringUtils.isEqual(this.escalation.getCreatedContext().getUniqueId(), userId))
        {
            String infoText = "You are not the user who raised this escalation. Ending the escalation may mean appropriate actions are not taken. Consider confirming with the other participants that the escalation can be ended.";
            StyledText info = createTextWithLines(infoText, 0);
            info.setStyle(StyledText.TextStyle.BODY_GREY);
            panel.addChild(info);
        }

        PrunitChoiceField outcomeField = panel.addChild(createOptionsButtonNoHint("Select Outcome", "EscalationActionTaken"));
        outcomeField.setSourceProperty("Outcome");
        outcomeField.setMandatory(true);

        // Add the notes field.
        TextInputField notesField = panel.addChild(createToggleTx(true, "Notes"));
        notesField.setSourceProperty("Notes");
        notesField.setMaximumLength(2000);

        if(Escalation.isCountersigningRequired())
        {
            outcomeEditor = panel.addChild(new CountersignerSelector(this));
            outcomeEditor.setCountersignerOptions(Escalation.getCountersigningRoles());
        }

        showSnackbarTx("Save", "fab_save");

        return panel;

    }

}
