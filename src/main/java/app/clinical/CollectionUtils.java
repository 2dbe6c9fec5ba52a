/*
 * Static helpers that complement the JDK collection classes: array conversion and concatenation,
 * null-or-empty checks, type filtering and subtraction into SmartList, sorting, and logging of
 * collections and maps through Logger. The methods share no state and can be called in any order.
 * The null-or-empty checks, toObjectArray, trimListToSize and logCollectionWithName accept null
 * input.
 */
package app.clinical;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * utility collection methods, to complement JDK Collections
 */
public class CollectionUtils {

  /**
   * Boxes each char in order; a null array throws NullPointerException when its length is read.
   */
  public static Character[] toCharacterArray(char[] chars) {
    Character[] characters = new Character[chars.length];
    for (int i = 0; i < chars.length; i++) {
      characters[i] = chars[i];
    }
    return characters;
  }

  /**
   * Copies A into a new array of the combined length, then appends B after it, so the result keeps
   * A's runtime component type. Example: lengths 2 and 3 give a five-element array with B at
   * indexes 2 to 4. Neither input is modified.
   */
  public static <T> T[ ] concat(T[ ] A, T[ ] B) {
    int aLen = A.length;
    int bLen = B.length;
    @SuppressWarnings("unchecked")
    T[ ] C = Arrays.copyOf(A, aLen + bLen);
    System.arraycopy(B, 0, C, aLen, bLen);
    return C;
  }

  /** @return true if c1 and c2 have at least one element in common */
  public static boolean containsAny(Collection<?> c1, Collection<?> c2) {
    return !Collections.disjoint(c1, c2);
  }

  public static void logCollection(Collection<? extends Object> collection) {
    logCollectionWithName(collection, null);
  }

  public static void logCollectionWithName(Collection<? extends Object> collection, String name) {
    // A null name gives messages such as "Collection is null"; a name adds a single space after
    // it.
    String prefix = (name == null) ? "" : name + " ";
    if (collection == null) {
      Logger.log("Collection " + prefix + "is null");
    } else {
      Logger.log("Collection " + prefix + "has " + collection.size() + " objects");
      Iterator<? extends Object> iterator = collection.iterator();
      // Each element is logged on its own line through string concatenation, so a null element
      // appears as "null".
      for (; iterator.hasNext();) {
        Object object = iterator.next();
        Logger.log("" + object);
      }
    }
  }

  /**
   * Logs at info level, one key=value line per entry, in the map's iteration order.
   */
  public static <T, K> void logMap(HashMap<T, K> map) {
    for (Map.Entry<T, K> entry : map.entrySet()) {
      T key = entry.getKey();
      K value = entry.getValue();
      Logger.logInfo(key + "=" + value);
    }
  }

  public static <K, V> LinkedHashMap<K, V> singletonLinkedMap(K key, V value) {
    LinkedHashMap<K, V> map = new LinkedHashMap<>(1);
    map.put(key, value);
    return map;
  }

  /**
   * Keeps the elements whose runtime class is clazz or a subtype, in list order; null elements are
   * dropped because isInstance returns false for null.
   */
  public static <T> SmartList<T> filterInstances(List list, Class<T> clazz) {
    SmartList<T> out = new SmartList<>();
    for (int i = 0, size = list.size(); i < size; i++) {
      Object value = list.get(i);
      if (clazz.isInstance(value)) {
        out.add((T) value);
      }
    }
    return out;
  }

  @SuppressWarnings("unchecked")
  public static <T, K> SmartList<T> castList(SmartList<K> list) {
    // Only reinterprets the generic type and checks no elements, so a wrong T shows up later as a
    // ClassCastException when elements are read.
    return (SmartList) list;
  }

  /**
   * Keeps c1's order and duplicates. Each element costs one contains call on c2, so a List as c2
   * makes this quadratic.
   */
  public static <T> SmartList<T> subtract(Collection<T> c1, Collection<T > c2) {
    SmartList<T > out = new SmartList<>();
    for (T item : c1) {
      if (!c2.contains(item)) {
        out.add(item);
      }
    }
    return out;
  }

  /**
   * A size other than one only logs a warning. With more elements the iterator's first element is
   * returned, and with none, next throws NoSuchElementException.
   */
  public static <T> T getOnlyElement(Collection<T> collection) {
    if (collection.size() != 1) {
      Logger.logWarning("Trying to get only element for collection with " + collection.size() + " elements");
    }
    return collection.iterator().next();
  }

  public static boolean isNullOrEmpty(Collection c) {
    return c == null || c.isEmpty();
  }

  public static boolean isNullOrEmptyHashMap(HashMap map) {
    return map == null || map.isEmpty();
  }

  public static boolean isNullOrEmptyMap(Map map) {
    return map == null || map.isEmpty();
  }

  public static boolean isNullOrEmptyBytes(byte[] bytes) {
    return bytes == null || bytes.length == 0;
  }

  public static boolean isNullOrEmptyChars(char[] chars) {
    return chars == null || chars.length == 0;
  }

  public static void sortComparables(SmartList<? extends Comparable> list) {
    if (isNullOrEmpty(list)) {
      return; // nothing to sort
    }
    // The first element decides the ordering: if it is a String the whole list is sorted
    // case-insensitively, otherwise by natural order, which requires all elements to be comparable
    // with each other.
    Comparable first = (Comparable) list.first();
    if (first instanceof String) {
      Collections.sort((List) list, String.CASE_INSENSITIVE_ORDER);
    } else {
      Collections.sort(list);
    }
  }

  public static Object[] toObjectArray(Collection<?> collection) {
    if (collection == null) {
      // Null yields a new empty array rather than null, so callers can iterate the result
      // directly.
      return new Object[0]; // empty array
    } else {
      return collection.toArray();
    }
  }

  public static void trimListToSize(List list) {
    // Only a CapacityList can be trimmed; any other non-null list just logs a warning, and null is
    // ignored.
    if (list instanceof CapacityList) {
      ((CapacityList) list).trimToSize();
    } else if (list != null) {
      Logger.logWarning("Cannot trim list to size: " + list.getClass());
    }
  }

}
