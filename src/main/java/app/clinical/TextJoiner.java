package app.clinical;

/**
 * Joins values as text with nothing between them; a null value is written as "null".
 */
public final class TextJoiner {

    private TextJoiner() {
    }

    public static String concat(Object[] parts) {
        return StringBuilders.concat(parts);
    }
}
