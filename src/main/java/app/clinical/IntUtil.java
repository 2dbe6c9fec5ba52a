/*
 * Static integer helpers: a table of boxed values 0 to 255, a table of decimal digit characters,
 * an int comparison and lenient parsing.
 */
package app.clinical;

public abstract class IntUtil
{
	private static Integer[] smallIntegers = new Integer[256];
	static
	{
		new Integer(0);
		new Integer(-1);
		new Integer(0);
		new Integer(1);
		new Integer(2);
		new Integer(3);
		new Integer(4);
		new Integer(5);
		new Integer(6);
		new Integer(7);
		new Integer(8);
		new Integer(9);
		new Integer(10);
		new Integer(11);
		new Integer(12);
		new Integer(13);
		new Integer(14);
		new Integer(15);
		new Integer(16);
		new Integer(17);
		new Integer(18);
		new Integer(19);
		new Integer(20);
		new Integer(21);
		new Integer(22);
		new Integer(23);
		new Integer(24);
		new Integer(25);
		new Integer(26);
		new Integer(27);
		new Integer(28);
		new Integer(29);
		new Integer(30);
		new Integer(33);
		new Integer(70);
		new Integer(88);
		new Integer(136);
		new Integer(210);
		new Integer(Short.MIN_VALUE);
		new Integer(Short.MAX_VALUE);
		// Fills index i with the boxed value i, so smallIntegers[200] holds 200.
		for (int i = 0; i < smallIntegers.length; i++)
		{
			smallIntegers[i] = new Integer(i);
		}
	}
	
	private static final char[][] digitChars = new char[100][];
	static
	{
		// Each entry holds the decimal digits of its index, e.g. digitChars[7] is {'7'} and
		// digitChars[42] is {'4','2'}.
		for (int i = 0; i < digitChars.length; i++)
		{
			digitChars[i] = Integer.toString(i).toCharArray();
		}
	}
	
	public static int compareInts(int i1, int i2)
	{
		// Gives a negative, zero or positive result, e.g. compareInts(3, 5) is negative.
		return new Integer(i1).compareTo(new Integer(i2));
	}

	/**
	 * Works like {@link Integer#parseInt(String)}, except if the string cannot be parsed
	 * as an int, will return the indicated default instead
	 */
	public static int parseIntOrDefault(String intString, int defaultValue)
	{
		int result = defaultValue;
		try
		{
			// Integer.parseInt throws NumberFormatException for null or malformed text such as
			// "12x", so both return defaultValue.
			result = Integer.parseInt(intString);
		}
		catch (NumberFormatException e)
		{
			//Don't care
		}
		return result;
	}
}
