/*
 * Pairs a string value with an enabled flag. The one-argument constructor leaves the flag at true,
 * and both stay fixed after construction.
 */
package app.clinical;

class FlaggedValue
{
	private String value = null;
	private boolean enabled = true;
	
	public FlaggedValue( String value )
	{
		this( value, true );
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getValue()
	{
		return value;
	}

	public FlaggedValue(String value, boolean enabled)
	{
		this.value = value;
		this.enabled = enabled;
	}
	
}
