package px.mw.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.ActionLogger;
import app.clinical.AppLogger;
import app.clinical.BaseDialogFragment;
import app.clinical.Logger;
import app.clinical.StringUtils;

/**
 * Ask user to confirm their authentication by using their fingerprint.
 */
public class FingerprintDialogFragment extends BaseDialogFragment implements FingerprintListener, DialogInterface.OnClickListener {

    // @formatter:off
    // Keys for persistent properties.
    private static final String KEY_PAR_MESSAGE             = "px.mw.android.dialog_fingerprint_message";
    private static final String KEY_PAR_VIEW                = "px.mw.android.dialog_fingerprint_view";
    private static final String KEY_PAR_CIPHER              = "px.mw.android.dialog_fingerprint_cipher";
    private static final String KEY_PAR_LISTENER_OVERRIDE   = "px.mw.android.dialog_fingerprint_listener_override";
    // @formatter:on

    private String message = "";
    private View view = null;
    private FingerprintHandler fingerprintHandler = null;
    private Cipher cipher = null;
    private FingerprintListener listenerOverride = null;

    /**
     * @return - a cipher initialised for encryption with a newly generated key which requires user authentication.
     */
    @TargetApi(23)
    private static Cipher createCipher() throws
            NoSuchProviderException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchPaddingException {
        // Fixed alias: each call generates a new key under the same name in the Android keystore,
        // replacing the previous one.
        KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(
                "px.mw.androidFINGERPRINT_AUTHENTICATION_KEY",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

        // Digest, padding and block mode must match the "AES/CBC/PKCS7Padding" transformation used
        // below, or cipher init fails.
        keyBuilder.setDigests(KeyProperties.DIGEST_SHA256);
        keyBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
        keyBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
        // To not allow use without fingerprint authentication.
        keyBuilder.setUserAuthenticationRequired(true);

        KeyGenParameterSpec builtKeySpec = keyBuilder.build();

        // Generate the key.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(builtKeySpec);
        SecretKey key = keyGenerator.generateKey();

        // Initialise a cipher instance.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // No IV is supplied, so the keystore generates one. Because the key requires
        // authentication, this cipher becomes usable only after the fingerprint check that
        // receives it succeeds.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher;
    }

    /**
     * Only the cancel button is wired to this listener in createDialog, so any other value is
     * logged and reported as "Unknown".
     */
    private String getActionText(int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            return getString(R.string.pxnotesdialog_cancel);

        } else {
            AppLogger.logInfo("Unexpected action from fingerprint dialog " + which);
            return "Unknown";
        }
    }

    /**
     * returns {@link #listenerOverride} if set, or else the parent fragment or activity, if that is a {@link FingerprintListener}.
     */
    private FingerprintListener getListener() {
        if (listenerOverride != null) {
            return listenerOverride;

        } else {
            Object listener = getParentFragment();
            if (listener == null) {
                listener = getActivity();
            }

            if (!(listener instanceof FingerprintListener)) {
                AppLogger.reportMessage("Listener not an instance of PxFingerprintListenerI: " + (listener == null ? "null" : listener.getClass()));
                return null;
            }

            // Our fingerprint successes and failures are reported to this parent fragment or activity.
            return (FingerprintListener) listener;
        }
    }

    /**
     *
     * @param cipher - if we create {@link FingerprintDialogFragment} using a saved cipher, this may be null.
     */
    private void startAuthentication(Cipher cipher) {
        // Start listening for user to use fingerprint.

        fingerprintHandler = new FingerprintHandler(this);

        // Listening is tied to the current foreground activity. A new handler replaces the field
        // on every call, and onResume calls this on each resume after onPause stopped the previous
        // one.
        fingerprintHandler.startListening(cipher, PxApplication.getCurrentActivity());
    }

    private static void showDialogIfAbsent(String dialogTag, String message, Cipher cipher, FragmentManager fm) {
        // Dedupes by tag, so a repeated call while the dialog is showing, or after it was
        // restored, does not stack a second one.
        if (fm.findFragmentByTag(dialogTag) == null) {
            FingerprintDialogFragment df = new FingerprintDialogFragment();

            df.setDialogTag(dialogTag);
            df.setMessage(message);
            df.setCipher(cipher);
            // Not cancelable: back and outside taps cannot close it, so the only exits are the
            // cancel button or a fingerprint result, both of which report to the listener.
            df.setCancelable(false);

            df.show(fm, dialogTag);
        }
    }

    /**
     * Called to show a dialog with a previously generated Cipher, which we saved.
     *
     * @param dialogTag       - if a dialog with this tag already exists, this method does nothing.
     * @param message         - a message to display under the fingerprint icon.
     * @param reusableCipher  - if we want to re-use a Cipher we saved before, pass it in here.
     */
    public static void showDialog(String dialogTag, String message, Cipher reusableCipher) {
        // No listener override is set here, so results go to the parent fragment or activity.
        FragmentManager fm = PxApplication.getCurrentActivity().getSupportFragmentManager();
        showDialogIfAbsent(dialogTag, message, reusableCipher, fm);
    }

    /**
     * Called to show the main dialog.
     *
     * @param dialogTag - if a dialog with this tag already exists, this method does nothing.
     * @param message   - a message to display under the fingerprint icon.
     * @param listener  - where to send callbacks to.
     */
    @TargetApi(23)
    public static void showDialogWithNewCipher(String dialogTag, String message, FingerprintListener listener) throws
            NoSuchProviderException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchPaddingException {
        FragmentManager fm = PxApplication.getCurrentActivity().getSupportFragmentManager();

        // The key and cipher are created only when no dialog with this tag exists, so a duplicate
        // call leaves the keystore key untouched.
        if (fm.findFragmentByTag(dialogTag) == null) {
            Cipher cipher = createCipher();

            FingerprintDialogFragment df = new FingerprintDialogFragment();

            df.setDialogTag(dialogTag);
            df.setMessage(message);
            df.setCipher(cipher);
            df.setCancelable(false);
            df.setListener(listener);

            df.show(fm, dialogTag);
        }
    }

    @Override
    protected Dialog createDialog() {
        Activity activity = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        view = activity.getLayoutInflater().inflate(R.layout.pxfingerprintentrydialog, null);

        dialogBuilder.setView(view);
        dialogBuilder.setNegativeButton(R.string.pxnotesdialog_cancel, this);
        if (!StringUtils.isNullOrEmpty(message)) {
            // Optional message which the caller can use to instruct what to do with the fingerprint authentication.
            dialogBuilder.setMessage(message);
        }

        return dialogBuilder.create();
    }

    @Override
    public void saveExtraState(Bundle bundle) {
        bundle.putString(KEY_PAR_MESSAGE, message);
        AppContextHelper.putObjectInBundle(KEY_PAR_VIEW, view, bundle);
        // Cipher and listener override are written only when non-null, so they may be absent when
        // restoreState reads the bundle. The message is always written.
        AppContextHelper.putObjectInBundleIfNotNull(KEY_PAR_CIPHER, cipher, bundle);
        AppContextHelper.putObjectInBundleIfNotNull(KEY_PAR_LISTENER_OVERRIDE, listenerOverride, bundle);
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setListener(FingerprintListener listenerOverride) {
        this.listenerOverride = listenerOverride;
    }

    /**
     * From {@link FingerprintListener}.
     */
    @Override
    public String getDialogText() {
        return message;
    }

    /**
     * From {@link FingerprintListener}.
     */
    @Override
    public void hadFingerprintFailure(String failureMessage, int failureCode) {
        // The dialog is dismissed before the listener is told, for failure and success alike.
        dismiss();
        FingerprintListener listener = getListener();
        if (listener != null) {
            listener.hadFingerprintFailure(failureMessage, failureCode);
        }
    }

    /**
     * From {@link FingerprintListener}.
     */
    @Override
    public void hadFingerprintSuccess(final FingerprintManagerCompat.AuthenticationResult result) {
        // This only logs: dismissal and notification still go ahead when the fragment is detached.
        if (!isAdded()) {
            Logger.logWarning("Fragment no longer added - Current thread: " + Thread.currentThread());
        }

        dismiss();

        FingerprintListener listener = getListener();
        if (listener != null) {
            listener.hadFingerprintSuccess(result);
        }
    }

    /**
     * From {@link DialogInterface.OnClickListener}, user must have clicked the cancel button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // User clicked the cancel button.
        // Cancel the fingerprint authentication and treat as a failure.

        ActionLogger.logMessage(getActionText(which));

        // fingerprintHandler is assigned in onResume, and the button can only be pressed once the
        // dialog has been resumed.
        fingerprintHandler.stopListening();

        // Cancel is reported as a failure with code -1 and a fixed message key. The button's
        // default behaviour closes the dialog.
        FingerprintListener listener = getListener();
        if (listener != null) {
            listener.hadFingerprintFailure("fingerprint_cancelled_by_user", -1);
        }
    }

    @Override
    public void onPause() {
        if (fingerprintHandler != null) {
            // Stop listening for Fingerprint events when user is sent to background.
            fingerprintHandler.stopListening();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Listening restarts on every resume with the same cipher, pairing with the stop in
        // onPause.
        startAuthentication(cipher);

        super.onResume();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        message = savedInstanceState.getString(KEY_PAR_MESSAGE);
        view = (View) AppContextHelper.getBundleValue(KEY_PAR_VIEW, savedInstanceState);
        cipher = (Cipher) AppContextHelper.getBundleValue(KEY_PAR_CIPHER, savedInstanceState);
        listenerOverride = (FingerprintListener) AppContextHelper.getBundleValue(KEY_PAR_LISTENER_OVERRIDE, savedInstanceState);
    }

    /**
     * To be called before {@link #show} if required.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
