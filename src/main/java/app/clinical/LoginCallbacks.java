/*
 * Login callbacks that forward server authentication events to a LoginActivity. setLoginScreen
 * must be called before end, apply or setItems, because those call the screen directly. begin
 * instead completes secondary authentication through LogonManager.
 */
package app.clinical;

import px.mw.android.screen.login.LoginActivity;

public final class LoginCallbacks implements Exporter
{
    private LoginActivity loginScreen = null;

    @Override
    public void begin()
    {
        LogonManager.completeSecondaryAuth();
    }

    @Override
    public void end()
    {
        loginScreen.showGoOfflineDialog();
    }

    @Override
    public byte[] transform(char[] password, byte[] password2)
    {
        // No transform is provided. It reports the call and returns null.
        AppLogger.reportMessage("unimplemented");
        return null;
    }

    @Override
    public void apply(AuthenticateUserReply authenticateUserReply)
    {
        loginScreen.startPasswordResolution();
    }

    @Override
    public void setItems(SmartList<Organisation> serverAffiliations)
    {
        // The organisations from the server become the role choices offered on the login screen.
        loginScreen.showRoleSelection(serverAffiliations);
    }

    public void setLoginScreen(LoginActivity startUpScreen)
    {
        this.loginScreen = startUpScreen;
    }
}
