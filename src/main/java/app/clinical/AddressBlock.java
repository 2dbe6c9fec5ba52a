/*
 * Holds a postal address as seven string fields and turns it into display text. getParts gathers
 * the fields that are present and toText joins those parts with a comma and a space.
 */
package app.clinical;

public class AddressBlock
{
	private String addressLine1 = "";
	private String addressLine2 = "";
	private String addressLine3 = "";
	private String addressLine4 = "";
	private String addressLine5 = "";
	private String postcode = "";
	private String county = "";

	public SmartList<String> getParts()
	{
		// Lines the record leaves out are null; only the lines present are parts.
		return SmartList.ofNonBlank(new String[] {
			addressLine3, addressLine4, addressLine5,
			county,
			addressLine1,
			addressLine2,
			postcode});
	}

	public String toText()
	{
		return SmartList.joinWith(getParts(), ", ", "", false);
	}

	public void setIgnored(int n)
	{
	}

	public void setPostcode(String s)
	{
		postcode = s;
	}

	public void setAddressLine1(String s)
	{
		addressLine1 = s;
	}

	public void setAddressLine2(String s)
	{
		addressLine2 = s;
	}

	public void setAddressLine4(String s)
	{
		addressLine4 = s;
	}

	public void setCounty(String s)
	{
		county = s;
	}

	public void setAddressLine3(String s)
	{
		addressLine3 = s;
	}

	public void setAddressLine5(String s)
	{
		addressLine5 = s;
	}
}
