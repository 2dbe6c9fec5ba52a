/*
 * Requests extra Google Sign-In permissions through an activity result and lets a caller block
 * until the answer arrives. waitForSignInResult starts this callback on the current activity, and
 * startSelection issues GoogleSignIn.requestPermissions under this callback's request code.
 * onActivityResult then completes the shared signal with whether the result was RESULT_OK, which
 * releases the waiting caller.
 */
package app.clinical;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;

import android.screen.arch.PxAbstractActivityCallback;
import px.mw.android.aihealth.patient.chnlive.production.R;

class GoogleSignInRequest<O extends GoogleSignInOptionsExtension> extends PxAbstractActivityCallback {

    private AsyncSignal<Boolean> resultWaiter = new AsyncSignal<Boolean>();

    private GoogleSignInAccount account = null;
    private O options = null;

    public GoogleSignInRequest(GoogleSignInAccount account, O options) {

        this.account = account;
        this.options = options;
    }

    @Override
    public boolean onActivityResult(final int resultCode, final Intent data) {

        // Any result code other than RESULT_OK, including a cancellation, counts as refused.
        boolean result = (resultCode == Activity.RESULT_OK);

        resultWaiter.complete(result);

        return true;
    }

    @Override
    public void startSelection() {

        GoogleSignIn.requestPermissions(getActivity(), getRequestCode(), account, options);
    }

    public boolean waitForSignInResult() {

        boolean result = true;

        startOnCurrentActivity();

        // Waits up to 1,200,000 ms (20 minutes); on timeout it shows an error dialog and returns
        // false.
        if (!resultWaiter.await(1200000L)) {

            result = false;

            Dialogs.showLegacyDefault(getActivity().getString(R.string.pxgoogleplayutils_errortalkingtogoogleplay));

        } else {

            result = resultWaiter.getValue();
        }

        return result;
    }

    @Override
    public int getRequestCode() {

        // Fixed request code under which the activity result is routed back to this callback.
        return 60003;
    }

    @Override
    public boolean onPermissionResult(String[] permissions, int[] grantResults) {
        // Permission results are not handled here.
        return false;
    }
}
