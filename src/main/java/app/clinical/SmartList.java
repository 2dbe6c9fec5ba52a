package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * An {@link ArrayList} with an unexpectedly large amount of functionality for its type.
 */
public class SmartList<E> extends ArrayList<E> implements CapacityList<E> {
    /** Sorts lists by their size. */
    public static final SortKeyComparator<SmartList> SIZE_OF = new SortKeyComparator<SmartList>() {
        // The sort key is the list's element count, so lists compare by size alone and lists of
        // equal size get equal keys.
        @Override
        public Integer primaryKey(SmartList list) {
            return list.size();
        }
    };

    public SmartList() {
    }

    /**
     * Returns a new {@link SmartList} containing all given items.
     */
    public static <T> SmartList<T> concat(Collection<? extends T>... lists) {
        // Collections are appended in argument order. A null entry is skipped because the addAll
        // override returns false for null.
        SmartList<T> rc = new SmartList<T>();

        for (int i = 0; i < lists.length; i++) {
            rc.addAll(lists[i]);
        }
        return rc;
    }

    /**
     * Matching uses contains, so equals decides. An empty 'items' returns false.
     */
    public boolean containsAny(SmartList items) {
        for (int i = 0; i < items.size(); i++) {
            if (contains(items.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last element or null.
     */
    public E peekLast() {
        // A null result is ambiguous: the list may be empty or its last element may be null.
        return size() == 0 ? null : get(size() - 1);
    }

    /**
     * Returns whether a string in this list matches case-insensitive.
     */
    public boolean containsIgnoreCase(String searchValue) {
        return indexOfIgnoreCase(searchValue) > -1;
    }

    /**
     * Returns the index of the first string which matches case-insensitive.
     */
    public int indexOfIgnoreCase(String searchValue) {
        // Every element is cast to String, so a non-String element throws ClassCastException. A
        // null searchValue matches the first null element.
        int size = size();
        for (int i = 0; i < size; i++) {
            String s = (String) get(i);

            // if they are both null, we're done
            if (s == null && searchValue == null) {
                return i;
            }
            // got the index
            if (s != null && s.equalsIgnoreCase(searchValue)) {
                return i;
            }
        }

        // didn't find it
        return -1;
    }

    /**
     * This gives the same answer as containsIgnoreCase, including the null-matches-null rule.
     */
    public boolean containsIgnoreCaseNull(String s) {
        int size = size();
        for (int i = 0; i < size; i++) {
            String s1 = (String) get(i);

            if (s1 == null && s == null) {
                return true;
            }
            if (s1 != null && s1.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges collection transforming each item into E2 and creating a new list.
     *
     * @see #mapSized(Collection, KeyExtractor)
     */
    public static <E, E2> SmartList<E2> transform(Collection<? extends E> items, KeyExtractor<E2, E> keyExtractor) {
        SmartList<E2> mapped = new SmartList<E2>();
        for (E item : items) {
            mapped.add(keyExtractor.keyOf(item));
        }
        return mapped;
    }

    /**
     * Returns a new list containing the keys of the given map.
     */
    public static <K, V> SmartList<K> keysOf(AbstractMap<K, V> map) {
        // The list is presized to the map size. Key order follows the map's entrySet iteration.
        SmartList<K> rc = new SmartList<K>(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            rc.add(entry.getKey());
        }
        return rc;
    }

    /**
     * Returns a new list containing the values of the given map.
     */
    public static <T, K> SmartList<T> valuesOf(AbstractMap<K, T> map) {
        SmartList<T> rc = new SmartList<T>(map.size());
        for (Map.Entry<K, T> entry : map.entrySet()) {
            rc.add(entry.getValue());
        }
        return rc;
    }

    public boolean containsInt(int value) {
        // The value is boxed so contains compares through Integer.equals. A Long holding the same
        // number does not match.
        Integer wrapper = new Integer(value);
        return contains(wrapper);
    }

    /**
     * Parses the string at the specified index as a float.
     */
    public float parseFloatAt(int index) {
        // The element must be a parseable String. Otherwise the cast or Float.parseFloat throws.
        return Float.parseFloat((String) get(index));
    }

    /**
     * Returns the float value at the specified index.
     * <p>
     * This method should only be used on float lists.
     */
    public float floatAt(int index) {
        // Unboxing a null element throws NullPointerException.
        return (Float) get(index);
    }

    public SmartList<String> toStringList() {
        SmartList<String> rc = new SmartList<String>(size());
        for (int i = 0; i < size(); i++) {
            // String.valueOf turns a null element into the text "null" rather than throwing.
            rc.add(String.valueOf(get(i)));
        }
        return rc;
    }

    public int parseIntAt(int index) {
        return Integer.parseInt((String) get(index));
    }

    public long parseLongAt(int index) {
        return Long.parseLong((String) get(index));
    }

    public void addAllIfAbsent(SmartList<? extends E> items) {
        // sizeOf makes a null 'items' a no-op. Each check sees earlier additions, so duplicates
        // inside 'items' are added once.
        for (int i = 0; i < SmartList.sizeOf(items); i++) {
            addIfAbsent(items.get(i));
        }
    }

    public void addInt(int wrapper) {
        // The double cast stores an Integer whatever E is. intAt and toIntArray read these back.
        add((E) (Object) new Integer(wrapper));
    }

    public void addLong(long wrapper) {
        add((E) (Object) new Long(wrapper));
    }

    public final void addLabel(String labelText) {
        add((E) Localizer.translate(labelText));
    }

    public <K, V> void addPairs(K k, V obj) {
        // This list is treated as a list of Pair, so the element added is a Pair, not 'k' or
        // 'obj'.
        addPair((SmartList) this, k, obj);
    }

    public boolean addLabelWithItems(String labelText, SmartList items) {
        // The label is added only when 'items' has entries, so no heading appears without items.
        // The return value tells whether anything was added.
        if (!isNullOrEmptyList(items)) {
            add((E) Localizer.translateSimple(labelText));
            addAll(items);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exactly one element is always added, even when fallbackValue is also null.
     */
    public void addWithFallback(E value, E fallbackValue) {
        if (value != null) {
            add(value);
        } else {
            add(fallbackValue);
        }
    }

    public void upsertAll(SmartList<? extends E> items) {
        for (int i = 0; i < items.size(); i++) {
            upsert(items.get(i));
        }
    }

    public void upsert(E newValue) {
        // The first element equal to newValue is replaced by newValue itself. This matters when
        // equals matches on identity but the new object carries newer data. With no match,
        // newValue is appended.
        if (!replaceIfPresent(newValue, newValue)) {
            add(newValue);
        }
    }

    /**
     * Removes and returns the first element, or null if the list is empty.
     */
    public E pollHead() {
        if (isEmpty()) {
            return null;
        } else {
            // remove(0) shifts every remaining element down by one.
            return remove(0);
        }
    }

    /**
     * Removes all instances of the given class from this collection.
     */
    public <T> void removeInstances(Class<T> clazz) {
        // Iterating backwards keeps the unvisited indices stable while removing. Null elements are
        // never instances and are kept.
        for (int i = size() - 1; i >= 0; i--) {
            if (clazz.isInstance(get(i))) {
                remove(i);
            }
        }
    }

    /**
     * Removes and returns the last element, or null if the list is empty.
     */
    public E pollLast() {
        if (isEmpty()) {
            return null;
        }
        return remove(size() - 1);
    }

    public SmartList<E> pollLastN(int n) {
        // Elements come out last first. For example, [a,b,c,d] with n=2 returns [d,c] and leaves
        // [a,b]. A negative n gives a negative capacity, which ArrayList rejects.
        int size = Math.min(n, size());
        SmartList<E> rc = new SmartList<E>(size);
        for (int i = 0; i < size; i++) {
            rc.add(pollLast());
        }
        return rc;
    }

    /**
     * Looks for 'oldItem' in the list and if it was found, replaces it with 'newItem' and returns true.
     * <p>
     * Otherwise returns false.
     */
    public boolean replaceIfPresent(E oldItem, E newItem) {
        // Only the first element equal to oldItem is replaced.
        int index = indexOf(oldItem);

        if (index > -1) {
            set(index, newItem);
            return true;
        }
        return false;
    }

    public void reverse() {
        Collections.reverse((List<?>) this);
    }

    /**
     * Same as {@link #set(int, Object)} but pads the list with {@literal null} if the given {@link #size()}
     * is not bigger than the specified <code>index</code>.
     */
    public E setPadded(int index, E value) {
        // Nulls are appended until the index exists. For example, size 2 and index 4 appends three
        // nulls and then sets index 4. The returned previous value is then null.
        while (size() <= index) {
            add(null);
        }
        return set(index, value);
    }

    @Override
    public SmartList<E> copy() {
        // This is a shallow copy: both lists share the same element objects.
        return new SmartList<E>(this);
    }

    /**
     * Sorts the list by an {@link String#CASE_INSENSITIVE_ORDER} comparator if the data is of type
     * {@link String}
     */
    public void sortCaseInsensitive() {
        // Only the first element decides the comparator. A String-first list holding other types
        // throws during sorting. An empty list falls through to natural order harmlessly.
        if (first() instanceof String) {
            sortBy((Comparator<? super E>) String.CASE_INSENSITIVE_ORDER);
        } else {
            sortBy(null);
        }
    }

    /**
     * Sorts the list using the given comparator.
     * <p>
     * If the comparator is {@code null} then the list entries must implement the {@link Comparable} interface.
     */
    public void sortBy(Comparator<? super E> comp) {
        sortAndMaybeReverse(comp, false);
    }

    /**
     * Filters the list for all items being instances of the given class.
     * <p>
     * Basically for those items it does an <code>if( type.isInstance( item ) ) { rc.add( (T)item ); }</code>
     * which turns into a simple cast and add operation for the compiler.
     * <p>
     * Returns a new {@link SmartList} containing the filtered entries.
     */
    @SuppressWarnings("unchecked")
    public <T> SmartList<T> instancesOf(Class<T> type) {
        SmartList<T> rc = new SmartList<T>();
        int size = size();
        for (int i = 0; i < size; i++) {
            E item = get(i);
            if (type.isInstance(item)) {
                rc.add((T) item);
            }
        }
        return rc;
    }

    @AutoreleasePool
    public void sortAndMaybeReverse(Comparator<? super E> comp, boolean reverse) {
        // Collections.sort is stable, and a null comparator means natural ordering. Reversing
        // afterwards also reverses the original order of equal elements.
        Collections.sort(this, comp);
        if (reverse) {
            reverse();
        }
    }

    /**
     * Convenience method to quickly retrieve the first element in a single element list.
     * <p>
     * If no element or more than one element is in the array then a warning message is logged and the first element is returned.
     */
    public final E getSingle() {
        return getSingleOrLog("");
    }

    public void distinct() {
        // LinkedHashSet keeps the first occurrence of each equal element in its original position.
        // Uniqueness depends on equals and hashCode.
        LinkedHashSet<E> distinct = new LinkedHashSet<E>(this);
        clear();
        addAll(distinct);
    }

    public final E getSingleOrLog(String details) {
        // The warning does not stop the call: the first element is still returned, or null when
        // empty.
        if (!SmartList.hasExactlyOne(this)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Expecting one result but got ");
            sb.append(size());
            sb.append(" ");

            sb.append(details);
            Logger.logWarning(sb.toString());
        }
        return first();
    }

    public final E getSingleOrNull() {
        // An empty list returns null without a warning. More than one element still logs through
        // getSingle.
        return isEmpty() ? null : getSingle();
    }

    /**
     * Returns this {@link List} as an int array. It is expected that this list only contains {@link Integer} objects.
     */
    public int[] toIntArray() {
        int size = size();
        int[] rc = new int[size];
        for (int i = 0; i < size; i++) {
            // Each element must be a non-null Integer, or the cast or unboxing throws.
            rc[i] = intAt(i);
        }
        return rc;
    }

    public E first() {
        return size() == 0 ? null : get(0);
    }

    /**
     * Returns this {@link List} as a String array. It is expected that this list only contains {@link String} objects.
     */
    public String[] toStringArray() {
        // A non-String element makes toArray throw ArrayStoreException.
        return toArray(new String[size()]);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Returning false for null lets concat, flattenNested and flattenAll pass null collections
        // through.
        if (c == null) {
            return false;
        }
        return super.addAll(c);
    }

    @Override
    public void addAllFrom(List list) {
        // removeAt clears this list and reserves room for list.size() elements, so the result
        // holds exactly the contents of 'list'.
        removeAt(list.size());
        addAll(list);
    }

    @Override
    public void retainLast() {
        // This keeps only the last element, so [a,b,c] becomes [c]. When the last element is null
        // or the list is empty, nothing changes.
        E last = peekLast();
        if (last != null) {
            removeAt(1);
            add(last);
        }
    }

    @Override
    public void removeAt(int capacity) {
        // This empties the whole list and reserves room for 'capacity' elements. No single index
        // is removed.
        clear();
        ensureCapacity(capacity);
    }

    public E getNext(E element) {
        // The search uses the first occurrence. The result is null when the element is absent or
        // is the last element.
        int pos = indexOf(element);
        if (pos == -1) {
            // not a valid entry
            return null;
        }
        pos++;
        return getOrNull(pos);
    }

    public <C extends E> void addAllArray(C... elements) {
        addAll(new SmartList<C>(elements));
    }

    public E minBy(Comparator<? super E> comp) {
        // An empty list returns null. Ties keep the earliest element, and the comparator may
        // receive a null first element.
        E rc = first();
        for (int i = 1; i < size(); i++) {
            E o = get(i);
            if (comp.compare(o, rc) < 0) {
                rc = o;
            }
        }
        return rc;
    }

    public boolean addNonNull(E element) {
        if (element == null) {
            return false;
        }
        return add(element);
    }

    public SmartList<E> head(int n) {
        SmartList<E> rc = new SmartList<E>();
        // n is clipped to the size. A negative n yields an empty list.
        if (n > size()) {
            n = size();
        }
        for (int i = 0; i < n; i++) {
            rc.add(get(i));
        }
        return rc;
    }

    public void addIf(E item, boolean condition) {
        if (condition) {
            add(item);
        }
    }

    /**
     * Returns the short value at index.
     * <p>
     * This method should only be used with short valued lists.
     */
    public short shortAt(int index) {
        return (Short) get(index);
    }

    public void addIfAbsent(E item) {
        if (!contains(item)) {
            add(item);
        }
    }

    public void addIfAbsentNonNull(E item) {
        if (item == null) {
            return;
        }
        addIfAbsent(item);
    }

    public void setIncluded(E item, boolean included) {
        if (included) {
            addIfAbsent(item);
        } else {
            remove(item);
        }
    }

    public void trimAll() {
        for (int i = 0; i < size(); i++) {
            set(i, (E) stringAt(i).trim());
        }
    }

    public String stringAt(int index) {
        return (String) get(index);
    }

    public String stringAtOrEmpty(int index) {
        // Only the upper bound is checked, so a negative index still reaches get and throws.
        if (index < size()) {
            return (String) get(index);
        } else {
            return "";
        }
    }

    public long longAt(int index) {
        return (Long) get(index);
    }

    /**
     * Returns the int value at index.
     * <p>
     * This method should only be used with integer valued lists.
     */
    public int intAt(int index) {
        return (Integer) get(index);
    }

    /**
     * Returns a new {@link SmartList} containing all items being instances of the given class.
     */
    @SuppressWarnings("unchecked")
    public <T> SmartList<T> filterByType(Class<T> type) {
        SmartList<T> rc = new SmartList<T>();
        for (int i = 0; i < size(); i++) {
            E item = get(i);
            if (type.isInstance(item)) {
                rc.add((T) item);
            }
        }
        return rc;
    }

    public E maxBy(Comparator<? super E> comp) {
        E rc = first();
        for (int i = 1; i < size(); i++) {
            E o = get(i);
            if (comp.compare(o, rc) > 0) {
                rc = o;
            }
        }
        return rc;
    }

    /**
     * Adds all items of 'other' that are not yet in this list; does nothing if 'other' is null or empty.
     */
    public void addAllNonEmpty(SmartList<? extends E> other) {
        // Duplicates already here or inside 'other' are not added twice.
        if (isNullOrEmptyList(other)) {
            return;
        }
        int size = other.size();
        for (int i = 0; i < size; i++) {
            addIfAbsent(other.get(i));
        }
    }

    public SmartList<E> tail(int n) {
        SmartList<E> rc = new SmartList<E>();
        // This takes the last n elements. For example, size 5 and n=2 copies indices 3 and 4. A
        // larger n copies everything, and a negative n copies nothing.
        int start = n > size() ? size() : n;
        for (int i = size() - start; i < size(); i++) {
            rc.add(get(i));
        }
        return rc;
    }

    public void addNonBlank(String s) {
        addIfNotBlank(this, s);
    }

    public E getOrNull(int index) {
        // Both bounds are checked, so any out-of-range index returns null instead of throwing.
        if (index < size() && index >= 0) {
            return get(index);
        }
        return null;
    }

    public SmartList<E> subListCopy(int start, int end) {
        // The copy is independent of this list. subList throws when start or end is out of range.
        return new SmartList<E>(subList(start, end));
    }

    /**
     * Creates a list containing the given items.
     */
    public SmartList(E... items) {
        this(items.length);
        for (E item : items) {
            add(item);
        }
    }

    /**
     * Returns a new List without 'toRemove' items and not altering the given 'list'.
     */
    public static <T> SmartList<T> minus(Collection<T> list, final Collection<T> toRemove) {
        SmartList<T> copy = new SmartList<T>(list);
        // Removal runs backwards so indices stay valid. Every occurrence found in toRemove is
        // dropped, and the input collections are left unchanged.
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (toRemove.contains(copy.get(i))) {
                copy.remove(i);
            }
        }
        return copy;
    }

    public SmartList(int size) {
        super(size);
    }

    public SmartList(Collection<? extends E> other) {
        super(other);
    }

    public SmartList(int[] ints) {
        super(ints.length);
        for (int i = 0; i < ints.length; i++) {
            // Each int is boxed so intAt can unbox it later.
            add((E) (Object) new Integer(ints[i]));
        }
    }

    public SmartList(E value) {
        this();
        add(value);
    }

    /**
     * Collects all given elements into a List.
     */
    public static <E> SmartList<E> of(E... items) {
        return new SmartList<E>(items);
    }

    public static <F> SmartList<F> ofAll(F... items) {
        SmartList<F> rc = new SmartList<F>();
        rc.addAllArray(items);
        return rc;
    }

    public static SmartList<String> ofNonBlank(String... items) {
        SmartList<String> rc = new SmartList<String>();

        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if (!StringUtils.isBlank(item)) {
                rc.add(item);
            }
        }
        return rc;
    }

    /**
     * Adds the specified unique ID to this collection if it is not blank.
     * Returns true if the item is added and false otherwise.
     */
    public static boolean addIfNotBlank(SmartList list, String uid) {
        if (StringUtils.isNullOrBlank(uid)) {
            return false;
        } else {
            return list.add(uid);
        }
    }

    public static <T> SmartList<T> ofNullable(T element) {
        SmartList<T> rc = new SmartList<T>();
        if (element != null) {
            rc.add(element);
        }
        return rc;
    }

    public static SmartList<Integer> ofInts(int... items) {
        return new SmartList<Integer>(items);
    }

    public static SmartList<Short> ofShorts(short... items) {
        SmartList<Short> rc = new SmartList<Short>(items.length);
        for (int i = 0; i < items.length; i++) {
            rc.add(items[i]);
        }
        return rc;
    }

    /**
     * Returns a List of Integer objects starting from <code>start</code> with a length of <code>size</code>.
     */
    public static SmartList<Integer> range(int start, int size) {
        // This builds consecutive values, for example range(3, 4) gives [3,4,5,6]. A negative size
        // makes ArrayList throw.
        SmartList<Integer> rc = new SmartList<Integer>(size);
        for (int i = 0; i < size; i++) {
            rc.addInt(start + i);
        }
        return rc;
    }

    public static <K, V> void addPair(SmartList<Pair<K, V>> pairs, K first, V second) {
        pairs.add(new Pair<K, V>(first, second));
    }

    /**
     * Returns the size of a collection or 0 if its null.
     */
    public static int sizeOf(Collection collection) {
        // Returning 0 for null lets loops written as "i < sizeOf(x)" accept a null collection.
        return sizeOrZero(collection);
    }

    public static void dumpVector(SmartList vec) {
        Logger.log("Vector dump:");
        if (vec != null) {
            int size = vec.size();
            for (int i = 0; i < size; i++) {
                Object o = vec.get(i);
                if (o != null) {
                    Logger.logInfo(o.toString());
                } else {
                    Logger.logInfo("Null object at index " + i);
                }
            }
        } else {
            Logger.log("Null vector");
        }
    }

    public static <T> SmartList<T> fromArray(T[] ts) {
        SmartList<T> rc = new SmartList<T>(ts.length);
        for (int i = 0; i < ts.length; i++) {
            rc.add(ts[i]);
        }
        return rc;
    }

    public static <E> SmartList<E> singleton(E value) {
        SmartList<E> rc = new SmartList<E>();
        rc.add(value);
        return rc;
    }

    /**
     * Takes a 2D array and transposes it creating a new array.
     */
    public static <E> SmartList<SmartList<E>> transpose(SmartList<SmartList<E>> source) {
        // The widest row sets the output row count. For example, [[a,b],[c]] becomes
        // [[a,c],[b,null]], with short rows padded with null.
        int size = 0;
        // find the biggest size
        for (int i = 0; i < source.size(); i++) {
            size = Math.max(size, sizeOf(source.get(i)));
        }

        SmartList<SmartList<E>> rc = new SmartList<SmartList<E>>();
        // create all lists first
        for (int i = 0; i < size; i++) {
            rc.add(new SmartList<E>());
        }

        for (int i = 0; i < source.size(); i++) {
            SmartList<E> list = source.get(i);
            for (int j = 0; j < size; j++) {
                E value = null;
                if (list.size() > j) {
                    value = list.get(j);
                }
                rc.get(j).add(value);
            }
        }
        return rc;
    }

    /**
     * Joins all items with a given delimiter.
     */
    public static String join(Collection<? extends Object> items, String delimiter) {
        return joinWith(items, delimiter, "", true);
    }

    public static String joinWith(Collection<? extends Object> items,
        String delimiter, String wrapper, boolean includeBlanks) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        // item.toString is called on every item, so a null item throws NullPointerException.
        for (Object item : items) {
            // create a string copy to compare with blanks
            String sItem = item.toString();

            // skip blanks unless requested
            if (includeBlanks || !StringUtils.isBlank(sItem)) {
                // The delimiter goes only between emitted items, so skipped blanks leave no
                // doubled delimiters. For example, joinWith([a,b], ",", "'", true) gives 'a','b'.
                if (!first) {
                    sb.append(delimiter);
                }
                sb.append(wrapper);
                sb.append(item);
                sb.append(wrapper);

                first = false;
            }
        }

        return sb.toString();
    }

    /**
     * Adds the 'SQL IN clause' of this collection to buf.
     */
    public static void appendInClause(StringBuilder buf, SmartList<String> values, String fieldName) {
        appendInClauseNegatable(buf, values, fieldName, false);
    }

    /**
     * Adds the 'SQL IN clause' of this collection to buf.
     */
    public static void appendInClauseNegatable(StringBuilder buf, SmartList<String> values,
        String fieldName, boolean negate) {
        // For example, field Uid with values [a,b] and negate set gives: Uid NOT IN ('a', 'b'). A
        // single value becomes Uid <> 'a' instead.
        buf.append(fieldName);
        if (values.size() == 1) {
            // do a simple equals
            String escape = StringUtils.escapeQuotes(values.get(0), true);

            // lesser known SQL operator...
            if (negate) {
                buf.append(" <> '");
            } else {
                buf.append(" = '");
            }
            buf.append(escape);
            buf.append("'");
        } else {
            // do a proper IN SQL
            if (negate) {
                buf.append(" NOT");
            }

            buf.append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                // escape the preferredName to allow for a valid SQL statement
                String preferredName = StringUtils.escapeQuotes(values.get(i), true);

                if (i > 0) {
                    buf.append(", ");
                }
                buf.append("'");
                buf.append(preferredName);
                buf.append("'");
            }
            buf.append(")");
        }
    }

    /**
     * Returns a new collection after filtering the items in the given collection.
     */
    public static <E, E2> SmartList<E> filterEquals(Collection<E> items, E2 value, KeyExtractor<E2, ? super E> keyExtractor) {
        SmartList<E> rc = new SmartList<E>();
        for (E item : items) {
            if (ObjectUtils.areEqual(keyExtractor.keyOf(item), value)) {
                rc.add(item);
            }
        }
        return rc;
    }

    /**
     * Filters all items from 'items' which do not have the same key as an item in 'keys'.
     */
    public static <E, E2> SmartList<E> retainByKey(Collection<E> items, Collection<E2> keys, KeyExtractor<E2, ? super E> keyExtractor) {
        SmartList<E> rc = new SmartList<E>();
        for (E item : items) {
            E2 key = keyExtractor.keyOf(item);
            if (keys.contains(key)) {
                rc.add(item);
            }
        }
        return rc;
    }

    public static <T> SmartList<SmartList<T>> batches(final SmartList<T> items, int batchSize) {
        // A size of 0 would never advance the loop, so it is replaced by 1.
        if (batchSize == 0) {
            Logger.logWarning("Trying to get batches with a batch size of 0, going to use a batch size of 1 instead");
            batchSize = 1;
        }

        SmartList<SmartList<T>> rc = new SmartList<SmartList<T>>();
        final int itemsSize = items.size();
        // The last batch holds the remainder. For example, 5 items in batches of 2 give sizes 2, 2
        // and 1.
        for (int i = 0; i < itemsSize; i += batchSize) {
            final int length = Math.min(batchSize, (itemsSize - i));
            SmartList<T> batch = new SmartList<T>(length);
            for (int j = 0; j < length; j++) {
                batch.add(items.get(i + j));
            }
            rc.add(batch);
        }
        return rc;
    }

    /**
     * Merges collection transforming each item into E2 and creating a new list.
     * <p>
     * Creates the new list with a preset size that is exactly as big as 'items'.
     *
     * @see #transform(Collection, KeyExtractor)
     */
    public static <E, E2> SmartList<E2> mapSized(Collection<? extends E> items,
        KeyExtractor<E2, E> keyExtractor) {
        int size = items.size();
        SmartList<E2> mapped = new SmartList<E2>(size);
        for (E item : items) {
            mapped.add(keyExtractor.keyOf(item));
        }
        return mapped;
    }

    /**
     * Returns a list that is a flattening of 'nested' list.
     * <p>
     * If nested is null the result is empty; null lists inside it are skipped.
     */
    public static <T> SmartList<T> flattenNested(final SmartList<SmartList<T>> nested) {
        final SmartList<T> rc = new SmartList<T>();
        if (nested == null) {
            return rc;
        }
        for (int i = 0; i < nested.size(); i++) {
            // Null inner lists are skipped by the addAll override.
            rc.addAll(nested.get(i));
        }
        return rc;
    }

    public static <E> SmartList<E> filterAssignable(final SmartList<? super E> smartList, final Class<E> clazz) {
        SmartList<E> rc = new SmartList<E>();
        for (int i = 0; i < sizeOf(smartList); i++) {
            Object value = smartList.get(i);
            // getClass is called on each element, so every element must be non-null.
            if (clazz.isAssignableFrom(value.getClass())) {
                rc.add((E) value);
            }
        }
        return rc;
    }

    public static int sizeOrZero(final Collection collection) {
        return collection == null ? 0 : collection.size();
    }

    public static <E> SmartList<E> intersect(SmartList<E> vec1, Collection<E> other) {
        SmartList<E> rc = new SmartList<E>();
        if (vec1 != null && other != null) {
            for (int i = 0; i < vec1.size(); i++) {
                E e = vec1.get(i);
                if (other.contains(e)) {
                    // The result keeps vec1's order with each match once. A null argument gives an
                    // empty list.
                    rc.addIfAbsent(e);
                }
            }
        }
        return rc;
    }

    public static boolean isNullOrEmptyList(SmartList items) {
        return CollectionUtils.isNullOrEmpty(items);
    }

    public static boolean isNullOrEmpty(Collection<?> items) {
        return CollectionUtils.isNullOrEmpty(items);
    }

    public static boolean isEmpty(Collection<?> items) {
        return CollectionUtils.isNullOrEmpty(items);
    }

    public static <T> SmartList<T> flattenAll(Collection<? extends Collection<? extends T>> lists) {
        SmartList<T> rc = new SmartList<T>();
        for (Collection<? extends T> list : lists) {
            rc.addAll(list);
        }
        return rc;
    }

    public static boolean hasExactlyOne(SmartList list) {
        return list != null && list.size() == 1;
    }

    public static <S, F extends S> SmartList<F> castUnchecked(SmartList<? extends S> items) {
        // Nothing is checked here. A wrong element type surfaces later as a ClassCastException
        // where an element is used.
        return (SmartList<F>) items;
    }
}
