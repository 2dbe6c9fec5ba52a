/*
 * Routes byte arrays and string builders through one shared static BufferAccess pool: builders
 * come from the pool and are handed back once their contents are turned into a string.
 */
package app.clinical;

public final class StringBuilders
{
	private static BufferAccess pool = new BufferPool();

	public static byte[] randomBytes(int length)
	{
		return pool.readBytes(length);
	}

	public static StringBuilder newBuilder()
	{
		return pool.getText();
	}

	public static String concat(Object... items)
	{
		StringBuilder sb = newBuilder();
		for (int i = 0; i < items.length; i++)
		{
			sb.append(items[i]);
		}
		return toStringAndWipe(sb);
	}
	
	public static String concatAll(Object... items)
	{
		return concat(items);
	}

	public static void wipeBytes(byte[] bytes)
	{
		pool.setData(bytes);
	}

	public static void wipe(StringBuilder sb)
	{
		pool.writeText(sb);
	}

	public static String toStringAndWipe(StringBuilder sb)
	{
		// The string is taken before the builder goes back to the pool, so later reuse of the
		// builder cannot change it.
		String string = sb.toString();
		wipe(sb);
		return string;
	}
}
