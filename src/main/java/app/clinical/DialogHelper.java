/*
 * Static helpers that build queued dialogs, snackbars and toasts and hand them to DialogQueue on
 * the UI thread. Each show method creates a QueuedDialog and goes through postDialog, which
 * differs only in the appendToFirst flag passed to enqueue. updateDialogMessage first looks for a
 * shown progress fragment, then a queued match, and only then enqueues a new progress dialog.
 */
package app.clinical;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.LinkedList;

import px.mw.android.PxApplication;

/**
 * Convenience methods for showing simple views.
 */
public class DialogHelper
{
    public static void showMessage(String message)
    {
        // Despite the name, this dismisses the progress dialog whose tag equals the given text.
        ProgressDialogFragment.dismissByTag(message);
    }

    /**
     * Queue a confirmation dialog.
     */
    public static void showEventDialog(final String tag, final String title, final String message, String dismissButtonText,
                                            String currentActivity, String delaySeconds, long timeoutSeconds, DialogDismissListener listener)
    {
        final QueuedDialog dialog = QueuedDialog.createConfirmation(tag, title, message, dismissButtonText, currentActivity, delaySeconds, timeoutSeconds, listener);
        postDialog(dialog, true);
    }

    private static void postDialog(final QueuedDialog dialog, final boolean appendToFirst)
    {
        // Enqueueing happens on the UI thread, so callers on any thread may use these helpers.
        ThreadUtils.postToUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DialogQueue.enqueue(dialog, appendToFirst);
            }
        });
    }

    public static void showInfoDialog(String tag, String title, String text)
    {
        postDialog(QueuedDialog.createInfo(tag, title, text), true);
    }

    public static void showStatusDialog(String tag, String title, CredentialStore passwordMaker)
    {
        // Password and snackbar dialogs pass false for appendToFirst, while confirmations and info
        // dialogs pass true.
        final QueuedDialog dialog = QueuedDialog.createPassword(tag, title, passwordMaker);
        postDialog(dialog, false);
    }

    public static void updateDialogMessage(final String tag, final String message)
    {
        ThreadUtils.postToUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // This dialog is built before any lookup so it can be compared with queued entries
                // and, if needed, enqueued.
                final QueuedDialog queued = QueuedDialog.createProgress(tag, message);
                FragmentManager fragmentManager = PxApplication.getCurrentActivity().getSupportFragmentManager();
                final Fragment fragment = fragmentManager.findFragmentByTag(tag);
                // A progress dialog already on screen is updated in place, so no second dialog is
                // queued.
                if (fragment instanceof ProgressDialogFragment)
                {
                    ((ProgressDialogFragment) fragment).setMessage(message);
                    return;
                }

                final LinkedList<Resettable> dialogQueue = DialogQueue.getQueue(queued);

                for (int i = 0; i < dialogQueue.size(); ++i)
                {
                    final Resettable r = dialogQueue.get(i);
                    // A queued dialog equal to the new one gets the new message and keeps its
                    // place in the queue.
                    if (queued.equals(r))
                    {
                        ((QueuedDialog) r).setMessage(message);
                        return;
                    }
                }
                // Reached only when no shown or queued dialog matched.
                DialogQueue.enqueue(queued, true);
            }
        });
    }

    public static void showDialogByTag(String message)
    {
        final QueuedDialog dialog = QueuedDialog.createSimpleSnackbar(message);
        postDialog(dialog, false);
    }

    public static void showActionDialog(String message, String action, Runnable runnable)
    {
        final QueuedDialog dialog = QueuedDialog.createSnackbar(message, action, runnable);
        postDialog(dialog, true);
    }

    @Deprecated
    public static void showTimedDialog(String message, long millis)
    {
        final QueuedDialog dialog = QueuedDialog.createToast(message, millis);
        postDialog(dialog, false);
    }
}
