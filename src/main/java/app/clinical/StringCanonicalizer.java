package app.clinical;

import java.util.concurrent.ConcurrentHashMap;

/**
 * String canonicaliser.
 */
public final class StringCanonicalizer
{
	private static int warnThreshold = 650000;
	private static StringCanonicalizer instance = new StringCanonicalizer();

	private ConcurrentHashMap<String, String> cache = null;

	private StringCanonicalizer()
	{
		cache = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Returns a canonical representation for a given string.
	 * If a string has already been canonicalised, that same representation is returned.
	 * Else if this is a new string, it is cached and returned.
	 */
	public String canonicalize(String string)
	{
		//Do string tests
		if (string == null)
		{
			return null;
		}
		if (string.length() == 0)
		{
			return "";
		}

		String canonical = cache.putIfAbsent(string, string);
		if (canonical == null)
		{

			//See if cache has grown too large; warn only within a small window past the threshold
			int lastWarn = warnThreshold;
			int currentSize = cache.size();
			if (lastWarn > -1 && currentSize >= lastWarn && currentSize < lastWarn+10)
			{
				Logger.logWarning("canonicalised more than " + lastWarn + " " + string.getClass()
						+ " (" + currentSize + ")");
			}
			
			//Return the new string
			canonical = string;
		}
		return canonical;
	}

	/**
	 * Canonicalize using the global instance
	 */
	public static String canonicalizeGlobally(String string)
	{
		return instance.canonicalize(string);
	}
}
