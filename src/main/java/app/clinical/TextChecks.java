package app.clinical;

/**
 * Checks on optional text.
 */
public final class TextChecks {

    private TextChecks() {
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }
}
