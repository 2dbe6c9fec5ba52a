package app.clinical;

/**
 * Simple key/value pair that can be used as a LabelledCode.
 */
public class KeyValueItem<K, V>  extends Pair<K,V> implements LabelledCode {
  /**
   * When null, getSortOrder gives 0 and getShortCode gives null.
   */
  private String sortOrder = null;

  /**
   * Sorts by value, so the values must be Comparable.
   */
  public static final SortKeyComparator<KeyValueItem> comparator = new SortKeyComparator<KeyValueItem>() {
    @Override
    public Comparable primaryKey(KeyValueItem clinicalEntity) {
      return (Comparable) clinicalEntity.getSecond();
    }
  };

  /**
   * Sorts by the value shown for each item.
   */
  public static final SortKeyComparator<KeyValueItem> BY_DISPLAY = comparator;

  public KeyValueItem(K key, V value) {
    super(key, value);
  }

  /**
   * Returns the first match in list order. With the null-safe comparison, a null key matches an
   * item whose key is null.
   */
  public static <K,V> KeyValueItem<K,V> findByKey(Object key, SmartList<KeyValueItem<K,V>> items) {
    for (int i = 0; i < items.size(); ++i) {
      KeyValueItem<K,V> item = items.get(i);
      if (StringUtils.equalsNullSafe(item.getKey(), key)) {
        return item;
      }
    }

    return null;
  }

  /**
   * Checks if the given key is in the collection.
   *
   * @param items the items to search
   * @param key   the key to look for
   * @return true if the key is found in the items, false otherwise.
   */
  public static <K,V> boolean containsKey(SmartList<KeyValueItem<K,V>> items, K key) {
    // A null key yields false, even if an item with a null key exists.
    if (SmartList.isNullOrEmpty(items) || key == null) {
      return false;
    }

    return findValue(key, items) != null;
  }

  /**
   * Adds an item to the destination for each value, keyed by the value with the extracted string as the item value.
   *
   * @param destination the list to add the new items to.
   * @param values      the values to create items for.
   * @param extractor   produces the item value for each value.
   */
  public static <T> void fillFromItems(SmartList<KeyValueItem<T,String>> destination,
                                       SmartList<? extends T> values,
                                       KeyExtractor<String, ? super T> extractor) {
    // sizeOrZero makes null values add nothing.
    int numItems = SmartList.sizeOrZero(values);
    for (int i = 0; i < numItems; ++i) {
      T item = values.get(i);
      String key =  extractor.keyOf(item);
      // The original object becomes the key and the extracted string becomes the value.
      destination.add(new KeyValueItem<T, String>(item, key));
    }
  }

  /**
   * Converts a list of objects that support LabelledCode into KVI items, where the key is the original value and the
   * value comes from the LabelledCode extractor.
   *
   * @param codes a list of LabelledCode.
   * @return a list of flattened KeyValueItems.
   */
  public static <T extends LabelledCode> SmartList<KeyValueItem<T,String>> fromItems(SmartList<? extends T> codes) {
    SmartList<KeyValueItem<T,String>> result = new SmartList<KeyValueItem<T,String>>();
    fillFromItems(result, codes, LabelledCode.keyExtractor);
    return result;
  }

  /**
   * Creates a list of KeyValueItems from a list of strings, using each string as both key and value.
   *
   * @param labels      a list of string values.
   * @param autoExtract if true, each string is also passed through {@link #create(Object, String)}.
   * @return a smart list of key value items with the string values as the key, value pairs.
   */
  public static SmartList<KeyValueItem<String, String>> fromStrings(SmartList<String> labels, boolean autoExtract) {
    SmartList<KeyValueItem<String, String>> result = new SmartList<KeyValueItem<String, String>>();
    if(SmartList.isNullOrEmpty(labels)) {
      return result;
    }

    for (int i = 0; i < labels.size(); ++i) {
      String s = labels.get(i);
      KeyValueItem<String, String> kv = new KeyValueItem<String, String>(s, s);
      if (autoExtract) {
        kv = create(s, s);
      }
      result.add(kv);
    }

    return result;
  }

  /**
   * Only the value is translated; the key is stored as given.
   */
  public static <K> KeyValueItem<K, String> create(K key, String value) {
    return new KeyValueItem<K,String>(key, Localizer.translate(value));
  }

  /**
   * Returns the string form of the first matching item's value, or null when there is no match.
   * Null keys compare equal.
   */
  public static <K,V> String findValue(Object key, SmartList<KeyValueItem<K,V>> items) {
    int len = items.size();
    for (int i = 0; i < len; ++i) {
      KeyValueItem<K,V> kvi = items.get(i);
      K k = kvi.getKey();
      if ((k == null && key == null) || (k != null && k.equals(key))) {
        return kvi.getValue().toString();
      }
    }

    return null;
  }

  /**
   * This is a reverse lookup by value and returns the first entry whose value equals the argument.
   */
  public static <K,V> KeyValueItem<K,V> findKey(SmartList<KeyValueItem<K,V>> items, V value) {
    if (SmartList.isNullOrEmpty(items) || value == null) {
      return null;
    }
    for (int i = 0; i < items.size(); i++) {
      KeyValueItem<K,V> entry = items.get(i);
      if (entry.getValue().equals(value)){
        return entry;
      }
    }

    return null;
  }

  public int getSortOrder() {
      if (sortOrder == null) {
          return 0;
      }
      // Throws NumberFormatException when sortOrder is not a decimal integer.
      return Integer.parseInt(sortOrder);
  }

  public K getKey() {
    return getFirst();
  }

  public V getValue() {
    return getSecond();
  }

  @Override
  public String toString() {
    return getValue().toString();
  }

  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getShortCode() {
    return sortOrder;
  }

  /**
   * String.valueOf gives "null" for a null value, whereas toString above would throw.
   */
  @Override
  public String getCodeValue() {
    return String.valueOf(getSecond());
  }

  /**
   * @return the value as a string.
   */
  @Override
  public String getAlternateCode() {
    return String.valueOf(getSecond());
  }
}
