package app.clinical;

import java.util.Timer;

/**
 * Schedules tasks on a shared daemon {@link java.util.Timer}.
 *
 */
public class TaskScheduler {
    /**
     * A daemon thread, so pending tasks do not keep the JVM running.
     */
    private static Timer timer = new Timer("TimerSchedule", true);

    /**
     * Cancels the current timer and replaces it with a new one.
     */
    public static void reset() {
        cancelAll();
        timer = new Timer("TimerSchedule", true);
    }

    /**
     * A cancelled timer rejects new tasks. The task is then logged and dropped until reset creates
     * a new timer.
     */
    public static void scheduleTask(SafeTimerTask task, long delay, long period) {
        try {
            timer.schedule(task, delay, period);
        } catch (IllegalStateException e) {
            AppLogger.logInfo("Failed to schedule task because timer has been cancelled: " + e);
        }
    }

    /**
     * Cancels the timer, dropping all pending tasks.
     */
    public static void cancelAll() {
        // After this, scheduling fails until reset is called.
        timer.cancel();
    }
}
