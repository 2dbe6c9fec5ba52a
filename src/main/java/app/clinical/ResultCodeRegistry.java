/*
 * Holds a fixed set of result codes, plus a settable shared instance that maps a code to its
 * result type. Codes 54, 56 and 57 are included only when their TimeLabels checks pass. Those
 * checks run once, when the class initialises the static list.
 */
package app.clinical;

public abstract class ResultCodeRegistry
{
	private static final SmartList<Integer> codes = buildCodes();
	private static ResultCodeRegistry instance = null;
	
	private static SmartList<Integer> buildCodes()
	{
		SmartList<Integer> c = new SmartList<Integer>();
		c.add(51);
		c.add(52);
		c.add(53);
		c.addIf(54, TimeLabels.isNotCurrent());
		c.add(55);
		c.addIf(56, TimeLabels.isNoneDelegate());
		c.addIf(57, TimeLabels.isNeitherDelegate());
		return c;
	}
	
	public static SmartList<Integer> copyCodes()
	{
		return new SmartList<Integer>(codes);
	}
	
	public static boolean isCode(int resultCode)
	{
		return codes.containsInt(resultCode);
	}
	
	public static void setInstance(ResultCodeRegistry instance)
	{
		ResultCodeRegistry.instance = instance;
	}
	
	/**
	 * This returns null until setInstance has been called.
	 */
	public static ResultCodeRegistry getInstance()
	{
		return instance;
	}
	
	public abstract KeyedItem getResultType(int resultCode);
}
