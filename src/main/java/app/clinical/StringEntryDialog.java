package app.clinical;

/**
 * Prompts for a string to be entered, stores that in a bean, and runs a
 * callback in a background thread.
 */
public class StringEntryDialog extends Screen
{
    private String helpText = "";
    private String hintText = "";
    private String errorText = "";
    /**
     * Set only through showEntry, then applied as the field's maximum length.
     */
    private int maxLength = -1;
    private Consumer<String> onAccept = null;
    private String savingMessage = Localizer.translateSimple("Saving...");
    private String stringEntry = ""; // Default value
    private TextInputField entryField = null;
    private StyledText messageLabel = null;

    /**
     * The constructor is private, so instances are made only by showEntry, which fills every field
     * before opening the screen.
     */
    private StringEntryDialog()
    {
    }

    private void saveInBackground()
    {
        // onAccept runs on a background thread, so the callback must not touch the UI. The second
        // runnable closes the dialog with popOrFinish.
        BackgroundTasks.runAsyncWithTag(new Runnable()
            {
                @Override
                public void run()
                {
                    onAccept.accept(stringEntry);
                }
            },
            new Runnable()
            {
                @Override
                public void run()
                {
                    popOrFinish();
                }
            }, savingMessage, "CompletingStringEntry");
    }

    /**
     * Shows a dialog that allows the user to enter some text.
     *
     * @param title the title of the dialog
     * @param helpText the message to show above the entry field
     * @param hintText the prompt to show in the entry field
     * @param errorText the text to show if the value is empty
     * @param defaultEntry the initial value of the entry field
     * @param maxLength the maximum length of the entry
     * @param onAccept invoked with the string entered when the entry is saved
     */
    public static void showEntry(String title, String helpText, String hintText, String errorText,
                                 String defaultEntry, int maxLength, Consumer<String> onAccept)
    {
        StringEntryDialog dialog = new StringEntryDialog();
        dialog.setTitle(title);
        dialog.helpText = helpText;
        dialog.hintText = hintText;
        dialog.errorText = errorText;
        dialog.stringEntry = defaultEntry;
        dialog.maxLength = maxLength;
        dialog.onAccept = onAccept;

        ScreenRouter.openScreen(dialog);
    }

    /**
     * Shows a dialog without a help message that allows the user to enter some text.
     *
     * @param title the title of the dialog
     * @param hintText the prompt to show in the entry field
     * @param errorText the text to show if the value is empty
     * @param maxLength the maximum length of the entry
     * @param onAccept invoked on a background thread with the string entered when the entry is saved
     */
    public static void showSimple(
        String title, String hintText, String errorText, int maxLength, Consumer<String> onAccept)
    {
        // Goes through showLocalized, so all texts are translated and the starting entry is always
        // empty.
        showLocalized(title, "", hintText, errorText, maxLength, onAccept);
    }

    /**
     * Shows a dialog with localised texts that allows the user to enter some text.
     *
     * @param title the title of the dialog
     * @param helpText the message to show above the entry field
     * @param hintText the prompt to show in the entry field
     * @param errorText the text to show if the value is empty
     * @param maxLength the maximum length of the entry
     * @param onAccept invoked on a background thread with the string entered when the entry is saved
     */
    public static void showLocalized(String title, String helpText, String hintText,
                                     String errorText, int maxLength, Consumer<String> onAccept)
    {
        // This path never pre-fills the entry; it always passes an empty default.
        showEntry(Localizer.translateSimple(title), Localizer.translateSimple(helpText),
            Localizer.translateSimple(hintText), Localizer.translateSimple(errorText),
            "", maxLength, onAccept);
    }

    @Override
    public void hideFabButton()
    {
        super.hideFabButton();
        // messageLabel is created in createLayout, so the layout must exist before this runs. An
        // empty help text hides the label.
        messageLabel.setTextOrHide(helpText);
    }

    public String getStringEntry()
    {
        return stringEntry;
    }

    @Override
    protected boolean isValid()
    {
        boolean valid = false;

        if (super.isValid())
        {
            valid = true;

            // The empty check applies only when an error text was supplied. Without one, an empty
            // entry is accepted.
            if (!StringUtils.isNullOrEmpty(errorText)
                    && StringUtils.isNullOrEmpty(stringEntry))
            {
                entryField.setErrorText(errorText);
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public boolean handleUnknownAction(String action)
    {
        boolean handled = false;

        // "Save" counts as handled even when the entry is invalid. In that case the dialog stays
        // open showing the field error.
        if (action.equals("Save"))
        {
            if (isValid())
            {
                saveInBackground();
            }

            handled = true;
        }

        return handled;
    }

    public void setStringEntry(String stringEntry)
    {
        this.stringEntry = stringEntry;
    }

    @Override
    public ViewItem createLayout()
    {
        RowWrapper layout = createPanel(LayoutContainer.Orientation.VERTICAL);
        layout.setStretchColumn(2);
        messageLabel = createTextWithLines(0);
        layout.addChild(messageLabel);

        entryField = createToggleWithHint(true, hintText);
        entryField.setSourceProperty("StringEntry");
        // Limits the entry to the length given to showEntry.
        entryField.setMaximumLength(maxLength);
        layout.addChild(entryField);
        showSnackbarTx("Save", "fab_save");

        return layout;
    }

    @Override
    public Object fetchRefreshData()
    {
        // Nothing to do
        return null;
    }

    @Override
    public boolean getRefreshable()
    {
        return false;
    }

    @Override
    public void onRefreshResult(Object result)
    {
        // Nothing to do
    }
}
