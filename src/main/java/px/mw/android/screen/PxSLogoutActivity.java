/*
 * Screen that asks for logout confirmation as soon as it is created. Confirming logs out through
 * SessionManager, and any other button closes the screen.
 */
package px.mw.android.screen;

import android.content.DialogInterface;
import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.SessionManager;
import px.mw.android.screen.util.ViewUtils;

public final class PxSLogoutActivity extends OfflineAwareActivity {

    @Override
    public boolean dialogDismissedImpl(String tag, int button) {
        // The tag must match the one used in onCreateImpl; other dialogs are passed on to the base
        // class.
        if (tag.equals("px.mw.android..PxSLogoutActivitydialog_log_out_confirmation")) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                SessionManager.logout();
            } else {
                finish();
            }
            // Returning true marks the confirmation dialog as handled.
            return true;
        } else {
            return super.dialogDismissedImpl(tag, button);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxslogoutactivity;
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        ViewUtils.showDialogWithListener("px.mw.android..PxSLogoutActivitydialog_log_out_confirmation", R.string.pxslogoutactivity_logoutdialog, R.string.pxslogoutactivity_logout, R.string.pxslogoutactivity_cancel, this);
    }
}
