package app.clinical;

/**
 * Reports states the code does not expect, through AppLogger.reportMessage.
 */
public final class Diagnostics {

    private Diagnostics() {
    }

    public static void reportMessage(String message) {
        AppLogger.reportMessage(message);
    }
}
