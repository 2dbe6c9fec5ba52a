package app.clinical;

/**
 * Utility for sending code to the main thread from code that is being run on a worker thread.
 */
public class MainThreadRunner {
    /**
     * Null until setInstance is called; the static helpers throw before that.
     */
    private static MainThreadRunner instance;
    /**
     * Sets the instance to be called.
     */
    public static void setInstance(MainThreadRunner instance) {
        MainThreadRunner.instance = instance;
    }

    /**
     * Calls the callable through the current instance.
     *
     * @param callable Callable to wrap.
     * @return return value of the supplied callable
     */
    public static <E, T extends Exception> E callSync(ThrowingSupplier<E, T> callable) throws T {
        return instance.invokeCallable(callable);
    }

    /**
     * Runs the runnable through the current instance.
     *
     * @param runnable Runnable
     */
    public static void runOnMainThread(Runnable runnable) {
        instance.invokeRunnable(runnable);
    }

    /**
     * Implements actual invocation logic.
     */
    protected <E, T extends Exception> E invokeCallable(ThrowingSupplier<E, T> supplier) throws T {
        // The base class runs the code on the calling thread; a subclass overrides both methods to
        // move work to the main thread.
        return supplier.compute();
    }

    /**
     * Implements runnable invocation logic.
     */
    protected void invokeRunnable(Runnable runnable) {
        runnable.run();
    }
}
