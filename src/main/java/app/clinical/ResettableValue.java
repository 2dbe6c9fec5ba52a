/*
 * Holds a value that set can change and that can later be restored to the constructor's value.
 * Each instance adds itself to a static list under a lock, and resetAll walks that list under the
 * same lock to restore every instance at once; nothing in the class removes an instance from the
 * list.
 */
package app.clinical;

public final class ResettableValue<T> {

    private static final SmartList<ResettableValue<?>> instances = new SmartList<ResettableValue<?>>();
    private static final Object lock = new Object();

    private T initialValue = null;
    private T currentValue = null;

    public ResettableValue(T initialValue) {
        this.initialValue = initialValue;

        currentValue = initialValue;

        synchronized(lock) {
            instances.add(this);
        }
    }

    private void resetValue() {
        currentValue = initialValue;
    }

    public static void resetAll() {
        synchronized(lock) {
            for (int i = 0; i < instances.size(); i++) {
                instances.get(i).resetValue();
            }
        }
    }

    public T get() {
        return currentValue;
    }

    public void set(T newValue) {
        currentValue = newValue;
    }
}
