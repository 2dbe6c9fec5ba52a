/*
 * Static helpers that pass a key, an optional section, optional parameters and an optional note to
 * Translator. Most calls go through translateArgs; translateFull goes through
 * Translator.translateFull, which also takes the note. The format helpers box their arguments into
 * an Object array in argument order, so the first placeholder in the translated text gets the
 * first argument. The in-context variants add a section string so the same key can be told apart
 * by where it is used. passThrough, and translateIf when its flag is false, return the tag
 * untouched without calling Translator.
 */
package app.clinical;

/**
 * Translation mechanisms with or without parameters.
 */
public final class Localizer {

	/**
	 * Parameters are null, so only the key, section and note shape the result.
	 */
	public static String translateWithNote(String key, String section, String note) {
		return translateFull(key, section, note, null);
	}
	
	/**
	 * Section and parameters are both null, so the key alone selects the text.
	 */
	public static String translate(String key) {
		return Translator.translateArgs(key, null, null);
	}
	
	public static String translateFormat(String key, Object[] params) {
		return Translator.translateArgs(key, null, params);
	}
	public static String translateWithContext(String key, String section) {
		return Translator.translateArgs(key, section, null);
	}
	public static String translateFormatWithContext(String key, String section, Object[] params) {
		return Translator.translateArgs(key, section, params);
	}
	public static String translateFull(String key, String section, String note, Object[] params) {
		// Reorders the arguments: Translator.translateFull takes the params before the note.
		return Translator.translateFull(key, section, params, note);
	}
	
	/**
	 * Gives the same result as translate(key).
	 */
	public static String translateSimple(String key) {
		return translate(key);
	}
	
	
	public static String formatDoubles(String tag, double d1, double d2) {
		// For example, formatDoubles(tag, 1.5, 2.0) passes {1.5, 2.0}, so the first placeholder
		// gets 1.5 and the second gets 2.0.
		return translateFormat(tag, new Object[]{new Double(d1), new Double(d2)});
	}
	
	
	public static String formatInt(String tag, int i1) {
		return translateFormat(tag, new Object[]{ new Integer(i1)});
	}
	
	public static String formatTwoInts(String tag, int i1, int i2) {
		return translateFormat(tag, new Object[]{ new Integer(i1), new Integer(i2)});		
	}
	
	public static String formatLong(String tag, long l1) {
		return translateFormat(tag, new Object[]{ new Long(l1)});
	}

	public static String formatTwoLongs(String tag, long l1, long l2) {
		return translateFormat(tag, new Object[]{ new Long(l1), new Long(l2)});
	}
	
	public static String formatLongAndText(String tag, long l1, String text) {
		// The long comes first in the array and the text second, so the placeholders must follow
		// that order.
		return translateFormat(tag, new Object[]{ new Long(l1), text});
	}
	
	public static String formatObject(String tag, Object t) {
		return translateFormat(tag, new Object[]{t});
	}

	public static String formatTwoObjects(String tag, Object t1, Object t2) {
		return translateFormat(tag, new Object[]{t1, t2});
	}

	public static String formatThreeObjects(String tag, Object t1, Object t2, Object t3) {
		return translateFormat(tag, new Object[]{t1, t2, t3});
	}

	public static String formatFourObjects(String tag, Object t1, Object t2, Object t3, Object t4) {
		return translateFormat(tag, new Object[]{t1, t2, t3, t4});
	}

	public static String formatTextAndInt(String tag, String text, int n) {
		return translateFormat(tag, new Object[]{text, new Integer(n)});
	}


    /**
     * Translates only when the flag is true; otherwise the tag comes back unchanged, so one call
     * site can handle text that must not be translated.
     */
    public static String translateIf( String tag, boolean flag )
    {
    	return flag
    			? Localizer.translate(tag)
    			: tag;
    }

	public static String formatArray(String tag, Object[] template) {
		return translateFormat(tag, template);
	}
	
	public static String translateInContext(String key, String section) {
		return translateWithContext( key, section);
	}
	
	public static String formatLongInContext(String key, String section, long val) {
		return translateFormatWithContext(key, section, new Object[] { new Long(val)});
	}
	
	public static String formatTwoLongsInContext(String key, String section, long val, long val2) {
		// Unlike formatLongInContext, the two longs are autoboxed here; the array still holds two
		// Long values in argument order.
		return translateFormatWithContext(key, section, new Object[] {val, val2});
	}
	
	public static String formatObjectInContext( String key, String section, Object val)
	{
		return translateFormatWithContext(key, section, new Object[]{val});
	}
	
	public static String formatTwoObjectsInContext( String key, String section, Object val, Object val2)
	{
		return translateFormatWithContext(key, section, new Object[]{val, val2});
	}
	
	public static String formatThreeObjectsInContext( String key, String section, Object val, Object val2, Object val3)
	{
		return translateFormatWithContext(key, section, new Object[]{val, val2, val3});
	}

	/**
	 * Returns the text unchanged.
	 */
	public static String passThrough(String tag) {
		return tag;
	}
	

}
