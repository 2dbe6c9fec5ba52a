package app.clinical;

/**
 * A version of List that grows the underlying data structures
 */
public interface CapacityList<E> extends java.util.List<E> {
    /**
     * Returns a CapacityList, not a plain List, so the copy keeps the extra methods.
     */
    public CapacityList<E> copy();
    public void retainLast();
    public void trimToSize();
    public void ensureCapacity(int minCapacity);
    public void addAllFrom(java.util.List items);
    public void removeAt(int index);
}
