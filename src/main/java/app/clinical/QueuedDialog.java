/*
 * Describes one queued dialog or snackbar and shows it, on reset, in the way its type picks. Each
 * factory fills only the fields its type uses. Snackbars and toasts report their own completion to
 * DialogQueue, and shownOn, dismissed and suspended keep a snackbar from showing twice or holding
 * back later entries. Progress entries are equal by type and tag alone, so a changed progress
 * message is still the same entry; other types compare their content.
 */
package app.clinical;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.leinardi.android.speeddial.R;

import java.util.Objects;

import px.mw.android.PxApplication;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.DebugEventLog;

/** A dialog or snackbar queued for display  in due course.
 *
 */
public class QueuedDialog implements Resettable {


    enum DialogType {
        INFO, CONFIRMATION, PROGRESS, @Deprecated TOAST, SNACKBAR, PASSWORD
    }


    private DialogType type = null;
    private String tag = null;

    private String title = null;
    private String message = null;
    private String buttonPositive = null;
    private String buttonNeutral = null;
    private String buttonNegative = null;
    /**
     * Stays -1 unless a factory or setTimeout sets it; a toast casts it to int and uses it as its
     * display length.
     */
    private long timeout = -1L;
    private DialogDismissListener listener = null;
    private CredentialStore passwordListener = null;
    private Runnable snackbarAction = null;
    /**
     * While set, showSnackbar completes the entry without showing it. It also takes part in equals
     * and hashCode.
     */
    private boolean suspended = false;
    /**
     * Marks a snackbar as completed, so the dismiss callback does not complete it a second time.
     */
    private boolean dismissed = false;
    /**
     * The activity a snackbar was last shown on; a later show call checks it so the message
     * appears only once.
     */
    private BaseActivity shownOn = null;
    private boolean handled = false;


    private QueuedDialog(DialogType type, String tag ) {
        this.type = type;
        this.tag = tag;
    }


    private void showPasswordDialog() {
        new PasswordConfirmer(this).show();
    }

    private void showProgressDialog() {
        ProgressDialogFragment.showOrUpdate(this);
    }


    private void showSnackbar() {
        BaseActivity activity = PxApplication.getCurrentActivity();

        // The activity already displays this very entry, so a second snackbar is not stacked on
        // top.
        if (activity.getSnackbarParms() == this) {
            return;
        }

        // While suspended the snackbar is not shown; it is marked dismissed and completed at once.
        // So is one already shown on a screen that another now covers: a message shows once, and
        // does not hold back the messages queued after it. One whose screen has closed shows on
        // the screen underneath.
        if (suspended || shownOn != null && !shownOn.isFinishing()) {
            dismissed = true;
            DialogQueue.completeDialog(this);
            return;
        }

        // LENGTH_INDEFINITE keeps it up until dismissed or replaced, so completion comes from the
        // callback below.
        Snackbar snackbar = Snackbar.make(activity.getViewFromActivityOrFragment(), message, Snackbar.LENGTH_INDEFINITE);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Lifts the default line limit so long messages are shown in full.
        textView.setMaxLines(Integer.MAX_VALUE);

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Manual dismissals and replacement by a consecutive snackbar do not complete the
                // entry; swipes, action taps and timeouts do. E.g. a swipe sets dismissed and
                // completes it, and any later event then returns early.
                if (event != Snackbar.Callback.DISMISS_EVENT_MANUAL && event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                    if (dismissed)
                        return;

                    dismissed = true;
                    DialogQueue.completeDialog(QueuedDialog.this);
                }
            }
        });

        // A null or empty positive label adds no action, so snackbarAction is run only when a
        // label was given.
        if (!StringUtils.isEmpty(buttonPositive)) {
           snackbar.setAction(buttonPositive, new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   snackbarAction.run();
               }
           });
        }

        snackbar.show();
        // Recorded after showing, so a later call on another still-open screen completes the entry
        // instead of showing it again.
        shownOn = activity;
        // Registering the pair lets the identity check at the top of showSnackbar find this entry
        // next time.
        activity.setSnackbar(snackbar, this);
    }


    @Deprecated
    private void showToast() {
        Toast.makeText(ViewUtils.getContextOrDefault(null), message, (int)timeout).show();
        DebugEventLog.logToast(message, (int)timeout);
        // A toast needs no answer, so it completes right after being shown.
        DialogQueue.completeDialog(this);
    }



    public static QueuedDialog createConfirmation(String tag, String title, String message, String buttonPositive,
                                                  String buttonNeutral, String buttonNegative, long timeout, DialogDismissListener listener) {
        QueuedDialog entry = new QueuedDialog(DialogType.CONFIRMATION, tag);
        entry.title = title;
        entry.message = message;
        entry.buttonPositive = buttonPositive;
        entry.buttonNeutral = buttonNeutral;
        entry.buttonNegative = buttonNegative;
        entry.timeout = timeout;
        entry.listener = listener;

        return entry;
    }


    public static QueuedDialog createInfo(String tag, String title, String message) {
        QueuedDialog entry = new QueuedDialog(DialogType.INFO, tag);
        entry.title = title;
        entry.message = message;

        return entry;
    }

    public static QueuedDialog createPassword(String tag, String message, CredentialStore passwordListener) {
        QueuedDialog entry = new QueuedDialog(DialogType.PASSWORD, tag);
        entry.message = message;
        entry.passwordListener = passwordListener;

        return entry;
    }


    public static QueuedDialog createProgress(String tag, String message) {
        QueuedDialog entry = new QueuedDialog(DialogType.PROGRESS, tag);
        entry.message = message;

        return entry;
    }

    public static QueuedDialog createSimpleSnackbar(String message) {
        return createSnackbar(message, null, null);
    }


    public static QueuedDialog createSnackbar(String message, String buttonPositive, Runnable action) {
        // Snackbars and toasts get no tag, so they compare on their content.
        QueuedDialog entry = new QueuedDialog(DialogType.SNACKBAR, null);
        entry.message = message;
        entry.buttonPositive = buttonPositive;
        entry.snackbarAction = action;

        return entry;
    }



    @Deprecated
    public static QueuedDialog createToast(String message, long timeout)  {
        QueuedDialog entry = new QueuedDialog(DialogType.TOAST, null);
        entry.message = message;
        entry.timeout = timeout;

        return entry;
    }



    public void setMessage(String message) {
        this.message = message;
    }


    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }


    /** Show the queued dialog according to its type.
     *
     */
    @Override
    public void reset() {
        switch (type) {
            case INFO:
                ErrorDialogFragment.showOrRefresh(this);
                break;

            case CONFIRMATION:
                ConfirmationDialogFragment.showIfNotShowing(this);
                break;

            case PROGRESS:
                showProgressDialog();
                break;

            case TOAST:
                showToast();
                break;

            case SNACKBAR:
                showSnackbar();
                break;

            case PASSWORD:
                showPasswordDialog();
                break;
        }
    }


    @Override
    public boolean isActive() {
        // The four dialog types report true and toast and snackbar report false; an unexpected
        // type only logs a warning and falls through to true.
        switch (type) {
            case INFO:
            case CONFIRMATION:
            case PROGRESS:
            case PASSWORD:
                return true;

            case TOAST:
            case SNACKBAR:
                return false;

            default:
                Logger.logWarning("Unexpected type [" + type + "]");
        }

        return true;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QueuedDialog that = (QueuedDialog) o;

        // E.g. two PROGRESS entries tagged sync with messages 10% and 50% are equal, so an update
        // counts as the same entry.
        if (type == DialogType.PROGRESS) {
            return type == that.type && Objects.equals(tag, that.tag);

        } else {
            // Compares every content field plus suspended; dismissed, handled, shownOn,
            // passwordListener and snackbarAction are left out.
            return
                timeout == that.timeout &&
                suspended == that.suspended &&
                type == that.type &&
                Objects.equals(tag, that.tag) &&
                Objects.equals(title, that.title) &&
                Objects.equals(message, that.message) &&
                Objects.equals(buttonPositive, that.buttonPositive) &&
                Objects.equals(buttonNeutral, that.buttonNeutral) &&
                Objects.equals(buttonNegative, that.buttonNegative) &&
                Objects.equals(listener, that.listener);
        }
    }


    @Override
    public int hashCode() {
        // Each branch hashes the same fields its equals branch compares, so equal entries always
        // hash alike.
        if (type == DialogType.PROGRESS) {
            return Objects.hash(type, tag);
        } else {
            return Objects.hash(type, tag, title, message, buttonPositive, buttonNeutral, buttonNegative, timeout, listener, suspended);
        }
    }

    public String getButtonNegative() {
        return buttonNegative;
    }


    public String getButtonNeutral() {
        return buttonNeutral;
    }


    public String getButtonPositive() {
        return buttonPositive;
    }


    public DialogDismissListener getListener() {
        return listener;
    }


    public String getMessage() {
        return message;
    }


    public CredentialStore getPasswordListener() {
        return passwordListener;
    }


    public String getTag() {
        return tag;
    }


    public long getTimeout() {
        return timeout;
    }


    @Override
    public String toString() {
        return "PxQueuedDialogAndroid{" +
                "type=" + type +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", buttonPositive='" + buttonPositive + '\'' +
                ", buttonNeutral='" + buttonNeutral + '\'' +
                ", buttonNegative='" + buttonNegative + '\'' +
                ", timeout=" + timeout +
                ", listener=" + listener +
                '}';
    }

    public String getTitle() {
        return title;
    }


    public boolean isHandled() {
        return handled;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }


}
