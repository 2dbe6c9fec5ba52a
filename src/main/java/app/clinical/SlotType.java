/*
 * Holds a slot type's letter code and name, read from and written to a "SlotType" XML tag through
 * fromRecord/readFrom and toRecord/writeTo. The code "S" gives an empty display name, and "SV"
 * marks a supervisor type.
 */
package app.clinical;

public class SlotType implements LookupConstants
{
	// Fields
	private String letters = "";
	private String name = "";

	public static SlotType fromRecord(XmlTag tag)
	{
		SlotType record = new SlotType();
		record.readFrom(tag);
		return record;
	}

	// Local functions
	public String getDisplayName()
	{
		if (letters.equals("S"))
			return "";
		else
			return name;
	}

	public boolean isSupervisorType()
	{
		return letters.equals("SV");
	}

	public void readFrom(XmlTag tag)
	{
		letters = tag.getAttributeValue("Letters");
		name = tag.getAttributeValue("Name");
	}

	public XmlTag toRecord()
	{
		XmlTag tag = new XmlTag("SlotType");
		writeTo(tag);
		return tag;
	}

	public void writeTo(XmlTag tag)
	{
		tag.setAttribute("Letters", letters);
		tag.setAttribute("Name", name);
	}

	public String toString()
	{
		return "SlotType: Letters:" + letters
			+ ", Name:" + name;
	}
}
