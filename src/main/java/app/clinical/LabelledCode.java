package app.clinical;

/** Interface for objects that contain a code and a naming for that code. */
public interface LabelledCode {
    /**
     * Interface fields are implicitly public static final, so one sorter instance is shared by all
     * users.
     */
    SortKeyComparator<LabelledCode> codeValueSorter = new SortKeyComparator<LabelledCode>() {
        @Override
        public String primaryKey(LabelledCode in) {
            return in.getCodeValue();
        }
    };

    /**
     * Extractors for indexing or filtering codes by alternate or short code.
     */
    KeyExtractor<String, LabelledCode> alternateCodeExtractor = new KeyExtractor<String, LabelledCode>() {
        @Override
        public String keyOf(LabelledCode in) {
            return in.getAlternateCode();
        }
    };

    KeyExtractor<String, LabelledCode> shortCodeExtractor = new KeyExtractor<String, LabelledCode>() {
        @Override
        public String keyOf(LabelledCode in) {
            return in.getShortCode();
        }
    };

    /**
     * The short code, which an alert uses as its icon name.
     */
    KeyExtractor<String, LabelledCode> A1_EXTRACTOR = shortCodeExtractor;

    /**
     * The label a list of choices shows for a code (KeyValueItem.fromItems): its name, which the
     * implementations give as the alternate code (a read code's description, a vaccine part's
     * name); their display name is mostly an id.
     */
    KeyExtractor<String, LabelledCode> keyExtractor = alternateCodeExtractor;

    /**
     * Sorts by display name, ignoring case. Lists offered to the user are in this order.
     */
    SortKeyComparator<LabelledCode> BY_LABEL = new SortKeyComparator<LabelledCode>() {
        @Override
        public String primaryKey(LabelledCode in) {
            return in.getDisplayName();
        }
    };

    SortKeyComparator<LabelledCode> DEFAULT_ORDER = BY_LABEL;

    SortKeyComparator<LabelledCode> SORT_EXTRACTOR = BY_LABEL;

    /**
     * Get display string for this code.
     *
     * @return label of this code
     */
    String getDisplayName();

    /**
     * Get the short code.
     *
     * @return short code
     */
    String getShortCode();

    /**
     * Get the code value.
     *
     * @return code value
     */
    String getCodeValue();

    /**
     * Get an alternate code.
     *
     * @return alternate code
     */
    String getAlternateCode();
}
