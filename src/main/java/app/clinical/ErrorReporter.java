package app.clinical;

/**
 * Reports unexpected states. Every report goes to AppLogger.reportMessage, which logs it with a
 * stack trace and queues it for the server.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(String message) {
        AppLogger.reportMessage(message);
    }

    public static void reportError(String message) {
        AppLogger.reportMessage(message);
    }

    public static void reportMessage(String message) {
        AppLogger.reportMessage(message);
    }

    /** For a method that must not be called on this type. */
    public static void logInvalidMethod() {
        AppLogger.reportInvalidMethod();
    }
}
