package app.clinical;

/**
 * Writes a user action to the interaction log (InteractionLogger).
 */
public final class ActionLogger {

    private ActionLogger() {
    }

    public static void logMessage(String message) {
        InteractionLogger.logMessage(message);
    }
}
