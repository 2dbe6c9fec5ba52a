package app.clinical;

/**
 * Menu action that opens the Add Vaccination screen; it is always enabled.
 */
public class AddVaccinationMenuItem extends RecordAction
{
	public AddVaccinationMenuItem()
	{
		setName("Add Vaccination");
	}

	@Override
	protected void performActionImpl()
	{
		AddVaccinationScreen.open();
	}

	@Override
	public int getActionType()
	{
		// The vaccinations tab of the record names 27 as its add action.
		return 27;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}
}
