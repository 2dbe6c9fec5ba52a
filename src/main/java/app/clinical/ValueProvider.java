package app.clinical;

/**
 * Work that produces a value in the background, where a Provider is taken.
 */
public interface ValueProvider<T> extends Provider<T> {
}
