package app.clinical;

/**
 * A function without arguments which returns a value.
 */
public interface Callable {

    /**
     * Takes no arguments and returns an untyped result.
     */
    Object run();
}
