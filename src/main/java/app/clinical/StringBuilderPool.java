package app.clinical;

/**
 * Pooled StringBuilders, through StringBuilders: take one with acquire or newBuilder and give it
 * back with releaseToString.
 */
public final class StringBuilderPool {

    private StringBuilderPool() {
    }

    public static StringBuilder acquire() {
        return StringBuilders.newBuilder();
    }

    public static StringBuilder newBuilder() {
        return StringBuilders.newBuilder();
    }

    /** Returns the text and puts the builder back in the pool; it must not be used again. */
    public static String releaseToString(StringBuilder builder) {
        return StringBuilders.toStringAndWipe(builder);
    }
}
