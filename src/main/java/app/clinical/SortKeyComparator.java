package app.clinical;

import java.util.Comparator;

/**
 * A comparator working on up to three sort keys per element, with strings compared ignoring case.
 * <p/>
 * The order can be reversed.
 */
public abstract class SortKeyComparator<E> implements Comparator<E> {
    /**
     * Sort in reverse.
     */
    private boolean reversed = false;


    public SortKeyComparator() {
        this(false);
    }


    /**
     * @param isReversed when true, the sort order will be reversed.
     */
    public SortKeyComparator(boolean isReversed) {
        reversed = isReversed;
    }


    // Strings are compared ignoring case, anything else by its natural order.
    private int compareKeys(Comparable a, Comparable b) {
        // Two Strings compare case-insensitively. Otherwise a.compareTo(b) is used, so a null a
        // throws and mixed key types may throw ClassCastException.
        int rc;

        if (a instanceof String && b instanceof String) {
            rc = ((String) a).compareToIgnoreCase((String) b);
        } else {
            rc = a.compareTo(b);
        }

        return rc;
    }


    @Override
    public final int compare(E a, E b) {
        // The arguments are swapped before any key is read, so all three levels reverse together.
        if (this.reversed) {
            E x = a;
            a = b;
            b = x;
        }


        // Primary keys must not be null.
        Comparable aKey = primaryKey(a);
        Comparable bKey = primaryKey(b);
        int rc = compareKeys(aKey, bKey);
        if (rc != 0) {
            return rc;
        }

        aKey = secondaryKey(a);
        bKey = secondaryKey(b);
        // A null secondary key on either side ends the comparison as equal (rc is 0 here) and
        // skips the tertiary key.
        if (aKey == null || bKey == null) {
            return rc;
        }
        rc = compareKeys(aKey, bKey);
        if (rc != 0) {
            return rc;
        }

        aKey = tertiaryKey(a);
        bKey = tertiaryKey(b);
        // The same applies here: null means equal.
        if (aKey == null || bKey == null) {
            return rc;
        }

        rc = compareKeys(aKey, bKey);
        return rc;
    }


    public abstract Comparable primaryKey(E object);


    /**
     * Only if primary keys are equal does this tiebreaker matter.
     *
     * @param object element
     * @return the secondary-level sortable key for the element, as per the params
     */
    public Comparable secondaryKey(E object) {
        return null;
    }


    /**
     * Only if both primary & secondary keys are equal does this tertiaryKey tiebreaker matter.
     *
     * @param object element
     * @return the tertiary-level sorted key for the element, as per the params
     */
    public Comparable tertiaryKey(E object) {
        return null;
    }
}
