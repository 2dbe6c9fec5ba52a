package app.clinical;

/**
 * Run once when an action has finished; it carries no result.
 */
public interface CompletionCallback {

    /**
     * This method will be called when the action has been completed.
     */
    void onCompleted();
}
