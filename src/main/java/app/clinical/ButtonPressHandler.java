package app.clinical;

/**
 * Handles a button press event.
 */
public interface ButtonPressHandler {
    /**
     * Called when a button press occurs.
     * @param actionCommand the action command name
     * @return true if the event was handled
     */
    boolean onButtonPressed(String actionCommand);
}
