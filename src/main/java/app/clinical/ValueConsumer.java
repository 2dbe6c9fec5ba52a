package app.clinical;

/**
 * Receives a value, where a Consumer is taken.
 */
public interface ValueConsumer<T> extends Consumer<T> {
}
