/*
 * Pairs an observation with a coded item and exposes them, together with an optional task status
 * context, through the three section accessors of RecordSectionProvider.
 */
package app.clinical;

public final class Binding<S extends Observation, T extends CodedItem> implements RecordSectionProvider {
    private TaskStatusProvider context;
    private S primary;
    private T secondary;

    public Binding(final S primary, final T secondary) {
        // The context is not a constructor argument, so it stays null, and getRqSection returns
        // null, until setContext is called.
        this.context = null;
        this.primary = null;
        this.secondary = null;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public S getKgSection() {
        return this.primary;
    }

    @Override
    public TaskStatusProvider getRqSection() {
        return this.context;
    }

    public void setContext(final TaskStatusProvider context) {
        this.context = context;
    }

    @Override
    public T getOqSection() {
        return this.secondary;
    }
}
