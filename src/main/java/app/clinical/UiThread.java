package app.clinical;

/**
 * Runs work on the UI thread.
 */
public final class UiThread {

    private UiThread() {
    }

    /** Queues the runnable on the UI thread, even when called from it. */
    public static void post(Runnable runnable) {
        ThreadUtils.postToUiThread(runnable);
    }
}
