/*
 * Watches the UI thread from a daemon timer and reports each stall once. On a tick with no stall
 * pending, doWork stamps frozenSince and posts a runnable that resets it on the UI thread. A later
 * tick that still sees the stamp knows the runnable hasn't run, so it appends the UI thread
 * checker's text to stackLog. Once the wait exceeds frozenThreshold, that tick logs or reports the
 * stall and sets frozenReported. pause and resume keep a counter that skips ticks while positive,
 * and start schedules the single instance at most once.
 */
package app.clinical;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitors the client for frozen threads.
 */

public class ClientMonitor extends SafeTimerTask {

    private static ClientMonitor instance = new ClientMonitor();

    private AtomicBoolean started = new AtomicBoolean(false);
    private AtomicInteger pauseCount = new AtomicInteger(0);

    /**
     * Set from getCheckInterval, while start uses getFrozenThreshold for the tick period. On
     * Android, for example, ticks come every 1000 ms and a stall is reported after more than 5000
     * ms.
     */
    private long frozenThreshold = getCheckInterval();
    /**
     * volatile because the runnable posted to the UI thread and resume both write it, while the
     * timer thread reads it.
     */
    private volatile long frozenSince = 0;

    /**
     * Collects the stack dumps taken while the UI thread appears blocked.
     */
    private StringBuilder stackLog = new StringBuilder(10000);
    private boolean frozenReported = false;

    private ClientMonitor() {}

    private static long getFrozenThreshold() {
        String deviceType = AppState.getOsName();

        if(deviceType.equals("Windows"))
            return 30000;
        else if(deviceType.equals("Android"))
            return 1000;
        else if(deviceType.equals("iOS"))
            return 1000;
        else {
            Logger.logWarning("Unexpected deviceType: [" + deviceType + "]");
            return -1;
        }
    }

    private static long getCheckInterval() {
        String deviceType = AppState.getOsName();

        if(deviceType.equals("Windows"))
            return 300000;
        else if(deviceType.equals("Android"))
            return 5000;
        else if(deviceType.equals("iOS"))
            return 10000;
        else {
            Logger.logWarning("Unexpected deviceType: [" + deviceType + "]");
            return -1;
        }
    }

    /**
     * Returns true if we should enable taking stack traces to log errors.
     */
    public static boolean isMonitoringEnabled() {
        // Only iOS can be turned off, through the IOS_CLIENT_MONITOR_ENABLED flag; every other OS
        // name returns true, unknown ones included.
        String deviceType = AppState.getOsName();
        boolean retVal = true;

        if(deviceType.equals("iOS")) {
            if(!ClientProperties.isFlagSet(FeatureFlag.IOS_CLIENT_MONITOR_ENABLED)) {
                Logger.log("Not monitoring thread stacks on iOS");
                return false;
            }
        }
        Logger.log("Will monitor thread stacks");

        return retVal;
    }

    public static ClientMonitor getInstance() {
        return instance;
    }

    @Override
    public void doWork() {
        if(pauseCount.get() > 0)
            return;

        if(SessionManager.getPlatform().getDescription() == null)
            return;

        long startTime = frozenSince;

        // Example on Android: the stamp is set at T and the UI thread stays blocked. Ticks at
        // T+1000 to T+5000 each add a dump, and the tick at T+6000 is the first where blockedTime
        // exceeds 5000, so it reports with six dumps collected.
        if (startTime > 0) {
            // After one report the stall is ignored until the runnable clears frozenSince. The
            // next stamp then starts a new cycle, resetting frozenReported and stackLog.
            if (frozenReported) {
                // This freeze has already been reported
                return;
            }

            String stack = ThreadUtils.getUiThreadChecker().getName();

            stackLog.append("\r\n\r\n")
                    .append("********** STACK AT ").append(DateTime.now().formatTime()).append(" **********")
                    .append("\r\n")
                    .append(stack);

            long blockedTime = System.currentTimeMillis() - startTime;

            if (blockedTime > frozenThreshold) {
                String timeBlocked = new DurationText(blockedTime, true).format();

                if(AppState.isCoderMode()) {
                    AppLogger.logInfo("Would have sent client frozen log, but not doing as I'm in coder mode. Client frozen for " + timeBlocked);
                } else {
                    Logger.log(stackLog.toString());

                    // Report an error for normal users.
                    String deviceInfo = SessionManager.getPlatform().getDescription();
                    AppLogger.reportWithMessage("Client frozen for " + timeBlocked, deviceInfo);
                }

                frozenReported = true;
            }
        } else {
            // The stamp must be written before posting; if the runnable ran first, the stamp would
            // be left set and read as a stall on the next tick.
            frozenSince = System.currentTimeMillis();
            stackLog.setLength(0);

            frozenReported = false;

            // Clears the start time once the UI thread gets to run this task
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    frozenSince = 0;
                }
            });
        }
    }

    /**
     * Don't monitor the UI thread at these times if it's expected to be busy
     */
    public void pause(String reason) {
        int pauseCount = this.pauseCount.incrementAndGet();

        String message = "Pausing client monitor. Reason: " + reason + ". Pause count: " + pauseCount;
        Logger.log(message);
    }

    /**
     * Undoes a pause, so monitoring can start again
     */
    public void resume(String reason) {
        // The UI thread isn't frozen if resume is called; the pause count never goes below zero
        frozenSince = 0;

        // Resuming with the count already at zero takes it to -1, and the loop brings it back to
        // 0, so an extra resume logs a count of 0.
        int pauseCount = this.pauseCount.decrementAndGet();

        while (pauseCount < 0) {
            pauseCount = this.pauseCount.incrementAndGet();
        }

        String message = "Resuming client monitor. Reason: " + reason + ". Pause count: " + pauseCount;
        Logger.log(message);
    }

    public void start() {
        if(isMonitoringEnabled()) {
            if (started.compareAndSet(false, true) == false) {
                Logger.logWarning("Trying to start client monitor multiple times");

                return;
            }

            long threshold = getFrozenThreshold();

            // Delay and period both come from getFrozenThreshold, so the first tick waits one full
            // period; on Windows ticks come every 30000 ms.
            new Timer("Client Monitor", true).schedule(instance, threshold, threshold);
        }
    }
}
