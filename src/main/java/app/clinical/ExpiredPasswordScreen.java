/*
 * A change-password screen for an expired password. show stores the plain password that was just
 * used, so getCurrentPassword can supply it instead of asking the user for it. After a successful
 * change, the screen logs on again with the new password. Back is allowed only until the change
 * succeeds.
 */
package app.clinical;

import java.util.Arrays;

/**
 * A dedicated screen shown when the user's password has expired.
 */
public class ExpiredPasswordScreen extends ChangePasswordScreen {
    private char[] plainPassword = null;
    private boolean needsChange = true;

    public ExpiredPasswordScreen() {
        setTitleFormatted("Expired password");
    }

    /**
     * Shows this screen.
     */
    public static void show(char[] plainPassword) {
        ExpiredPasswordScreen screen = new ExpiredPasswordScreen();
        screen.plainPassword = plainPassword;
        ScreenRouter.openScreen(screen);
    }

    @Override
    public boolean isBackAllowed() {
        return needsChange;
    }

    @Override
    protected boolean changePassword(FieldValidator<char[]> originalField, FieldValidator<char[]> newField, FieldValidator<char[]> confirmationField) {
        char[] newPassword = newField.getValue();
        // Copies the new password before the base change runs, so the logon below works from its
        // own array rather than the field's.
        char[] copy = Arrays.copyOf(newPassword, newPassword.length);
        boolean success = super.changePassword(originalField, newField, confirmationField);

        if (success) {
            needsChange = false;

            // Log on again with the new password.
            SecureTextBuffer temp = SecureTextBuffer.create(AppState.getUsername(), copy, null);

            // Caches are cleared before the logon, and only DO_NOT_RESET_STATE counts as success.
            // Any other result shows the error dialog, and the method returns false even though
            // the password was changed.
            SessionManager.clearCaches(true, false);
            StateResetMode result = LogonManager2.logon(temp);

            if (result == StateResetMode.DO_NOT_RESET_STATE) {
                return true;
            }

            String message = "Your password was changed successfully, but there was an error logging in. Please check you are online "
                    + "and try again with your new password.";
            showErrorDialog("Error", message);
        }


        return false;
    }

    @Override
    protected String getSubtitle() {
        return Localizer.translateSimple("Your password has expired. Please change it before logging in.");
    }

    @Override
    protected boolean shouldShowCurrentPassword() {
        return false;
    }

    @Override
    protected String getTitleText() {
        return "Change expired password";
    }

    @Override
    protected char[] getCurrentPassword() {
        // Returns a copy, so callers never receive the stored array; plainPassword must first be
        // set through show.
        return Arrays.copyOf(plainPassword, plainPassword.length);
    }

    @Override
    protected void showPasswordChangedMessage() {
        AppFacade.getController().onCancel();
    }
}
