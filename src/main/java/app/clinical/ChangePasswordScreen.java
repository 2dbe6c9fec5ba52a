/*
 * Collects the current, new and confirmation passwords and hands them to PasswordChanger on a
 * background task. createLayout must run before any action arrives, because it creates the three
 * fields that handleUnknownAction reads when the floating "Change Password" button fires. The
 * field values are wrapped in validators on the calling thread, changePassword runs in the
 * background, and the success message appears only when it returns true. Subclasses can change the
 * title text, the subtitle and whether the current-password field is shown through the protected
 * hooks.
 */
package app.clinical;

public class ChangePasswordScreen extends Screen
{

    /** Old password field */
    private PasswordField currentPasswordField = null;

    /** New password field */
    private PasswordField newPasswordField = null;

    /** Confirm new password field */
    private PasswordField confirmPasswordField = null;


    /**
     * Constructor for the screen
     */
    public ChangePasswordScreen() {
        setTitleFormatted("Change password");
    }


    /**
     * Runs inside the background provider rather than on the calling thread; it passes the title
     * from getTitleText and the three validators, with every other argument fixed, and its boolean
     * result decides whether the success message is shown.
     */
    protected boolean changePassword(FieldValidator<char[]> oldPasswordValidator, FieldValidator<char[]> newPasswordValidator, FieldValidator<char[]> confirmPasswordValidator) {
        return PasswordChanger.changePassword(
            getTitleText(),
            null,
            oldPasswordValidator,
            newPasswordValidator,
            confirmPasswordValidator,
            new char[0],
            new char[0],
            false
        );
    }

    /**
     * Protected so a subclass can supply the old password some other way; the field exists even
     * when it was never added to the layout.
     */
    protected char[] getCurrentPassword() {
        return currentPasswordField.getPassword();
    }

    protected void showPasswordChangedMessage() {
        showErrorDialog("Success", "Your password has been changed.");
    }

    @Override
    public boolean handleUnknownAction(String action) {

        // The passwords are read from the fields here, before BackgroundTasks.execute starts, so
        // the provider works only on the validators built in this branch.
        if (action.equals("Change Password")) {

            // Create field validators for each supplied value
            final FieldValidator<char[]> oldPasswordValidator =
                FieldValidator.create (getCurrentPassword(), this.currentPasswordField);

            final FieldValidator<char[]> newPasswordValidator =
                FieldValidator.create (newPasswordField.getPassword(), this.newPasswordField);

            final FieldValidator<char[]> confirmPasswordValidator =
                FieldValidator.create (confirmPasswordField.getPassword(), this.confirmPasswordField);

            BackgroundTasks.execute(
                new Provider<Boolean>() {
                    @Override
                    public Boolean get() {
                        return changePassword(oldPasswordValidator, newPasswordValidator, confirmPasswordValidator);
                    }
                },
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        if (success) {
                            showPasswordChangedMessage();
                        }
                    }
                },
                "Changing password"
            );

            // True tells the caller this action was consumed; any other action string falls
            // through to false.
            return true;
        }
        return false;
    }


    /**
     * Populates the screen
     */
    @Override
    public ViewItem createLayout()
    {
        LayoutContainer ans = createHorizontalPanel (LayoutContainer.Orientation.VERTICAL);
        ans.setItemGap (Spacing.MEDIUM);

        // Optional body text
        String subtitle = getSubtitle();
        if (! StringUtils.isNullOrEmpty (subtitle)) {
            ans.addChild (createTextLines(subtitle, 0));
        }

        // Old password
        currentPasswordField = createPasswordFieldTx ("Current password");
        if (shouldShowCurrentPassword()) {
            ans.addChild (currentPasswordField);
        }

        // New password (x2)
        LayoutContainer row = createHorizontalPanel (LayoutContainer.Orientation.VERTICAL);
        newPasswordField = createPasswordFieldTx ("New password");
        row.addChild (newPasswordField);

        confirmPasswordField = createPasswordFieldTx ("Confirm new password");
        row.addChild (confirmPasswordField);
        ans.addChild (row);

        // Action button
        setFloatingActionButtonTx ("Change Password");

        return ans;
    }


    /**
     * @return No refresh data for this screen
     */
    @Override
    public Object fetchRefreshData()
    {
        return null;
    }


    /**
     * @return Whether the form supports refresh
     */
    @Override
    public boolean getRefreshable()
    {
        return false;
    }


    /**
     * Nothing to refresh on this screen
     *
     * @param data The data to refresh with
     */
    @Override
    public void onRefreshResult (Object data)
    {
    }


    /**
     * @return Any custom buttons to add to the toolbar
     */
    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        return null;
    }


    protected String getTitleText() {
        return "Change password";
    }

    protected String getSubtitle() {
        return null;
    }

    protected boolean shouldShowCurrentPassword() {
        return true;
    }

}
