/*
 * Lets one thread block until another thread hands it a value. A producer calls complete, which
 * stores the value and wakes any waiter on the shared lock. The consumer calls await off the UI
 * thread, and may call getValue only after await has returned true. All three methods synchronize
 * on the same lock object, so completed, valueReady and value are read and written only under it.
 */
package app.clinical;

public final class AsyncSignal<T> {
    private Object lock;
    private boolean completed;
    private boolean awaited;
    private boolean valueReady;
    private T value;

    public AsyncSignal() {
        this.lock = new Object();
        this.completed = false;
        this.awaited = false;
        this.valueReady = false;
        this.value = null;
    }

    /**
     * Returns true once complete has run, or false on timeout or interruption. It waits in
     * one-second slices and counts 1000 ms per slice, so await(2500) allows three slices before
     * giving up. A zero or negative timeout returns false at once unless the value is already
     * there.
     */
    public boolean await(long milliseconds) {
        if (ThreadUtils.isUiThread()) {
            throw new IllegalStateException("Cannot use PxAsyncSignal from the UI thread; we shouldn't be blocking the UI thread in Android or iOS.");
        }
        else {
            Object lock = this.lock;
            synchronized (lock) {
                if (this.awaited) {
                    Logger.logWarning("Calling PxAsyncSignal.await(long) multiple times; this suggests you're doing your synchronization wrong. If you had an interrupted exception, you should not be trying to do anything more.");
                }
                this.awaited = true;
                long waited = 0;
                while (!this.completed) {
                    if (waited >= milliseconds) {
                        return false;
                    }
                    try {
                        this.lock.wait(1000);
                        waited += 1000;
                    }
                    catch (InterruptedException ie) {
                        Logger.logError(ie);
                        return false;
                    }
                }
                // Only a successful await sets this flag, and getValue throws until it is set.
                this.valueReady = true;
                return true;
            }
        }
    }

    public void complete(T value) {
        synchronized (this.lock) {
            if (this.completed) {
                // A second completion only logs; the new value still replaces the old one below.
                Logger.logWarning("Double completion of PxAsyncSignal - existing value " + this.value + ", new value " + value);
            }
            this.value = value;
            this.completed = true;
            // Wakes any thread parked in await, so it re-checks completed instead of sleeping out
            // the rest of its one-second slice.
            this.lock.notifyAll();
        }
    }

    public T getValue() {
        synchronized (this.lock) {
            if (!this.valueReady) {
                throw new IllegalStateException("Calling PxAsyncSignal.getValue() without calling PxAsyncSignal.await(long) (or with PxAsyncSignal.await(long) returning false. This will return the wrong value - you don't know if the asynchronous task has completed.");
            }
            else {
                return this.value;
            }
        }
    }
}
