package app.clinical;

/**
 * A SortKeyComparator that callers set up with a primaryKey only: items are ordered by that key,
 * strings ignoring case.
 *
 * @param <E> the item type
 */
public abstract class Comparator2<E> extends SortKeyComparator<E> {
}
