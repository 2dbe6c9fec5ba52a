/*
 * Logged-out screen that has no toolbar, is exempt from lockout and does not need the role
 * database. It clears session caches on first creation, and it clears caches for a new login when
 * it receives the back-to-login text.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;

import app.clinical.AppFacade;
import app.clinical.SessionManager;
import app.clinical.ValueListener;

public final class PxSLoggedOut extends BaseActivity implements ValueListener
{
    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxsloggedout;
    }
    
    @Override
    public boolean allowLockout()
    {
        return false;
    }
    
    @Override
    public void savePatient(boolean p_remindIfNoLinkage)
    {
        // nothing to save
    }

    @Override
    public void onReceived(String receivedValue)
    {
        // The value is compared with the localised string, so only that exact text triggers the
        // clear and any other value is ignored.
        if (receivedValue.equals(getString(R.string.back_to_login)))
        {
            AppFacade.clearCachesForLogin();
        }
    }

    @Override
    protected boolean shouldAddToolbar()
    {
        return false;
    }
    
    @Override
    protected void onCreateBuildSpecific()
    {
        // nothing to do    
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            // Runs only when the activity is not being restored from saved state, so recreating it
            // after a configuration change does not clear the caches again.
            SessionManager.clearCaches(true, true);
        }        
    }
    
    @Override
    protected boolean activityRequiresRoleDbToBeInited()
    {
        return false;
    }
    
}
