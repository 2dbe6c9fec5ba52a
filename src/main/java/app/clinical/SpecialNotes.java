/*
 * Adds an Active flag to EventFilter's XML, read as a boolean attribute and written with
 * setYesFlag, and always reports a custom filter.
 */
package app.clinical;

public class SpecialNotes extends EventFilter
{
	private boolean active = false;

	@Override
	public void loadFields(XmlTag tag)
	{
		super.loadFields(tag);
		active = tag.getBooleanAttr("Active");
	}

	@Override
	public void saveFields(XmlTag tag)
	{
		super.saveFields(tag);
		tag.setYesFlag("Active", active);
	}

	@Override
	public String getTagName()
	{
		return "SpecialNotes";
	}

	@Override
	public boolean hasCustomFilter()
	{
		return true;
	}
}
