/*
 * Lets a user set a new password for a given patient id and user name; the screen is opened
 * through openFor. Submit checks the fields through SignUpUtil, hashes the new password and sends
 * a reset message on a background task, then handles the server response. Result 101 deletes the
 * patient's local data; if that works, it sets the session key and shows the success dialog.
 * Result 108 goes straight to the dialog, whose callback clears caches for login.
 */
package app.clinical;

public class ResetPasswordScreen extends Screen {

    private String patientId = null;
    private String userName = null;
    private PasswordField newPasswordField = null;
    private PasswordField confirmPasswordField = null;

    public ResetPasswordScreen() {
        setTitleFormatted("Reset Password");
    }

    public static void openFor(String patientId, String userName) {
        ResetPasswordScreen screen = new ResetPasswordScreen();
        // The submit and result paths read these two values; no other step sets them.
        screen.patientId = patientId;
        screen.userName = userName;
        ScreenRouter.openScreen(screen);
    }

    @Override
    public ViewItem createLayout() {

        LayoutContainer horizontalPanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        newPasswordField = createPasswordFieldTx("New Password");
        horizontalPanel.addChild(newPasswordField);
        confirmPasswordField = createPasswordFieldTx("Confirm Password");
        horizontalPanel.addChild(confirmPasswordField);
        horizontalPanel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Submit"));

        return horizontalPanel;
    }

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public void onRefreshResult(Object result) {

    }

  private void handleResetResult(ServerResponse response, SecureTextBuffer secret) {
        int result = PasswordResetResults.handleChangePasswordResult(response, secret);

        // Result codes other than 101 and 108 show nothing here.
        if(result == 101) {
            DatabaseService db = DatabaseService.getInstance();
            // Only a successful local delete leads on to setting the session key and the success
            // dialog.
            boolean dataDeleted = db.deletePatient(patientId);

            if(dataDeleted) {
                LogonManager2.setSessionKey(patientId);
                showSuccessMessage();
            }
            else {
                //If deletion failed then display error.
                Dialogs.showError("There has been an unexpected error resetting your password. " +
                        "If this problem persists, please reinstall the app.");
            }
        }
        else if(result == 108) {
            //Let the user know password has been reset.
            showSuccessMessage();
        }

    }

    private void showSuccessMessage() {
        //Let the user know password has been reset.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs when the dialog callback fires, clearing the caches used for login.
                AppFacade.clearCachesForLogin();
            }
        };
        Dialogs.showLegacyRunnableDialog(Localizer.translateSimple("Password reset successfully"), "px.mw.core.message_util.generic_dialog", runnable);
    }




    private void submitPassword() {
        // A failed check stops submission before anything is hashed or sent.
        if (!isValid()) {
            return;
        }
        final char[] password = newPasswordField.getPassword();
        // The hash is computed on the calling thread, and the same char array is captured for the
        // background message and for the secret buffer built later.
        final String hash = PasswordHashing.hashPassword(password);

        BackgroundTasks.execute(new Provider<ServerResponse>() {
            @Override
            public ServerResponse get() {
                // The message carries both the hash and the plain text of the password.
                String passwordText = new String(password);
                PasswordResetMessage messageD = new PasswordResetMessage(patientId,userName,hash,passwordText);
                return ApiClient.send(messageD);
            }
        }, new Consumer<ServerResponse>() {
            @Override
            public void accept(ServerResponse response) {
                // Pairs patientId with the password array captured before the task started.
                SecureTextBuffer secret = SecureTextBuffer.create(patientId, password, null);
                handleResetResult(response, secret);

            }
        }, "Submitting password confirmation");
    }

    @Override
    protected boolean isValid() {
        // Base validation runs first, and the password pair is checked only if it passes.
        if(!super.isValid()) {
            return false;
        }

        char[] password1 = newPasswordField.getPassword();
        char[] passwordText = confirmPasswordField.getPassword();
        String error = SignUpUtil.validatePasswords(FieldValidator.create(new String(password1), newPasswordField), FieldValidator.create(new String(passwordText), confirmPasswordField));
        // A null error string means the pair passed validation.
        return (error == null);
    }

    @Override
    public boolean handleUnknownAction(String e) {

        if (e.equals("Submit")) {
            submitPassword();
            return true;
        }

        return false;

    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    //Override this and return null as there will be no menu when resetting the password
    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        return null;
    }

}
