/*
 * Runs work on the Android main thread. post runs the runnable inline when already on the main
 * thread and otherwise hands it to the current activity's UI thread. postToMainThread instead
 * always queues it through a Handler on the main looper.
 */
package px.mw.android.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import px.mw.android.PxApplication;

import app.clinical.AppLogger;
import app.clinical.AsyncRunner;
import app.clinical.Logger;
import app.clinical.ThreadUtils;

/**
 * Posts stuff to the main thread.
 */
public class MainThreadRunner implements AsyncRunner {

    public static void postToMainThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        Handler mainHandler = new Handler(mainLooper);

        // Queued with a 50 ms delay, so the runnable never runs inline, even when called from the
        // main thread.
        mainHandler.postDelayed(runnable, 50);
    }

    @Override
    public boolean isRunning() {
        return AppContextHelper.isMainThread();
    }

    /**
     * From {@link AsyncRunner}.
     */
    @Override
    public void post(final Runnable runnable) {

        if (AppContextHelper.isMainThread()) {
            runnable.run();

        } else {
            try {
                Activity currentActivity = PxApplication.getCurrentActivity();
                // With no current activity the runnable is dropped and only logged, not queued for
                // later.
                if (currentActivity == null) {
                    // The app must be closed or in the background.
                    Logger.log("No current activity so the app must be in the background. Not running Runnable: " + runnable);
                    return;
                }

                currentActivity.runOnUiThread(runnable);

            } catch (Throwable t) {
                // Any failure is logged here, so post never throws to its caller.
                AppLogger.logThrowable(t);
            }
        }
    }

    @Override
    public String getName() {
        // Stack trace of the main thread.
        Thread mainThread = Looper.getMainLooper().getThread();
        // Returns the main thread's stack trace rather than a plain name.
        return ThreadUtils.stackTraceOf(mainThread);
    }
}
