package app.clinical;

/**
 * Joins text parts with nothing between them, through a pooled StringBuilder.
 */
public final class StringConcat {

    private StringConcat() {
    }

    public static String concat(String... parts) {
        return StringBuilders.concat((Object[]) parts);
    }
}
