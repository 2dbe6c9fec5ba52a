/*
 * Background task fragment whose doInBackground ignores its parameters and returns the result of
 * the Callable given at construction.
 */
package app.clinical;

public final class CallbackAction extends BackgroundTaskFragment {
    Callable task = null;
    @Override
    public Object doInBackground(Object[] parameters) {
        return task.run();
    }

    public CallbackAction(String taskName, Callable task) {
        super(taskName);
        this.task = task;
    }
}
