/*
 * Collects a countersigner choice and a PIN or password, checks locally that both are present,
 * then verifies them with the server on a background task and reports the outcome through a
 * callback. setCountersigner caches the chosen role that validation and the server check read, and
 * setCountersignerOptions fills the selection list. Whether a PIN or a password is asked for comes
 * from an app flag, read once when the layout is built and again on each validation. initLayout
 * runs in the constructor, so the fields exist before confirm or setCountersignerOptions use them.
 */
package app.clinical;

/**
 * Lets the user select a countersigner and enter their PIN or password.
 *
 */
public final class CountersignerSelector extends AbstractCompoundWidget implements Marker
{
    /**
     * The chosen countersigner.
     */
    private StaffRole countersigner = null;

    /**
     * Selects the countersigner.
     */
    private FormField countersignerField = null;

    /**
     * Gets the PIN or password of the chosen role.
     */
    private PasswordField pinField = null;

    /**
     * Instantiates an enabled widget.
     *
     */
    public CountersignerSelector(Screen p)
    {
        super(p);
        initLayout();
    }

    /**
     * Checks the role before the secret and stops at the first missing item, so at most one error
     * message is set per call.
     */
    private boolean validateInput()
    {
        if (countersigner == null)
        {
            countersignerField
                    .setErrorText(Localizer.translateSimple("You must select a user to countersign."));
            return false;
        }

        // Null and empty character arrays both count as missing.
        if (CollectionUtils.isNullOrEmptyChars(pinField.getPassword()))
        {
            // Reads the same flag as the field hint so the error wording matches the PIN or
            // password prompt.
            if (isPinRequired())
            {
                pinField
                        .setErrorText(Localizer.translateSimple("You must get the countersigner to enter their PIN."));
            }
            else
            {
                pinField
                        .setErrorText(Localizer.translateSimple("You must get the countersigner to enter their password."));
            }

            return false;
        }

        return true;
    }

    /**
     * Gets the countersigner.
     *
     */
    public StaffRole getCountersigner()
    {
        return countersigner;
    }

    /**
     * Gets the countersigner ID.
     *
     */
    public String getCountersignerId()
    {
        // An empty string stands for no selection, so callers never get null here.
        return countersigner == null ? "" : countersigner.getUniqueId();
    }

    /**
     * Builds the role selector and the PIN or password widget.
     *
     */
    @Override
    protected ActionContainer createLayout(Screen s)
    {
        RowWrapper v = s.createPanel(LayoutContainer.Orientation.VERTICAL);

        countersignerField = s.createSwitchTx("Countersigner", true);
        countersignerField.setSourceProperty("Countersigner");
        // Starts with an empty list so the field has list data before setCountersignerOptions
        // supplies the real roles.
        countersignerField.setListData(new PairList<StaffRole>());
        v.addChild(countersignerField);

        pinField = s.createPasswordField("");
        pinField.setShowPasswordToggle(false);
        if (isPinRequired())
        {
            pinField.setHint(Localizer.translateSimple("PIN"));
        }
        else
        {
            pinField.setHint(Localizer.translateSimple("Password"));
        }

        v.addChild(pinField);

        return v;
    }

    /**
     * Sets the available countersigner roles.
     *
     */
    public void setCountersignerOptions(SmartList<StaffRole> values)
    {
        PairList<StaffRole> countersignerList = StaffRole.buildSelectionList(values, true);

        countersignerField.setListData(countersignerList);
    }

    /**
     * Caches the countersigner.
     *
     */
    public void setCountersigner(StaffRole value)
    {
        countersigner = value;
    }

    /**
     * Determines whether a PIN rather than a password is used for countersigning.
     *
     */
    public boolean isPinRequired()
    {
        // Read on each call, so a later flag change affects validation messages but not the hint
        // already set in createLayout.
        return AppState.hasFlag("UsePinForCountersigning");
    }

    /**
     * Validates input and asynchronously checks the password.
     */
    public void confirm(final Consumer<Boolean> callback)
    {
        // A hidden selector needs no countersign, so it reports success at once without validating
        // or contacting the server.
        if (!getVisible())
        {
            callback.accept(Boolean.TRUE);
            return;
        }

        if (!validateInput())
        {
            callback.accept(Boolean.FALSE);
            return;
        }

        // Read on the calling thread and captured by the background task below.
        final char[] password = pinField.getPassword();
        Provider<String> work = new Provider<String>()
        {
            @Override
            public String get()
            {
                // Runs on the background task; getCountersignerId is read at that point, so the
                // role cached when the task runs is the one checked.
                PasswordCheckRequest testPasswordMsg = new PasswordCheckRequest(getCountersignerId(),
                        password);

                // A failed send becomes a connectivity message rather than an exception, so the
                // callback still receives a result.
                if (!ServerResponse.isSuccessful(ApiClient.send(testPasswordMsg)))
                {
                    return Localizer
                            .translateSimple("There was an error checking countersign information. Please check that you are online and try again");
                }

                // After a successful send the request's own error message is the result; a blank
                // one means the credentials passed.
                return testPasswordMsg.getErrorMessage();
            }
        };

        Consumer<String> resultCallback = new Consumer<String>()
        {
            @Override
            public void accept(String result)
            {
                pinField.setErrorText(result);
                // Success is a blank result: null or empty text gives true, while any message
                // gives false and is shown on the PIN field.
                callback.accept(!StringUtils.isNotBlank(result));
            }
        };

        // The work runs in the background and resultCallback receives the string it returns; the
        // text labels the task.
        BackgroundTasks.execute(work, resultCallback, "Checking countersign password");
    }
}
