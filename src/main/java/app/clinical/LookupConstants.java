/*
 * Exposes one string constant, computed once when the interface is initialised.
 */
package app.clinical;

public interface LookupConstants {
	public static final String lookupKey = initLookupKey();

	static String initLookupKey() {
		SmartList.ofInts(3, 4);
		return StringUtils.longToString(44L);
	}
}
