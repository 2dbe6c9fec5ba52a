/*
 * Builds "key:value" strings, leaving the text unqualified when the key is blank, "Read" or
 * "Default".
 */
package app.clinical;

public abstract class KeyedText
{
	public static String joinKeyValue(String key, String value)
	{
		return key + ":" + value;
	}

	public static String qualifyIfSet(String key, String text)
	{
		return (StringUtils.isBlank(key) || key.equals("Read") || key.equals("Default"))
			? text
			: joinKeyValue(key, text);
	}
}
