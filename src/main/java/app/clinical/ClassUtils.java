package app.clinical;

/**
 * Class names for log messages.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /** The full class name of the object, or "null". */
    public static String getName(Object object) {
        return object == null ? "null" : object.getClass().getName();
    }
}
