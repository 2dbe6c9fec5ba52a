package px.mw.android.util;

import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.Logger;

/**
 * Callback for fingerprint authentication events.
 *
 * Inherits from FingerprintManagerCompat.AuthenticationCallback
 */
public class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback
{
    /** WRAPS: FingerprintListener */
    private FingerprintListener listener = null;

    /** Constructor taking an event handler */
    public FingerprintAuthCallback(FingerprintListener newHandler)
    {
        this.listener = newHandler;
    }

    /**
     * OVERRIDES: FingerprintManagerCompat.AuthenticationCallback()
     *
     * Called when an unrecoverable error has been encountered and the operation
     * is complete. No further callbacks will be made on this object.
     * Cancellation is ignored; other errors are passed on to the listener.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
        {
            return;
        }

        this.listener.hadFingerprintFailure(errString.toString(), errMsgId);
    }

    /**
     * OVERRIDES: FingerprintManagerCompat.AuthenticationCallback()
     *
     * Called when a fingerprint is recognized.
     * @param result - An object contain the cryptographic information for this transaction.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
    {
        this.listener.hadFingerprintSuccess(result);
    }

    /**
     * OVERRIDES: FingerprintManagerCompat.AuthenticationCallback()
     *
     * Called when a fingerprint is valid but not recognized.
     */
    @Override
    public void onAuthenticationFailed()
    {
        String msg = PxApplication.getStringById(R.string.pxfingerprinthandler_fingerprint_not_recognised);
        ViewUtils.logAndShowMessage(msg);
    }

    /**
     * OVERRIDES: FingerprintManagerCompat.AuthenticationCallback()
     *
     * Called when a recoverable error has been encountered during authentication.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        Logger.log("Help code: " + helpMsgId);
        String dialogMsg = PxApplication.getFormattedString(R.string.pxfingerprinthandler_retry_fingerprint, helpString);
        ViewUtils.logAndShowMessage(dialogMsg);
    }
}
