/*
 * HashSet subclass that adds static builders from arrays, collections, unions and char arrays. It
 * also parses semicolon-delimited text into string or integer sets and maps list elements to keys
 * through a KeyExtractor. Further helpers cover conditional adds, membership toggles and boxed
 * lookups. toSemicolonString writes elements in the set's iteration order, so its output order
 * need not match the text the parser read.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * HashSet with helper methods for building, parsing and querying sets.
 */
public final class ExtendedHashSet<E> extends HashSet<E> {
    public ExtendedHashSet() {
        super();
    }

    public ExtendedHashSet(int initialCapacity) {
        super(initialCapacity);
    }

    public ExtendedHashSet(E[] elements) {
        this(Arrays.asList(elements));
    }

    public ExtendedHashSet(Collection<? extends E> elements) {
        super(elements);
    }

    /**
     * Adds each collection in argument order; duplicates collapse, and with no arguments the
     * result is empty.
     */
    public static <T> ExtendedHashSet<T> unionOf(Collection<? extends T>... collections) {
        ExtendedHashSet<T> union = new ExtendedHashSet<T>();
        for (int i = 0; i < collections.length; i++) {
            union.addAll(collections[i]);
        }
        return union;
    }

    public static final <E> ExtendedHashSet<E> of(E... elements) {
        return new ExtendedHashSet<E>(elements);
    }

    public static final <E> ExtendedHashSet<E> copyOf(Collection<E> elements) {
        // A null source yields an empty set instead of an exception.
        return elements == null ? new ExtendedHashSet<E>() : new ExtendedHashSet<E>(elements);
    }

    public static final ExtendedHashSet<Character> ofChars(char... characters) {
        // The chars are boxed first because the array constructor needs an object array, not
        // primitives.
        return new ExtendedHashSet<Character>(CollectionUtils.toCharacterArray(characters));
    }

    /**
     * Split a Semicolon-delimited string into an ExtendedHashSet.
     */
    public static ExtendedHashSet<String> parseSemicolonList(final String delimited) {
        ExtendedHashSet<String> result = new ExtendedHashSet<String>();
        ArrayList<String> tokens = StringUtils.split(delimited, ";");

        int numTokens = tokens.size();

        for (int i = 0; i < numTokens; i++) {
            result.add(tokens.get(i));
        }

        return result;
    }

    public static ExtendedHashSet<Integer> parseIntegerList(String input) {
        HashSet<String> values = ExtendedHashSet.parseSemicolonList(input);

        ExtendedHashSet<Integer> integers = new ExtendedHashSet<Integer>();

        for (String value : values) {
            // Integer.valueOf throws NumberFormatException for any token that is not a plain
            // integer, so one bad token fails the whole parse. Distinct strings can also collapse:
            // tokens 07 and 7 both become 7.
            integers.add(Integer.valueOf(value));
        }

        return integers;
    }

    /**
     * Map objects to an ExtendedHashSet.
     */
    public static <V, K> ExtendedHashSet<K> mapToSet(final List<V> domainObjects, KeyExtractor<K, ? super V> extractor) {
        ExtendedHashSet<K> result = new ExtendedHashSet<K>();
        mapInto(domainObjects, extractor, result);
        return result;
    }

    /**
     * Map objects into a provided Set.
     *
     * @param domainObjects source collection
     * @param extractor     value translator
     * @param into          input (and output) set
     */
    public static <V, K> void mapInto(final List<V> domainObjects, KeyExtractor<K, ? super V> extractor, Set<K> into) {
        // Reads the list by index, and elements whose extractor gives equal keys end up as one
        // entry in the target set.
        for (int i = 0; i < domainObjects.size(); i++) {
            V value = domainObjects.get(i);
            into.add(extractor.keyOf(value));
        }
    }

    public void addAllStrings(Collection<String> names) {
        if(CollectionUtils.isNullOrEmpty(names)) { return; }
        for (String name : names) {
            this.addNonBlank(name);
        }
    }

    public boolean addNonBlank(final String s) {
        if (StringUtils.isNullOrEmpty(s)) {
            return false;
        }
        // The cast is unchecked, so the set holds well-typed elements only when its element type
        // is String.
        add((E) s);
        return true;
    }

    public boolean setMembership(E element, boolean shouldBePresent) {
        if (shouldBePresent) {
            add(element);
        } else {
            remove(element);
        }
        // Returns the requested state, not whether the set changed; adding an element that is
        // already present still returns true.
        return shouldBePresent;
    }

    /**
     * Returns whether this set contains any of the values from input.
     */
    public boolean containsAny(Collection<?> input) {
        return CollectionUtils.containsAny(this, input);
    }

    /**
     * Check whether a unboxed integer is present in the set.
     */
    public boolean containsInt(int integer) {
        // The int is autoboxed to Integer, so only Integer elements can match; a Long of the same
        // value does not.
        return contains(integer);
    }

    public boolean containsLong(long longValue) {
        // Only Long elements can match; an Integer holding the same number is not equal to the
        // boxed Long.
        return contains(Long.valueOf(longValue));
    }

    public SmartList<E> toAl(){
        // Presized to the set's size, and the list order follows the set's iteration order.
        SmartList<E> values = new SmartList<E>(this.size());
        values.addAll(this);
        return values;
    }

    public String toSemicolonString() {
        StringBuilder builder = StringBuilders.newBuilder();

        Iterator<E> it = iterator();
        while (it.hasNext()) {
            // String.valueOf writes a null element as the text null.
            String s = String.valueOf(it.next());
            // A separator goes before every element except the first, so the result has no
            // trailing semicolon.
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(s);
        }

        return StringBuilders.toStringAndWipe(builder);
    }
}
