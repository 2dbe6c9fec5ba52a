/*
 * Extends HashMap with helpers for maps that hold either single items or a SmartList of items per
 * key. It also has static builders that parse delimited strings and that group or index
 * collections. addToList is the shared step for list values: it creates a key's list on first use
 * and appends to it. addValue, addAllValues and groupInto all go through addToList, while
 * removeFromList drops a key once its list becomes empty. getBooleanOr, getParsedIntOr and
 * getLocalised cast the stored value and throw ClassCastException when it has another type.
 */
package app.clinical;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiValueMap<K, V> extends HashMap<K, V>
{
	public static <K, E> int addToList(Map<K, SmartList<E>> map, K key, E value)
	{
		SmartList<E> arrayList = map.get(key);

		if (arrayList == null)
		{
			arrayList = new SmartList<E>();
			map.put(key, arrayList);
		}

		arrayList.add(value);

		// Returns the list size after the append, for example 1 for a new key and 3 on the third
		// value added under it.
		return arrayList.size();
	}

	public static void dump(Map<?, ?> map)
	{
		dumpWithLabel(map, "");
	}

	public static void dumpWithLabel(Map<?, ?> map, String label)
	{
		// Each entry is logged with the classes of its key and value; a null map logs a marker
		// line instead.
		Logger.log(label + " : HashMap dump follows:");

		if (map == null)
		{
			Logger.log("NULL MAP");
			return;
		}

		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			Object key = entry.getKey();
			Object value = entry.getValue();
			String text = "Key: " + key;

			if (key != null)
				text += " (cls " + key.getClass() + ")";

			text += " Value: " + value;

			if (value != null)
				text += " (cls " + value.getClass() + ")";

			Logger.log(text);
		}
	}

	public static MultiValueMap<String, String> fromPairString(String pairString)
	{
		MultiValueMap<String, String> result = new MultiValueMap();

		// Parses "k1,v1;k2,v2", the same layout toDelimitedString writes. Each item's first comma
		// part is the key and its last part is the value, so "a,b,c" maps a to c and "a" maps a to
		// a. A later duplicate key overwrites an earlier one.
		SmartList<String> itemList = StringUtils.splitToArrayList(pairString, ";");

		int itemCount = itemList.size();

		for (int itemNo = 0; itemNo < itemCount; itemNo++)
		{
			SmartList<String> pair = StringUtils.splitToArrayList(itemList.get(itemNo), ",");

			String key = pair.first();
			String value = pair.peekLast();

			result.put(key, value);
		}

		return result;
	}

	public static MultiValueMap<String, String> fromSplitList(SmartList splitList, String splitter)
	{
		MultiValueMap<String, String> result = new MultiValueMap(splitList.size());

		for (int index = 0; index < splitList.size(); index++)
		{
			String item = splitList.stringAt(index);

			// Splits at the first occurrence of the splitter: with "=", the item "a=b=c" gives key
			// "a" and value "b=c". An item without the splitter makes indexOf return -1, so
			// substring(0, -1) throws StringIndexOutOfBoundsException.
			int k = item.indexOf(splitter);
			int j = k + splitter.length();

			result.put(item.substring(0, k), item.substring(j));
		}

		return result;
	}

	public static MultiValueMap<String, String> fromDelimited(String inputText, String delim1, String delim2)
	{
		// Example: "a=1&b=2" with delimiters "&" and "=" maps a to "1" and b to "2".
		return fromSplitList(StringUtils.splitToSmartList(inputText, delim1), delim2);
	}

	public static <K, V> MultiValueMap<K, SmartList<V>> groupBy(
		Collection<V> inputList, KeyExtractor<K, ? super V> keyExtractor)
	{
		MultiValueMap<K, SmartList<V>> hashMap;

		// A null or empty input gives an empty map, not null.
		if (CollectionUtils.isNullOrEmpty(inputList))
			hashMap = new MultiValueMap(0);
		else
		{
			hashMap = new MultiValueMap();
			groupInto(inputList, keyExtractor, hashMap);
		}

		return hashMap;
	}

	public static <K, V> void groupInto(Collection<V> inputList, KeyExtractor<K, ? super V> keyExtractor
		, Map<K, SmartList<V>> hashMap)
	{
		for (V item : inputList)
		{
			// Items with equal keys share one list and keep their input order.
			K key = keyExtractor.keyOf(item);

			addToList(hashMap, key, item);
		}
	}

	public static <K, V, T extends V> MultiValueMap<K, T> indexBy(Collection<T> inputList
		, KeyExtractor<K, V> keyExtractor)
	{
		MultiValueMap<K, T> hashMap;

		if (CollectionUtils.isNullOrEmpty(inputList))
			hashMap = new MultiValueMap(0);
		else
		{
			hashMap = new MultiValueMap(inputList.size());
			indexInto(inputList, keyExtractor, hashMap);
		}

		return hashMap;
	}

	public static <K, V, T extends V> void indexInto(Collection<T> inputList
		, KeyExtractor<K, V> keyExtractor, MultiValueMap<K, T> hashMap)
	{
		for (T item : inputList)
		{
			K key = keyExtractor.keyOf(item);

			// Unlike groupInto, only one item is kept per key: a later item with the same key
			// replaces the earlier one.
			hashMap.put(key, item);
		}
	}

	public static boolean isNullOrEmpty(Map<?, ?> map)
	{
		return (map == null) || map.isEmpty();
	}

	public static <K, V, V1 extends V, V2 extends V> MultiValueMap<K, SmartList<V>> mergeGroups(MultiValueMap<K, SmartList<V1>> mapA
		, MultiValueMap<K, SmartList<V2>> mapB)
	{
		// For each key in either map, the result list holds mapA's items followed by mapB's items.
		// getListOrEmpty does not create entries, so neither input map is changed.
		HashSet<K> uniqueKeys = ExtendedHashSet.unionOf(mapA.keySet(), mapB.keySet());

		MultiValueMap<K, SmartList<V>> result = new MultiValueMap();

		for (K kid : uniqueKeys)
		{
			SmartList<V1> listA = mapA.getListOrEmpty(kid);
			SmartList<V2> listB = mapB.getListOrEmpty(kid);

			SmartList listC = new SmartList();

			listC.addAll(listA);
			listC.addAll(listB);

			result.put(kid, listC);
		}

		return result;
	}

	public MultiValueMap()
	{
	}

	public MultiValueMap(Map<? extends K, ? extends V> map)
	{
		super(map);
	}

	public MultiValueMap(int capacity)
	{
		super(capacity);
	}

	public <E> int addValue(K key, E value)
	{
		// The raw Map cast lets elements of any type be appended; the stored value is a SmartList
		// whatever V is.
		return addToList((Map) this, key, value);
	}

	public void putWithIntKey(int k, V v)
	{
		put((K) Integer.valueOf(k), v);
	}

	public void putIntValue(K key, int value)
	{
		put(key, (V) Integer.valueOf(value));
	}

	public V putLongKey(long key, V value)
	{
		return put((K) new Long(key), value);
	}

	public Object putUnique(K key, V value, String textIfExisting)
	{
		// The new value still replaces the old one; the warning only records that one existed. The
		// return value is the replaced value, or null when the key was new.
		V v = put(key, value);

		if (v != null)
			Logger.logWarning("Tried to cache more than one "
				+ textIfExisting + " for key '" + key + "' old: '"
				+ v.toString() + "' new: '" + value.toString() + "'");

		return v;
	}

	public V removeIntKey(int key)
	{

		// The int is boxed to an Integer, so only Integer keys match; a Long key holding the same
		// number is not found. The same holds for containsIntKey, getByIntKey and getValueOfInt.
		return this.remove(key);
	}

	public <E> boolean removeFromList(K key, E value)
	{
		// Returns false when the key has no list or the value is not in it. A list left empty by
		// the removal is removed along with its key.
		SmartList<E> list = (SmartList<E>) this.get(key);

		if (list == null)
			return false;
		else
			if (!list.remove(value))
				return false; // nothing to remove

			if (list.size() == 0)
				remove(key);

		return true; // we removed something!
	}

	public String toDelimitedString()
	{
		StringBuilder buffer = StringBuilders.newBuilder();

		// Entries come out in HashMap iteration order, which is unspecified.
		SmartList<K> keyList = this.keyList();

		for (int index = 0; index < keyList.size(); index++)
		{
			K key = keyList.get(index);
			V value = this.get(key);

			if (index > 0)
				buffer.append(";");
			buffer.append(key);
			buffer.append(",");
			buffer.append(value);
		}

		return StringBuilders.toStringAndWipe(buffer);
	}

	public boolean containsIntKey(int key)
	{
		return this.containsKey(key);
	}

	public V getByIntKey(int key)
	{
		return this.get(key);
	}

	public String getStringOrEmpty(Object key)
	{
		V value = super.get(key);
		return (value == null) ? "" : value.toString();
	}

	public boolean getBooleanOr(K key, boolean value)
	{
		// A missing key or a null value gives the fallback; a stored non-Boolean value throws
		// ClassCastException.
		Boolean b = (Boolean) get(key);

		if (b != null)
			value = b;

		return value;
	}

	public V getValueOfInt(int key)
	{
		return get(key);
	}

	public int getIntOr(K key, int valueIfMissing)
	{
		V value = get(key);

		// Any Number is cut to an int by intValue, so 3.9 gives 3. Missing keys and non-numbers
		// give the fallback.
		if (value instanceof Number)
			valueIfMissing = ((Number) value).intValue();

		return valueIfMissing;
	}

	public SmartList<K> keyList()
	{
		Set<K> keys = this.keySet();

		return new SmartList<K>(keys);
	}

	public int getParsedIntOr(String key, int valueIfMissing)
	{
		return IntUtil.parseIntOrDefault((String) get(key), valueIfMissing);
	}

	public String getLocalised(K key)
	{
		return Localizer.translate((String) get(key));
	}

	public SmartList<V> valueList()
	{
		Collection<V> values = this.values();

		return new SmartList<V>(values);
	}

	public <T> SmartList<T> getListOrEmpty(K key)
	{
		return getOrCreateList(key, false);
	}

	public <T> SmartList<T> getOrCreateList(K key, boolean useMap)
	{
		// With useMap true, the new empty list is stored, so values added to it later stay in the
		// map. With false, it is a detached empty list.
		SmartList<T> resultList = (SmartList<T>) get(key);

		if (resultList == null)
		{
			resultList = new SmartList<T>();

			if (useMap)
				put(key, (V) resultList);
		}

		return resultList;
	}

	public V getOrFallback(K key, V fallback)
	{
		V value = this.get(key);

		return (value == null) ? fallback : value;
	}

	public <E> void addAllValues(K key, SmartList<E> inputList)
	{
		// Each element goes through addToList, so the key's list is created only on the first
		// element; an empty input creates no key.
		if (SmartList.isEmpty(inputList))
			return;

		int countIn = inputList.size();

		for (int index = 0; index < countIn; index++)
		{
			E value = inputList.get(index);

			addToList((Map) this, key, value);
		}
	}

	public void putString(K key, String value)
	{
		put(key, (V) value);
	}
}
