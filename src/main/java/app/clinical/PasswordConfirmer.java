/*
 * Runs a two-step password confirmation for a queued dialog. show opens a password dialog with
 * this object as listener. onResult starts a background check of the entered text against the
 * smart card pin. taskCompleted then either passes the password to the target screen or puts a
 * retry message on the dialog. getTargetScreen resolves the dialog's password listener, switching
 * to the active fragment when that listener is a PxBaseFragment.
 */
package app.clinical;

import android.app.Activity;
import android.app.FragmentManager;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.util.AppContextHelper;

/**
 * A simple class to first show a password dialog and then verify the smart card pin.  It holds on the
 * activity throughout the process.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class PasswordConfirmer implements ResultListener<Boolean>, ProgressListener {
    private QueuedDialog activityHolder = null;
    private char[] password = null;

    public PasswordConfirmer(QueuedDialog activity) {
        this.activityHolder = activity;
    }

    public static void confirm(String tag, CredentialStore hostScreen) {
        String msg = AppContextHelper.getStringById(R.string.confirm_password);
        DialogHelper.showStatusDialog(tag, msg, hostScreen);
    }

    private CredentialStore getTargetScreen() {
        CredentialStore screen = activityHolder.getPasswordListener();
        if (screen instanceof PxBaseFragment) screen = (CredentialStore) PxBaseFragment.getActiveFragment((PxBaseFragment) screen);
        return screen;
    }

    public void show() {
        PasswordDialog.showPasswordDialog(activityHolder.getTag(), activityHolder.getMessage(), this, R.string.confirm_password_title);
    }

    @Override
    public void onResult(String tag, int exitCode, String text) {
        // Any exit code other than -1 ends the flow without verification: the target screen's key
        // for this tag is deleted and the queued dialog is completed.
        if (exitCode != -1) {
            getTargetScreen().deleteKey(tag);
            DialogQueue.completeDialog(activityHolder);
            return;
        }
        // The password is kept in a field because verification runs later as a slow task, and
        // taskCompleted hands the same characters to the screen.
        password = text.toCharArray();
        Activity a = PxApplication.getCurrentActivity();
        String msg = a.getString(R.string.verifying_password);
        FragmentManager fm = a.getFragmentManager();
        CallbackAction task = new CallbackAction(msg,new Callable() {
            public Object run() {
                return PasswordChanger.verifySmartCardPin(password);
            }
        });
        task.setCallback(this);
        BaseActivity.runSlowTaskIfNotAlreadyRunning(task, fm, tag);
    }

    @Override
    public void taskCompleted(Boolean okay, String tag) {
        if (okay) {
            DialogQueue.dismissDialog(activityHolder);
            getTargetScreen().setPassword(tag, password);
        } else {
            // On failure the dialog stays queued with a new message so the user can try again. The
            // progress dialog is dismissed in both cases.
            activityHolder.setMessage(AppContextHelper.getStringById(R.string.incorrect_password_try_again));
        }
        PxApplication.getCurrentActivity().dismissProgressDialogAndInvalidateMenu(tag);
    }

    @Override
    public void taskStarted(String tag, String message) {
        PxApplication.getCurrentActivity().taskStarted(tag,message);
    }


    @Override
    public boolean isCancelled() {
        return true;
    }

}
