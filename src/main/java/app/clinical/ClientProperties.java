/*
 * Reads feature-flag settings from an INI file in the storage directory and writes them back.
 * Every typed getter goes through getString, which looks up the flag's name in the "client props"
 * section and falls back to the flag's own default value. Numbers and lists are then parsed from
 * that string.
 */
package app.clinical;

import java.util.ArrayList;

public class ClientProperties {
	
	private static final IniFile props = new IniFile(FileStore2.getInstance().getStorageDirectory() + "//AppClientProperties.ini");
	
	public static boolean isFlagSet(FeatureFlag flag){
		return getInt(flag) > 0;
	}

	public static int getInt(FeatureFlag flag) {
		// The cast narrows the long, so a value outside int range wraps instead of failing.
		return (int)getLong(flag);
	}
	
	public static long getLong(FeatureFlag flag) {
		String value = getString(flag);
		// A stored value that is not a whole number makes Long.valueOf throw
		// NumberFormatException.
		return Long.valueOf(value);
	}

	public static String getString(FeatureFlag flag) {
		String name = flag.name();
		String defVal = flag.getValue();
		return props.getValue("client props", name, defVal);
	}
	
	public static SmartList<String> getList(FeatureFlag flag){
		return StringUtils.split(getString(flag), ";");
	}
	
	public static boolean containsValue(FeatureFlag flag, String value){
		return getList(flag).contains(value);
	}
	
	public static void saveProperties(MultiValueMap<String, String> toSet){
		ArrayList<String> keys = toSet.keyList();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = toSet.get(key);
			props.setValue("client props", key, value);
		}
		
		// Every key is written first and the file is saved once at the end.
		props.save();
	}

}
