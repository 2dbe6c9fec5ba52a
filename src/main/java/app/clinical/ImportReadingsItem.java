/*
 * Menu item that is always enabled and builds a new ImportReadingsScreen on each createScreen
 * call, with identifier pat_import_readings and action type 31.
 */
package app.clinical;

public class ImportReadingsItem extends ScreenMenuItem
{
	public ImportReadingsItem()
	{
		super(false);
		setName("Import Readings");
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public Screen createScreen()
	{
		return new ImportReadingsScreen();
	}

	@Override
	public String getIdentifier()
	{
		return "pat_import_readings";
	}

	@Override
	public int getActionType()
	{
		return 31;
	}
}
