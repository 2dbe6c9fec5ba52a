package app.clinical;

/**
 * A strategy class for extracting sorting and grouping keys.
 * <p>
 * Given a reference V, returns a key of type K.
 *
 * @param <K> the key type
 * @param <V> the item type
 */
public abstract class KeyExtractor<K, V> {

    /**
     * Creates a new KeyExtractor that applies <code>first</code> and then
     * <code>second</code> to its result.
     *
     * @param first  the first extractor
     * @param second the second extractor
     * @return a new KeyExtractor that chains <code>first</code> and <code>second</code>
     */
    public static <K, I, V> KeyExtractor<K, V> compose(
            final KeyExtractor<I, V> first,
            final KeyExtractor<K, I> second) {
        // Applies first, then second. For example, a score to its scored entity, then that entity
        // to its id.
        return new KeyExtractor<K, V>() {
            @Override
            public K keyOf(V v) {
                I i = first.keyOf(v);
                return second.keyOf(i);
            }
        };
    }

    /**
     * Returns a SortKeyComparator that sorts by the keys produced by this
     * extractor.
     *
     * @return a SortKeyComparator that sorts by the keys produced by this
     * extractor.
     */
    public SortKeyComparator<V> comparator() {
        return new SortKeyComparator<V>() {
            @Override
            public Comparable primaryKey(V source) {
                // K must be Comparable at runtime, otherwise this cast throws ClassCastException
                // when sorting. Null keys are passed through as null.
                return (Comparable) keyOf(source);
            }
        };
    }

    /**
     * Returns the key for the reference value.
     *
     * @param reference the reference.
     * @return the key for the reference value.
     */
    public abstract K keyOf(V reference);

}
