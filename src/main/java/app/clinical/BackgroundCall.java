package app.clinical;

/**
 * Work run off the UI thread by BackgroundTaskFragment; its result goes to the activity's
 * taskCompleted.
 */
public interface BackgroundCall extends Callable {
}
