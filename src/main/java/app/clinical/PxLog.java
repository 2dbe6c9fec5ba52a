package app.clinical;

/**
 * Log levels for the Android renderer: debug goes to Logger.logInfo and warn to
 * Logger.logWarning.
 */
public final class PxLog {

    private PxLog() {
    }

    public static void debug(String message) {
        Logger.logInfo(message);
    }

    public static void warn(String message) {
        Logger.logWarning(message);
    }
}
