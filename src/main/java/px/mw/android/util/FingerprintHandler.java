package px.mw.android.util;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.io.File;

import javax.crypto.Cipher;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.FileStore2;
import app.clinical.Logger;
import app.clinical.StringUtils;

/**
 * Handles the finger print reader
 *
 * This wraps FingerprintManagerCompat.
 */
public final class FingerprintHandler {
    // PRIVATE MEMBERS
    private FingerprintListener listener = null;
    private CancellationSignal cancellationSignal = null;

    /** Constructor */
    public FingerprintHandler(FingerprintListener newHandler) {
        this.listener = newHandler;
    }

    /** @return True if a fingerprint scanner is available, enrolled, and we have permission to use it. */
    public static boolean isFingerprintAvailable(Context context) {
        return StringUtils.isEmpty(getFingerprintUnavailableReason(context));
    }

    /**
     * Returns the filelocation for stored XMeta files.
     *
     * @param username the username of the file.
     * @return the file containing the fingerprint data for the specified username.
     */
    public static File getXMetaFile(String username) {
        String fname = username.toLowerCase() + "xmeta.dat";
        File f = FileStore2.getInstance().copyFile(new File(fname));

        return f;
    }


    /**
     * Returns the filelocation for stored (old) Meta files.
     *
     * @param username the username of the file.
     * @return the file containing the fingerprint data for the specified username.
     */
    public static File getMetaFile(String username) {
        String fname = username.toLowerCase() + "meta.dat";
        File f = FileStore2.getInstance().copyFile(new File(fname));

        return f;
    }

    /**
     * @return true if there is a metadata file for the specified username.
     */
    public static boolean hasMetaFiles(String username) {

        File xMetaFile = getXMetaFile(username);
        if (xMetaFile.exists()) {
            return true;
        }

        File oldMetaFile = getMetaFile(username);

        if (oldMetaFile.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Fingerprint must be
     * 1) Available on device
     * 2) Registered by user
     * 3) Permission given by user to use FINGERPRINT in manifest
     *
     * @return String representing reason why fingerprint is not available
     */
    public static String getFingerprintUnavailableReason(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection MissingPermission
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return context.getString(R.string.pxfingerprinthandler_no_permission);
            } else {
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

                // Not a fingerprint scanner
                if (!fingerprintManager.isHardwareDetected()) {
                    return context.getString(R.string.pxfingerprinthandler_no_scanner);
                }
                // No fingerprints enrolled on device
                else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    return context.getString(R.string.pxfingerprinthandler_no_fingerprints_enrolled);
                }
                // Security not set up
                else {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (!keyguardManager.isKeyguardSecure()) {
                        return context.getString(R.string.pxfingerprinthandler_device_not_secure);
                    }
                }
            }
        }

        // Android < 6.0
        else {
            return context.getString(R.string.pxfingerprinthandler_version_too_low);
        }

        return "";
    }

    /**
     * Starts listening for fingerprint events.
     */
    public void startListening(Cipher cipher, Context context) {

        // Wrap the cipher in a crypto object
        FingerprintManagerCompat.CryptoObject cryptoObject = null;
        if (cipher != null) {
            cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
        }

        // Already listening
        if (this.cancellationSignal != null) {
            Logger.log("Asked to listen for fingerprint but I am already listening.");
            return;
        }

        // Start authenticating, events are now handled by a FingerprintAuthCallback
        this.cancellationSignal = new CancellationSignal();
        FingerprintAuthCallback fingerprintCallback = new FingerprintAuthCallback(this.listener);

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);


        Logger.log("Starting to authenticate.");

        try {
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, fingerprintCallback, null);
        } catch (SecurityException e) {
            Logger.log("Got a security exception trying to get a fingerprint. You probably don't have fingerprint permission set up. Call PxFingerprintHandler.canUseFingerprint() first!");
            Logger.logError(e);
            this.cancellationSignal = null;
            listener.hadFingerprintFailure("Don't have fingerprint permission.", -1);
        }
    }

    /** Ensure to call this when you no longer need to establish the finger print */
    public void stopListening() {
        if (this.cancellationSignal != null) {
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }
}
