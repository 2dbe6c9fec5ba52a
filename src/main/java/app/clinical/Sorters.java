package app.clinical;

import java.util.Comparator;

/**
 * Shared sort orders.
 */
public final class Sorters {

    /** Organisations by name, ignoring case. */
    public static final Comparator<Organisation> byName = Organisation.NAME_EXTRACTOR;

    private Sorters() {
    }
}
