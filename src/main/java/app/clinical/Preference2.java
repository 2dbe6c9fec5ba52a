/*
 * Stores one typed user preference as a map of named string attributes, with the type kept as a
 * separate Type attribute in XML. Static helpers look the preference up by type in AppState,
 * change one attribute (String, Boolean, Date, Map or List) and save it back. Set-valued
 * preferences live in the String attribute as a semicolon list. readFields replaces the whole
 * attribute map, so every non-null attribute read in comes back out through writeFields.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Preference2 extends BaseEntity {

	// Format for storing dates.
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	private long type = -1;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public static void setStringPreference(long type, String value) {
		// Find the user's preference of that type, or create one if it isn't there.
		Preference2 p = AppState.findOrCreateItem(type);
		p.setString(value);
		AppState.saveItem(p);
	}

	public static void setListPreference(long type, ExtendedHashSet<?> value) {
		Preference2 p = AppState.findOrCreateItem(type);
		p.setList(value);
		AppState.saveItem(p);
	}

	public static void setBooleanPreference(long type, boolean value) {
		// Find the user's preference of that type, or create one if it isn't there.
		Preference2 p = AppState.findOrCreateItem(type);
		p.setBoolean(value);
		AppState.saveItem(p);
	}

	/**
	 * A null date deletes the stored preference of that type instead of saving an empty value.
	 */
	public static void setDatePreference(long type, DateTime value) {
		// Remove if null.
		if (DateTime.isNull(value)) {
			AppState.removeItemByType(type);
			return;
		}
		Preference2 p = AppState.findOrCreateItem(type);
		p.setDate(value);
		AppState.saveItem(p);
	}

	public static void updateStringSet(long type, String entry, boolean checked) {
		if (checked) {
			Preference2.addStringToSet(type, entry);
		}
		else {
			Preference2.removeStringFromSet(type, entry);
		}
	}

	/**
	 * Saves only when add reports a change, so an add that changes nothing causes no write.
	 */
	private static <T> void addToSet(Preference2 t, ExtendedHashSet<T> list, T item) {
		// Only update the saved preference if there was a significant change.
		boolean significant = list.add(item);
		if (significant) {
			t.setList(list);
			AppState.saveItem(t);
		}
	}

	public static void addIntegerToSet(long type, int item) {
		Preference2 t = AppState.findOrCreateItem(type);
		addToSet(t, t.getIntegerList(), item);
	}

	public static void addStringToSet(long type, String item) {
		Preference2 t = AppState.findOrCreateItem(type);
		addToSet(t, t.getStringList(), item);
	}

	public static Preference2 createPreference(long type) {
		Preference2 p = new Preference2();
		p.generateUniqueId();
		p.setType(type);
		return p;
	}

	public static ExtendedHashSet<Integer> getIntegerSet(long type) {
		return AppState.findOrCreateItem(type).getIntegerList();
	}

	public static ExtendedHashSet<String> getStringSet(long type) {
		return AppState.findOrCreateItem(type).getStringList();

	}

	public static boolean getBooleanPreference(long type, boolean defaultValue) {
		Preference2 prefToCheck = AppState.findItemByType(type);
		// A missing preference gives the default, but a present one with no Boolean attribute
		// gives false, not the default.
		return prefToCheck == null ? defaultValue : prefToCheck.getBoolean();
	}

	public static DateTime getDatePreference(long type, DateTime defaultValue) {
		Preference2 prefToCheck = AppState.findItemByType(type);
		return prefToCheck == null ? defaultValue : prefToCheck.getDate();
	}

	public static String getStringPreference(long type) {
		// findOrCreateItem is used even for reading, so an absent preference reads as an empty
		// string.
		Preference2 prefToFind = AppState.findOrCreateItem(type);
		return prefToFind.getString();
	}

	public static String keyFor(long type) {
		// Search key used by getSearchFields; e.g. type 42 gives "Type42".
		return "Type" + type;
	}

	private static <T> void removeFromSet(Preference2 p, ExtendedHashSet<T> list, T item) {
		boolean significant = list.remove(item);
		if (significant) {
			p.setList(list);
			AppState.saveItem(p);
		}
	}

	public static void removeStringFromSet(long type, String item) {
		Preference2 p = AppState.findOrCreateItem(type);

		removeFromSet(p, p.getStringList(), item);
	}

	public void setList(ExtendedHashSet<?> list) {
		// Sets share the String attribute with setString, so a set and a plain string stored under
		// one preference overwrite each other.
		setString(list.toSemicolonString());
	}

	public void setMap(HashMap<String, String> map) {
		StringBuilder mapBuilder = new StringBuilder();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			// A separator goes before every pair but the first, giving key~value pairs joined by
			// |, e.g. a~1|b~2, the form getMap splits apart.
			if (!StringUtils.isNullOrEmpty(mapBuilder.toString())) {
				mapBuilder.append("|");
			}
			mapBuilder.append(key);
			mapBuilder.append("~");
			mapBuilder.append(value);
		}
		attributes.put("Map", mapBuilder.toString());
	}

	public void setString(String value) {
		attributes.put("String", value);
	}

	public void setStringList(SmartList<String> list) {
		String b = SmartList.join(list, "|");
		attributes.put("List", b);
	}

	@Override
	public void readFields(XmlTag root) {
		// Type is read separately and kept out of the attribute map, so writeFields does not emit
		// it twice.
		type = root.getLong("Type");
		attributes = new HashMap<String, String>();
		HashMap<String, String> temp = root.getAttributes();
		Set<String> keySet = temp.keySet();
		for (String att : keySet) {
			if (!att.equals("Type")) {
				String value = temp.get(att);
				attributes.put(att, value);
			}
		}
	}

	public void setType(long type) {
		this.type = type;
	}

	@Override
	public void writeFields(XmlTag root, boolean fullRecord) {
		root.setLong("Type", type);
		Set<String> keySet = attributes.keySet();
		for (String att : keySet) {
			String value = attributes.get(att);
			if (value != null) {
				root.setAttribute(att, value);
			}
		}
	}

	@Override
	public SmartList<String> getSearchFields() {
		SmartList<String> list = new SmartList<String>();
		list.add(keyFor(type));
		return list;
	}

	@Override
	public void applyData(XmlTag data) {
		processXml(data);
	}

	@Override
	public XmlTag getData() {
		return toRecord(false);
	}

	public long getType() {
		return type;
	}

	public boolean getBoolean() {
		String value = attributes.get("Boolean");
		return value == null ? false : Boolean.parseBoolean(value);
	}

	public DateTime getDate() {
		String value = attributes.get("Date");
		// A missing Date is parsed as an empty string; a null parse result is logged and then
		// returned.
		value = value == null ? "" : value;
		DateTime date = DateTime.parse(value, dateFormat);
		if (date == null) {
			Logger.log("Returning null date for preference " + type + " - hmSettingAttributes = " + attributes);
		}
		return date;
	}

	public DateTime getDateOrNull() {
		String value = attributes.get("Date");
		// Unlike getDate, an empty or missing Date returns null without logging.
		return StringUtils.isEmpty(value) ? null : getDate();
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new Preference2();
	}

	public ExtendedHashSet<Integer> getIntegerList() {
		String value = getString();
		return ExtendedHashSet.parseIntegerList(value);
	}

	public ExtendedHashSet<String> getStringList() {
		String value = getString();
		// An empty String attribute gives an empty set instead of being parsed.
		if (StringUtils.isEmpty(value)) {
			return new ExtendedHashSet<String>();
		}

		return ExtendedHashSet.parseSemicolonList(value);
	}

	public MultiValueMap<String, String> getMap() {
		String dbMap = attributes.get("Map");
		// Splits on | into pairs, then each pair on ~; e.g. a~1|b~2 yields a mapped to 1 and b
		// mapped to 2.
		ArrayList<String> keyValues = StringUtils.split(dbMap, "|");
		int length = keyValues.size();
		MultiValueMap<String, String> map = new MultiValueMap<String, String>();
		for (int i = 0; i < length; i++) {
			ArrayList<String> dot = StringUtils.split(keyValues.get(i), "~");
			map.put(dot.get(0), dot.get(1));
		}
		return map;
	}

	public String getString() {
		String value = attributes.get("String");
		return value == null ? "" : value;
	}

	public SmartList<String> getStringListValues() {
		String value = attributes.get("List");
		value = value == null ? "" : value;
		// Reads the List attribute, which is separate from String and |-separated as setStringList
		// writes it.
		return StringUtils.split(value, "|");
	}

	public ExtendedHashSet<String> getStringSetValue() {
		SmartList<String> values = getStringListValues();
		ExtendedHashSet<String> eh = new ExtendedHashSet<String>(values);
		return eh;
	}

	public void setBoolean(boolean value) {
		// Stored as "true" or "false", which Boolean.parseBoolean reads back in getBoolean.
		attributes.put("Boolean", "" + value);
	}

	public void setDate(DateTime date) {
		// dateFormat is a digits-only pattern from year down to milliseconds, and getDate parses
		// with the same shared format.
		String value = date.format(dateFormat);
		attributes.put("Date", value);
	}

	@Override
	public CachedDataSummary getQuery() {
		return null;
	}

	@Override
	public String getTagName() {
		return "Preference";
	}

	@Override
	public int getRevision() {
		return 11;
	}

}
