/*
 * List of key/label pairs with static builders from mapped items, coded items or strings,
 * optionally preceded by a blank entry. That blank entry has a null key, or an empty-string key in
 * prependBlankString. labelFor returns the label paired with a key, and containsKey checks that
 * such a pair exists. The add helpers append at the end, optionally translating the label first.
 */
package app.clinical;

/** List of key/label pairs. */

public class PairList<T> extends SmartList<KeyValueItem<T, String>> {

	public PairList(SmartList<KeyValueItem<T, String>> pairs){
		super(pairs);
	}

	public PairList(){
		super();

	}

	/** Converts each item to a pair, with the label taken from the mapper. */
	public static<T> PairList<T> fromMapped (SmartList<T> items, KeyExtractor<String, ? super T> mapper) {
		PairList<T> pairs = new PairList<T>();

		KeyValueItem.fillFromItems(pairs, items, mapper);

		return pairs;
	}

	public static PairList<String> ofBlank() {
		return fromStrings(SmartList.singleton(""));
	}

	public static <T extends LabelledCode> PairList<T> fromItems (SmartList<T> items) {
		return new PairList(KeyValueItem.<T>fromItems(items));
	}

	/** Like {@link #fromItems(SmartList)}, with a blank first item. */
	public static <T extends LabelledCode> PairList<T> withBlankFirst (SmartList<T> items) {
		PairList<T> pairs = new PairList<T>();
		pairs.add(new KeyValueItem(null, ""));
		pairs.addAll(fromItems(items));
		return pairs;
	}

	/** Returns a new list with a blank first item. */
	public static <T> PairList<T> prependBlank (SmartList<KeyValueItem<T,String>> list) {
		KeyValueItem item = new KeyValueItem(null, "");
		PairList<T> plist = new PairList(list);
		PairList<T> newList = new PairList();
		newList.add(item);
		newList.addAll(plist);
		return newList;
	}

	public static PairList<String> prependBlankString (SmartList<KeyValueItem<String,String>> list) {
		// Uses an empty-string key rather than the null key prependBlank uses, so string-keyed
		// lists get a real String for the blank entry.
		KeyValueItem item = new KeyValueItem("", "");
		PairList<String> plist = new PairList(list);
		PairList<String> newList = new PairList();
		newList.add(item);
		newList.addAll(plist);
		return newList;
	}

	public static PairList<String> fromStrings (SmartList<String> items) {
		return new PairList<String>(KeyValueItem.fromStrings(items, false));
	}

	public boolean containsKey (T item) {
		return findPair(item) != null;
	}

	public String labelForLong (long value) {
		// Boxes the value to Long and casts it to T unchecked, so it matches only pairs whose keys
		// are stored as Long.
		return labelFor((T) (Long) value);
	}

	public String labelFor (T o) {
		return Pair.findSecond(this, o);
	}

	public KeyValueItem<T, String> findPair (T item) {
		return KeyValueItem.findByKey(item, this);
	}

	public void insert (int index, T key, String value) {
		KeyValueItem item = new KeyValueItem(key, value);
		add(index, item);
	}

	public void addLong(long i, String item){
		addItem((T) (Long) i, item);
    }

    public void addItem(T item, String label){
    	// Inserting at size() appends the pair at the end.
    	insert(size(), item, label);
    }

	public void addLongLabel(long longValue, String label) {
		addLong(longValue, Localizer.translate(label));
	}

	public void addLabel (T item, String label) {
		addItem(item, Localizer.translate(label));
	}

	public void addObject (LabelledCode code) {
		// The code itself becomes the key, and its alternate code becomes the label.
		addItem((T) code, code.getAlternateCode());
	}
}
