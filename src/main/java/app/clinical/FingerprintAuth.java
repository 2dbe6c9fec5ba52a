/*
 * Implements fingerprint login on top of per-user meta files on disk. authenticate shows a
 * fingerprint dialog on the UI thread and waits up to two minutes on an AsyncSignal. A successful
 * scan hands the unlocked cipher to saveEncryptedData, which encrypts the username bytes into the
 * user's x-meta file. decryptData reverses this with a cipher supplied by the caller. enroll
 * deletes both meta files, and verifyKey asks FingerprintHandler whether they exist.
 */
package app.clinical;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.FingerprintDialogFragment;
import px.mw.android.util.FingerprintHandler;
import px.mw.android.util.FingerprintListener;

public class FingerprintAuth extends FingerprintAuth2 {
    private static final String TAG = "tpp.d";

    public static String decryptData(String userName, byte[] encryptedBytes, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException {
        // The caller must pass a cipher already initialised for decryption. doFinal throws the
        // padding and block-size exceptions when the bytes do not match it.
        byte[] decryptedData = cipher.doFinal(encryptedBytes);
        File xmetafile = FingerprintHandler.getXMetaFile(userName);

        // Without a meta file, look up stored key bytes for this user and use them if present.
        if (!xmetafile.exists()) {
            String key = new String(decryptedData, StandardCharsets.UTF_8);
            byte[] keyBytes = DatabaseService.getInstance().readKeyBytes(userName, key);
            if (keyBytes != null) {
                decryptedData = keyBytes;
            }
        }
        // This decode uses the platform default charset, while the lookup key above is decoded as
        // UTF-8.
        return new String(decryptedData);
    }

    /**
     * Save the data for the fingerprint metafiles
     * @param cipher the cipher to encrypt the data with
     * @param data the data to encrypt
     */
    public static boolean saveEncryptedData(Cipher cipher,  byte[] data) {
        File mfile = null;
        DataOutputStream output = null;
        boolean success = false;
        try {
            mfile = FingerprintHandler.getXMetaFile(AppState.getUsername());
            // The IV is read from the cipher so it can be stored next to the ciphertext. The file
            // layout is an int IV length, the IV bytes, an int ciphertext length, then the
            // ciphertext. For example, a 12-byte IV and a 32-byte result give 4+12+4+32 = 52
            // bytes.
            byte[] ivBytes = cipher.getIV();
            byte[] encryptedKey = cipher.doFinal(data);
            int ivLength = ivBytes.length;
            int encryptedKeyLength = encryptedKey.length;

            output = new DataOutputStream(new FileOutputStream(mfile));
            output.writeInt(ivLength);
            output.write(ivBytes);
            output.writeInt(encryptedKeyLength);
            output.write(encryptedKey);
            success = true;
        } catch (IllegalBlockSizeException | BadPaddingException | IOException e) {
            // A failed encryption or write deletes the partly written meta file before logging,
            // and the method returns false.
            FileUtils.deleteFile(mfile);
            Logger.logError(e);
        } finally {
            IoUtils.closeQuietly(output);
        }
        return success;
    }

    @Override
    public boolean hasHardware() {
        return FingerprintHandler.isFingerprintAvailable(PxApplication.getCurrentActivity());
    }

    @Override
    public void checkEnrolled(final Consumer<Boolean> callback) {
        try {
            FingerprintDialogFragment.showDialogWithNewCipher(TAG, AppContextHelper.getStringById(R.string.pxspatloginactivity_please_confirm_fingerprint), new FingerprintListener() {
                @Override
                public void hadFingerprintFailure(String message, int failureType) {
                    // Empty messages and user cancellation show no dialog, but every failure
                    // reports false to the callback.
                    if (!StringUtils.isEmpty(message) && !message.equals("fingerprint_cancelled_by_user")) {
                        Dialogs.showLegacyDefault(message);
                    }
                    callback.accept(false);
                }

                @Override
                public void hadFingerprintSuccess(FingerprintManagerCompat.AuthenticationResult result) {
                    callback.accept(true);
                }
            });
        } catch (Exception e) {
            Logger.logError(e);
            callback.accept(false);
        }
    }

    @Override
    public void enroll() {
        // A failure to delete the x-meta file is shown as a warning. The result of the second
        // delete is ignored.
        if (!FileUtils2.deleteFile(FingerprintHandler.getXMetaFile(AppState.getUsername()))) {
            ViewUtils.logWarningAndShow(AppContextHelper.getStringById(R.string.pxspatsettingsactivity_failed_to_disable_fingerprint_authentication));
        }
        FileUtils2.deleteFile(FingerprintHandler.getMetaFile(AppState.getUsername()));
    }

    @Override
    public FingerprintResult authenticate(String userName) {
        byte[] keyBytes = PasswordHashing.toUtf8Bytes(userName);

        final AsyncSignal<FingerprintResult> signal = new AsyncSignal<>();

        final FingerprintListener fingerprintListener = new FingerprintListener() {
            @Override
            public void hadFingerprintSuccess(FingerprintManagerCompat.AuthenticationResult result) {
                // Success also requires writing the meta file, so a good scan whose save fails
                // still yields FAILED.
                if (saveEncryptedData(result.getCryptoObject().getCipher(), keyBytes)) {
                    signal.complete(FingerprintResult.SUCCESS);
                } else {
                    signal.complete(FingerprintResult.FAILED);
                }
            }

            @Override
            public void hadFingerprintFailure(String message, int failureType) {
                // The cancellation string maps to CANCELLED. Any other message is logged and
                // reported as FAILED.
                if (message.equals("fingerprint_cancelled_by_user")) {
                    signal.complete(FingerprintResult.CANCELLED);
                } else {
                    Logger.log("Had error from fingerprints handler: "+message);
                    signal.complete(FingerprintResult.FAILED);
                }
            }
        };

        // The dialog is posted to the UI thread while this thread waits on the signal. The
        // listener, or a cipher-setup exception, completes the signal and decides the result.
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FingerprintDialogFragment.showDialogWithNewCipher(TAG, AppContextHelper.getStringById(R.string.pxspatloginactivity_please_confirm_fingerprint), fingerprintListener);
                } catch (NoSuchProviderException | NoSuchAlgorithmException
                        | InvalidAlgorithmParameterException | InvalidKeyException
                        | NoSuchPaddingException e) {
                    Logger.logError(e);
                    signal.complete(FingerprintResult.FAILED);
                }
            }
        });

        // 120000 ms is two minutes. If the signal is not completed by then, the result is FAILED.
        long timeout = 120000L;
        if (!signal.await(timeout)) {
            Logger.log("Timed out waiting for fingerprint.");
            return FingerprintResult.FAILED;
        }

        return signal.getValue();

    }

    @Override
    public boolean verifyKey(String fingerprintId) {
        return FingerprintHandler.hasMetaFiles(fingerprintId);
    }
}
