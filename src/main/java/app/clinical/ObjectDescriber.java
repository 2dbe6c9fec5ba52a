package app.clinical;

/**
 * Describes an object for log messages.
 */
public final class ObjectDescriber {

    private ObjectDescriber() {
    }

    /** "ClassName [toString]", or "null". */
    public static String describe(Object object) {
        return object == null ? "null" : object.getClass().getName() + " [" + object + "]";
    }
}
