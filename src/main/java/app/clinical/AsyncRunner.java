/*
 * Contract for a named runner that accepts posted tasks and reports activity.
 */
package app.clinical;

public interface AsyncRunner {

    public boolean isRunning();

    public void post(Runnable task);

    public String getName();
}
