/*
 * Logout screen without a toolbar or lockout. It logs the session out only on a fresh create, so
 * recreation from saved state does not log out again.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.SessionManager;

public final class PxSPatLogoutActivity extends PatientScreenBase {

    @Override
    protected boolean allowLockout() {
        return false;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxslogoutactivity;
    }

    @Override
    public void onCreateImpl(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            SessionManager.logout();
        }
    }
    @Override
    protected boolean shouldAddToolbar() {
        return false;
    }
}
