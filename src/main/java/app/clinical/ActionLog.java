package app.clinical;

/**
 * Records the commands the user triggers in the interaction log (AppLogger2).
 */
public final class ActionLog {

    private ActionLog() {
    }

    public static void record(String actionCommand) {
        AppLogger2.logMessage("Action: " + actionCommand);
    }
}
