package app.clinical;

/**
 * Handle incoming errors
 */
public interface ErrorCallback
{
/**
 * Receives the throwable behind the failure.
 */
public void onError(Throwable t);
}
