package app.clinical;

public final class GenderCodes {

	public static String describeGender(String restr) {
		return KeyValueItem.findValue(restr, getGenderOptions());
	}

	public static SmartList<KeyValueItem<String, String>> getGenderOptions() {
		// The list is rebuilt on each call. Valid codes are exactly these four keys, and both
		// describeGender and isValidGender read from this list.
		return SmartList.of(new KeyValueItem[]{KeyValueItem.create("M", "Male"), KeyValueItem.create("F", "Female"), KeyValueItem.create("I", "Indeterminate"), KeyValueItem.create("U", "Unknown/Unspecified")});
	}

	public static boolean isValidGender(String gCode) {
		return KeyValueItem.containsKey(getGenderOptions(), gCode);
	}
}
