package app.clinical;

/**
 * A listener that operates on the result of a UI-safe job (i.e. one that can be executed in the
 * background thread).
 *
 * @param <Result> the data type of the result
 *
 */
public interface TaskListener<Result>
{
    /**
     * Notifies the program that a job has completed with the given result and message.
     *
     */
    void taskCompleted(Result data, String message);

    /**
     * Notifies the program that a job, identified by {@code tag} and with {@code message}, has begun
     * executing in the background thread.
     *
     */
    void taskStarted(String tag, String message);
}
