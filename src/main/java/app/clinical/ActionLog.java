package app.clinical;

/**
 * Records the commands the user triggers in the interaction log (InteractionLogger).
 */
public final class ActionLog {

    private ActionLog() {
    }

    public static void record(String actionCommand) {
        InteractionLogger.logMessage("Action: " + actionCommand);
    }
}
