package app.clinical;

import java.util.Collection;

/**
 * Checks on lists of stored items.
 */
public final class DatabaseItem2 {

    private DatabaseItem2() {
    }

    public static boolean isNullOrEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }
}
