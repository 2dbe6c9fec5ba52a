package px.mw.android;

/**
 * Holds a class that the login callbacks hand out as their key class. Null until a variant sets it.
 */
public final class ClassHolder {
    public static Class placeholderClass = null;

    private ClassHolder() {
    }
}
