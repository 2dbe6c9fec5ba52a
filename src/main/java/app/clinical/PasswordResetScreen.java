/*
 * Lets a user enter a username and then either request a reset code or go straight to code entry.
 * The username field is bound to the Username property, and isValid rejects an empty value by
 * attaching an error to that field. Requesting a code sends a PasswordResetRequest on a background
 * task and hands the reply to PasswordResetResults. The static sendPasswordResetRequest does the
 * same for callers outside this screen. Back navigation and refresh are both off.
 */
package app.clinical;

public class PasswordResetScreen extends Screen {
    private String username = "";
    private TextInputField usernameField = null;

    public PasswordResetScreen() {
        setTitleFormatted("Reset Password");
    }

    private void openEnterCode() {
        if (isValid()) {
            ResetPasswordScreen2.openCodeEntry(username, -1);
        }
    }

    /**
     * Sets the username before opening the screen, so the bound field starts filled in.
     */
    public static void openWithUsername(String username) {
        PasswordResetScreen screen = new PasswordResetScreen();
        screen.username = username;
        ScreenRouter.openScreen(screen);
    }

    private void requestCode() {
        if (isValid()) {
            sendResetRequest(username, true);
        }
    }

    /**
     * Whatever reply comes back goes to PasswordResetResults.showResetError, along with the
     * username and whether the request came from this screen. Example: requestCode passes true,
     * sendPasswordResetRequest passes false.
     */
    private static void sendResetRequest(String username, boolean fromResetScreen) {
        BackgroundTasks.execute(new Provider<ServerResponse>() {
            @Override
            public ServerResponse get() {
                return ApiClient.send(new PasswordResetRequest(username));
            }
        }, new Consumer<ServerResponse>() {
            @Override
            public void accept(ServerResponse response) {
                PasswordResetResults.showResetError(response, username, fromResetScreen);
            }
        }, "Sending password reset request");
    }

    public static void sendPasswordResetRequest(String username) {
        sendResetRequest(username, false);
    }

    public String getUsername() {
        return username;
    }

    /**
     * The base checks run first. usernameField is set only in createLayout, so the error is
     * attached to the field built there.
     */
    @Override
    protected boolean isValid() {
      if (!super.isValid()) {
        return false;
      }
      if (StringUtils.isNullOrEmpty(username)) {
        FieldValidator.create(username, usernameField).setLocalisedError("You must enter a username.");
        return false;
      }
      return true;
    }

    @Override
    public boolean handleUnknownAction(String action) {
        boolean handled = false;
        if (action.equals("Request Code")) {
            requestCode();
            handled = true;
        } else {
            if (!action.equals("I already have a code")) {
                return handled;
            }
            openEnterCode();
            handled = true;
        }
        return handled;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public ViewItem createLayout() {
      LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      usernameField = createToggleTx(false, "Username");
      // Binding to "Username" matches getUsername and setUsername, so edits land in the username
      // field that isValid and the requests read.
      usernameField.setSourceProperty("Username");
      panel.addChild(usernameField);
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Request Code"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "I already have a code"));
      return panel;
    }

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        return null;
    }

    @Override
    public void onRefreshResult(Object result) {
    }

}
