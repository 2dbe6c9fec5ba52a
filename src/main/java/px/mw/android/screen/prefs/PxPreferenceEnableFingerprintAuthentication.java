/*
 * Switch preference that shows whether fingerprint data exists for the current user and turns it
 * on or off through a multi-step flow. Enabling first checks for a cached password and an
 * available scanner, then shows a password prompt. The entered password becomes bytes held in
 * dataToEncrypt; a fingerprint confirmation follows, and the authenticated cipher encrypts those
 * bytes into the user's data file. Disabling asks for confirmation and then deletes that file.
 * Completion, cancellation and failure reload the host's preferences so the switch shows the
 * stored state, and dataToEncrypt is kept in saved instance state across recreation.
 */
package px.mw.android.screen.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.util.BundleStore;
import px.mw.android.util.PxConfirmationDialog;
import px.mw.android.util.PxFingerprintListener;
import px.mw.android.util.PxFingerprintUtils;

import tpp.AttrReader;
import tpp.AuthCallbacks;
import tpp.CryptoListener;
import tpp.CryptoUtils;
import tpp.Converters;
import tpp.DialogListener;
import tpp.FeatureFlags;
import tpp.Log;
import tpp.ObjectUtils;
import tpp.PasswordPrompt;
import tpp.PasswordUtils;
import tpp.Streams;
import tpp.Validation;

/**
 * This custom preference screen entry allows a user to enable fingerprint authentication for their session.
 */
public class PxPreferenceEnableFingerprintAuthentication extends PxAbstractAndroidSwitchPreference
        implements PxFingerprintListener, DialogListener, CryptoListener {

    /**
     * Host fragment used for prompts and reloads; refreshScreen replaces it with
     * PxEntryFragment.resolve(host) before each reload.
     */
    private PxPreferenceHostFragment host = null;
    /**
     * Password bytes held between the password prompt and the fingerprint result. They are cleared
     * after encryption, after dismissal, or if the fingerprint dialog cannot be shown.
     */
    private byte[] dataToEncrypt = null;

    public PxPreferenceEnableFingerprintAuthentication(PxPreferenceHostFragment host, Context context) {
        super(context, R.string.settings_category_fingerprint);
        this.host = host;
    }

    @Override
    protected boolean getValue() {
        return PxFingerprintUtils.hasFingerprintData(FeatureFlags.getCurrentUser());
    }

    @Override
    protected void persistValue(boolean enable) {
        // The current state comes from the presence of fingerprint data, not from the switch, so a
        // request equal to it needs no work.
        boolean isEnabled = getValue();

        if (isEnabled == enable) {
            // Nothing changes.
            return;
        }

        if (enable) {
            if (!canEnable()) {
                // Enabling fingerprint authentication is not possible, so refresh the screen to put the
                // switch back to its previous state.
                refreshScreen();
                return;
            }

            // Obtain password from user to enable fingerprint authentication.
            PasswordPrompt.show("px.mw.android.pat_preference_enable_fingerprint_auth.confirmPassword", host);
        } else {
            // Confirmation is needed first.
            confirmDisable();
        }
    }

    /**
     * Enabling needs both a cached password and a usable scanner; the first check that fails shows
     * its own error and returns false, so only one message appears.
     */
    private boolean canEnable() {
        // The password needs to be cached.
        if (ObjectUtils.isEmpty(PasswordUtils.getCachedPassword())) {
            String message = BundleStore.getString(R.string.pxspatsettingsactivity_please_restart_before_enabling_fingerprints);
            AttrReader.showError(message);
            return false;
        }

        // Scanner must be available.
        String errorMessage = PxFingerprintUtils.getUnavailableReason(H());
        if (!ObjectUtils.isEmpty(errorMessage)) {
            AttrReader.showError(errorMessage);
            return false;
        }

        return true;
    }

    private void confirmDisable() {
        String message = BundleStore.getString(
                R.string.pxspatsettingsactivity_do_you_want_to_disable_fingerprint_authentication);
        String positiveButtonText = BundleStore.getString(R.string.pxspatsettingsactivity_disable);
        String negativeButtonText = BundleStore.getString(R.string.pxspatsettingsactivity_leave_enabled);

        AttrReader.showConfirmation("px.mw.android.pat_preference_enable_fingerprint_auth.confirmDisableFingerprintDialog",
                "", message, positiveButtonText, negativeButtonText, -1L, this);
    }

    @Override
    public boolean onDialogButton(String tag, int which) {
        // Only the disable confirmation is handled here; any other tag is logged and reported as
        // unused by returning false.
        if (tag.equals("px.mw.android.pat_preference_enable_fingerprint_auth.confirmDisableFingerprintDialog")) {
            // Only the positive button deletes the data file. Any other button keeps it, and in
            // both cases the screen reloads so the switch reflects whether fingerprint data still
            // exists.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                File file = PxFingerprintUtils.getDataFile(FeatureFlags.getCurrentUser());
                if (!Validation.deleteFile(file)) {
                    // Failed!
                    String message = BundleStore.getString(R.string.pxspatsettingsactivity_failed_to_disable_fingerprint_authentication);
                    AttrReader.showWarning(message);
                }
            }
            refreshScreen();
            return true;
        }
        // Did not use this event.
        Log.warn("Unexpected tag: "+ tag);
        return false;
    }

    @Override
    public void onPasswordEntered(String tag, char[] password) {
        // The entered password is passed through CryptoUtils.encrypt for the current user and then
        // PasswordUtils.decrypt, and the resulting characters become the bytes to encrypt.
        char[] decryptedPassword = PasswordUtils.decrypt(CryptoUtils.encrypt(FeatureFlags.getCurrentUser(), password, null));

        // This is the data that will be encrypted by the key in the scanner, and stored in a file.
        dataToEncrypt = Converters.toBytes(new String(decryptedPassword));

        // Proceed with confirming the fingerprint.
        confirmFingerprint();
    }

    /**
     * This means the user cancelled the {@link PasswordPrompt}.
     */
    @Override
    public void onDialogCancel(String caller) {
        refreshScreen();
    }

    private void confirmFingerprint() {
        // Prompt for fingerprint so that we can store it.
        try {
            // Showing the dialog can throw; if it does, the pending bytes are dropped and the
            // switch is reset, because no fingerprint result will follow.
            PxConfirmationDialog.show(
                    "px.mw.android.pat_preference_enable_fingerprint_auth.fingerprint",
                    BundleStore.getString(R.string.confirm_fingerprint), host);
        } catch (Exception e) {
            Log.error(e);
            AttrReader.showError(BundleStore.getString(R.string.failed_to_enable_fingerprints_message));
            dataToEncrypt = null;
            refreshScreen();
        }
    }

    /**
     * This is when the user responds to the {@link PxConfirmationDialog}.
     */
    @Override
    public void onCryptoAuthenticated(AuthCallbacks.Result result) {
        // The cipher from the authenticated crypto object encrypts the pending bytes, which are
        // then cleared so they are not kept longer than the flow needs.
        saveEncryptedData(result.cryptoObject().cipher(), dataToEncrypt);
        dataToEncrypt = null;
        refreshScreen();
    }

    @Override
    public void onDialogDismissed(String caller, int which) {
        // A dismissed fingerprint dialog abandons enabling: the screen reloads and the pending
        // bytes are discarded.
        refreshScreen();
        dataToEncrypt = null;
    }

    /**
     * Encrypts the given bytes with the cipher and writes the current user's data file as
     * length-prefixed fields: a 4-byte big-endian IV length, the IV, a 4-byte length of the
     * encrypted bytes, then those bytes. For example, a 12-byte IV and 32 encrypted bytes give a
     * file of 4 + 12 + 4 + 32 = 52 bytes. Encryption and I/O failures are logged and shown as an
     * error, and the stream is closed quietly in the finally block.
     */
    public static void saveEncryptedData(Cipher cipher, byte[] cipherText) {
        DataOutputStream out = null;

        try {
            byte[] iv = cipher.getIV();
            byte[] bytesToSave = cipher.doFinal(cipherText);

            int ivSize = iv.length;
            int bytesToSaveSize = bytesToSave.length;

            File file = PxFingerprintUtils.getDataFile(FeatureFlags.getCurrentUser());
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(ivSize);
            out.write(iv);
            out.writeInt(bytesToSaveSize);
            out.write(bytesToSave);

            AttrReader.showMessage(BundleStore.getString(R.string.successfully_enabled_fingerprints_message));
        } catch (IllegalBlockSizeException | BadPaddingException | IOException e) {
            Log.error(e);
            AttrReader.showError(BundleStore.getString(R.string.failed_to_enable_fingerprints_message));
        } finally {
            Streams.closeQuietly(out);
        }
    }

    private void refreshScreen() {
        // The resolved host is stored back into the field, so later calls use it as well.
        host = PxEntryFragment.resolve(host);
        host.reloadPreferences();
    }

    @Override
    public Parcelable saveInstanceState() {
        // The superclass state and the pending password bytes are wrapped together in a Bundle, so
        // an enable flow interrupted by recreation gets its bytes back on restore.
        Bundle outState = new Bundle();
        outState.putParcelable("px.mw.android.pat_preference_enable_fingerprint_auth.bundle", super.onSaveInstanceState());
        outState.putByteArray("px.mw.android.pat_preference_enable_fingerprint_auth.data_to_encrypt", dataToEncrypt);
        return outState;
    }

    @Override
    public void restoreInstanceState(Parcelable state) {
        // A Bundle is unpacked as the wrapper written by saveInstanceState; any other state is
        // passed to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle outState = (Bundle) state;
            super.onRestoreInstanceState((Parcelable) outState.getParcelable("px.mw.android.pat_preference_enable_fingerprint_auth.bundle"));
            dataToEncrypt = outState.getByteArray("px.mw.android.pat_preference_enable_fingerprint_auth.data_to_encrypt");
        } else {
            super.onRestoreInstanceState(state);
        }
    }

}
