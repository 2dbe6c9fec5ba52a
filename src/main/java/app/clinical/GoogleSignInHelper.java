/*
 * Checks whether a Google account has granted the scopes of a GoogleSignInOptionsExtension, using
 * the current activity from PxApplication.
 */
package app.clinical;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;

import px.mw.android.PxApplication;

public class GoogleSignInHelper
{
    /**
     * Returns the account GoogleSignIn gives for the extension's scopes.
     */
    public static <T extends GoogleSignInOptionsExtension> GoogleSignInAccount getSignInAccount(T options)
    {
        return GoogleSignIn.getAccountForExtension(PxApplication.getCurrentActivity(), options);
    }

    public static <T extends GoogleSignInOptionsExtension> boolean checkExtensionGrant(GoogleSignInAccount account, T options)
    {
        GoogleSignInRequest<T> request = new GoogleSignInRequest<T>(account, options);
        return request.waitForSignInResult();
    }

    public static <T extends GoogleSignInOptionsExtension> boolean hasExtensionAccess(GoogleSignInAccount account, T options)
    {
        // The permission check runs first; a GoogleSignInRequest is created only when the
        // permissions are not yet held.
        return GoogleSignIn.hasPermissions(account, options) || checkExtensionGrant(account, options);
    }
}
