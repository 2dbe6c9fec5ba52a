package px.mw.android.util;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public interface FingerprintListener
{
    /**
     * Called when a fingerprint is successfully authenticated.
     *
     * @param result - Describes state of a fingerprint authentication.
     */
    void hadFingerprintSuccess(FingerprintManagerCompat.AuthenticationResult result);

    /**
     * Called when the fingerprint fails, e.g. unrecgonised, timeout, taken too many attempts etc
     *
     * @param reason What the failure was.
     * @param code   An integer passed from the fingerprint API indicating what fingerprint error occurred.
     */
    void hadFingerprintFailure(String reason, int code);
}
