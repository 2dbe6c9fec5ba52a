/*
 * Formats a double without a fractional part when it is whole, e.g. 3.0 gives "3" and 2.5 gives
 * "2.5".
 */
package app.clinical;

public class NumberStrings
{
	public static String formatNumber(double value)
	{
		long iValue = (long)value;
		if ((double)iValue == value)
		{
			return Long.toString(iValue);
		}
		else
		{
			return Double.toString(value);
		}
	}
}
