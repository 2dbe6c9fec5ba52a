package app.clinical;

/**
 * Writes a user action to the interaction log (AppLogger2).
 */
public final class ActionLogger {

    private ActionLogger() {
    }

    public static void logMessage(String message) {
        AppLogger2.logMessage(message);
    }
}
