package app.clinical;

/**
 * Work that produces a result in the background, where a Provider is taken.
 */
public interface ResultSupplier<T> extends Provider<T> {
}
