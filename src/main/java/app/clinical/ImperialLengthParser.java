package app.clinical;

/**
 * Converts lengths given in Imperial units to metres
 */
public class ImperialLengthParser 
{
	/**
	 * Parses a length in Imperial units, converts it to metres and validates the result
	 *
	 * @return the validated length in metres
	 */
	public static String formatImperial(String value, int dp, double min, double max)
	{
		double metricToReturn = parseImperialLength(value, dp);
		String metricAsString =  NumberFieldValidator.validateRangeAndDecimals(metricToReturn, dp, min, max);
		return metricAsString;
	}
	
	/**
	 * Parses a length in Imperial units and converts it to metres
	 *
	 * @return the length in metres
	 */
	@SuppressWarnings("boxing")
	public static double parseImperialLength(String value, int dp)
	{
		// Eliminate surrounding whitespace
		String ans = value.trim();

		// A plain number is returned as given, with no conversion to metres and no rounding to dp.
		if (StringUtils.isNumeric(ans))
		{
		 try
		   {
			 return Double.valueOf(ans);
		   }
		  catch (NumberFormatException iex)
		  {
			  //Carry on
		  }
		}
		
		// Total length in inches
		double dbl = 0.0;
		
		// Spaces count as slashes, and a trailing slash is appended so the last number is still
		// processed. For example, "5 10" becomes "5/10/".
		try
		{	
			// Standardise use of the slash
			String working = ans.replace(' ', '/');
			
			// Always add a terminating slash to flush the last value to the calculator
			char[] all = new char [working.length()+1];
			for (int i=0; i<working.length(); ++i)
			{
				all[i] = working.charAt(i);
			} 
			
			// Need to append an extra slash for a fully terminated string
			all[all.length-1] = '/';
			
			// Number of separators found so far
			int offset = 0;
			
			// Iterate through all possible characters
			for (int i=0; i<all.length; ++i)
			{
				// Digits and decimal points are collected when the following separator is reached
				if ((Character.isDigit (all[i]) || all[i] == '.'))
				{
					// Do nothing
				}
				else
				{
					// Count the separator
					offset++;
					if (i != 0)
					{
						// Only a separator directly after a number completes a value
						int j = i - 1;
						if (Character.isDigit(all[j]) || all[j] == '.')
						{
							// Go back character by character to collect the number
							StringBuffer buf = new StringBuffer(4);
							while (j >= 0 && (Character.isDigit(all[j]) || all[j] == '.'))
							{
								// Build up our number as we go
								buf.insert(0, all[j]);
								j--;
							}
							
							// Text such as "1.2.3" throws here. The catch below then keeps the
							// total reached so far.
							float inches = Float.valueOf(buf.toString());

							// Found a symbol we can deal with
							switch (all[i])
							{
								// Feet notation
								case '\'':
								case 'F':
								case 'f':
										inches	*=	12f;	break;

								// Inches notation
								case '"':
								case 'I':
								case 'i':
										break;
		
								// Slash notation - the first value is in feet
								case '/':
									// Only a slash that is the first separator means feet. "5'10"
									// gives 5×12 + 10 = 70 inches.
									if (offset == 1)
									{
										inches	*=	12f;
									}
									break;

								// Any other symbol does not add to the total
								default:
									// Continues the outer loop, so unknown units add nothing.
									continue;
							}
							
							dbl += inches;
						}
					}
				}
			}
		} 
		catch (NumberFormatException err)
		{
			// Keep the total collected so far
		}
		
		// Uses 39.37 inches per metre, so 70 inches at dp 3 gives 1.778.
		return NumericUtils.roundDouble ( dbl /39.37, dp);
	
	}
		

	
}
