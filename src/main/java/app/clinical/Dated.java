package app.clinical;

import java.util.Comparator;

public interface Dated {
    /**
     * Extracts the seen flag, so items can be filtered or grouped by isSeen.
     */
    public static final KeyExtractor<Boolean, Dated> SEEN_FILTER = new KeyExtractor<Boolean, Dated>() {
        /**
         * Returns the seen flag of the item.
         *
         * @param date the item to test.
         * @return true if the {@code date} has been seen.
         */
        @Override
        public Boolean keyOf(Dated date) {
            return date.isSeen();
        }
    };
    /**
     * Orders items by getDate, using DateTime's own comparison.
     */
    public static final Comparator<Dated> DATE_ORDER = new SortKeyComparator<Dated>() {
        @Override
        public Comparable primaryKey(Dated date) {
            return date.getDate();
        }
    };

    /**
     * Gets the date associated with this object 
     * @return the date associated with this object
     */
    DateTime getDate();

    void reset();

    /**
     * Get the item's display name
     * @return the item's display name
     */
    String getDisplayName();

    void finish();

    /**
     * Get the item's summary
     * @return the item's summary
     */
    String getSummary();

    /**
     * Get the item description
     * @return the item description
     */
    String getLinkText();

    boolean isSeen();
}
