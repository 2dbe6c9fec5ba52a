/*
 * Serialises dialog display in two static queues, one for dialogs whose isActive() is true and one
 * for the rest. The head of each queue is the dialog being shown: enqueue shows a dialog at once
 * only when its queue was empty, completeDialog drops the head and shows the next, and
 * dismissDialog drops the head without showing another. An expired session closes the session
 * instead of showing anything, and a locked session neither shows nor removes. Queue access is
 * meant for the UI thread; checkUiThread only reports a message and does not stop the call.
 */
package app.clinical;

import java.util.LinkedList;

public class DialogQueue
{
    private static final DialogQueue blockingQueue = new DialogQueue();
    private static final DialogQueue nonBlockingQueue = new DialogQueue();

    private static boolean enabled = true;
    private static boolean logging = false;

    private LinkedList<Resettable> dialogs = new LinkedList<Resettable>();
    /**
     * Set when a queue is cleared and reset when a dialog is shown; while set, removeCurrent
     * ignores dismissals, so a dialog showing before resetQueues cannot pop one enqueued later.
     */
    private boolean cleared = false;

    public static void enqueue(Resettable dialog, boolean resetOnEnqueue)
    {
        queueFor(dialog).addToQueue(dialog, resetOnEnqueue);
    }

    private void addToQueue(Resettable dialog, boolean resetOnEnqueue)
    {
        // Without reset, a dialog equal to one already queued is not added again; with reset, it
        // is appended even if present.
        if (!resetOnEnqueue)
        {
            for (int i = 0; i < dialogs.size(); ++i)
                if (dialogs.get(i).equals(dialog))
                    return;
        }

        dialogs.addLast(dialog);
        logQueue("added " + dialog);

        // A size of 1 means nothing was showing, so the new dialog is shown now; otherwise it
        // waits its turn.
        if (dialogs.size() == 1)
            showNext();
    }

    private static void checkUiThread()
    {
        if (!ThreadUtils.isUiThread())
            AppLogger.reportMessage("Using dialog queue not on the UI thread.");
    }

    private void clearQueue()
    {
        dialogs.clear();
        cleared = true;
        logQueue("cleared queue");
    }

    public static void dismissDialog(Resettable calendarDialog)
    {
        queueFor(calendarDialog).removeCurrent(calendarDialog);
    }

    private void removeCurrent(Resettable dialog)
    {
        if (!SessionManager.isLocked())
        {
            if (!cleared)
            {
                // The head is removed whether or not it is the given dialog; a mismatch is only
                // logged.
                Resettable lastDialog = dialogs.pollFirst();
                if (lastDialog != dialog)
                    Logger.logWarning("Current dialog does not match; I seem to be showing " + lastDialog + ", but I expect to be showing " + dialog);

                logQueue("cleared current dialog " + lastDialog);
            }
        }
    }

    public static void resetQueues()
    {
        blockingQueue.clearQueue();
        nonBlockingQueue.clearQueue();
    }

    public static LinkedList<Resettable> getQueue(Resettable pickerDialog)
    {
        return queueFor(pickerDialog).dialogs;
    }

    private String queueName()
    {
        return this == blockingQueue ? "Blocking queue" : "Non-blocking queue";
    }

    public static boolean isQueued(Resettable pickerDialog)
    {
        return queueFor(pickerDialog).containsDialog(pickerDialog);
    }

    private boolean containsDialog(Resettable dialog)
    {
        for (int i = 0; i < dialogs.size(); ++i)
        {
            // Identity is compared here, whereas adding and removing compare with equals.
            if (dialogs.get(i) == dialog)
                return true;
        }

        return false;
    }

    private void logQueue(String message)
    {
        if (logging)
            Logger.log(queueName() + ": " + message);
    }

    public static Resettable removeDialog(Resettable dialog)
    {
        return queueFor(dialog).removeFromQueue(dialog);
    }

    /**
     * Removes the first equal dialog at any position without showing the next, even when it was
     * the head.
     */
    private Resettable removeFromQueue(Resettable dialog)
    {
        for (int i = 0; i < dialogs.size(); ++i)
        {
            Resettable item = dialogs.get(i);
            if (item.equals(dialog))
            {
                dialogs.remove(i);
                logQueue("removed " + dialog);
                return item;
            }
        }

        return null;
    }

    private void showDialog(Resettable dialog)
    {
        // When dialogs are not ready the head stays queued and unshown, and refreshQueues can show
        // it later.
        if (!Dialogs.isDialogReady())
            return;

        if (enabled)
        {
            cleared = false;
            dialog.reset();
            logQueue("showed " + dialog);
        }
    }

    public static void completeDialog(Resettable calendarDialog)
    {
        DialogQueue queue = queueFor(calendarDialog);
        queue.removeCurrent(calendarDialog);
        queue.showNext();
    }

    public static void refreshQueues()
    {
        blockingQueueInstance().showNext();
        nonBlockingQueueInstance().showNext();
    }

    private void showNext()
    {
        if (enabled && AppState.getSettings().isSessionExpired())
        {
            AppFacade.closeSession();
        }
        else
        {
            if (!SessionManager.isLocked())
            {
                Resettable resettable = dialogs.peekFirst();
                if (resettable != null)
                    showDialog(resettable);
            }
        }
    }

    private static DialogQueue queueFor(Resettable dialog)
    {
        return dialog.isActive() ? blockingQueueInstance() : nonBlockingQueueInstance();
    }

    private static DialogQueue blockingQueueInstance()
    {
        checkUiThread();
        return blockingQueue;
    }

    private static DialogQueue nonBlockingQueueInstance()
    {
        checkUiThread();
        return nonBlockingQueue;
    }
}
