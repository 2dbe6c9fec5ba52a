package app.clinical;

public interface Transform {
    /**
     * Returns the context produced from the given input context.
     */
    EventContext transform(EventContext in);
}
