/*
 * Menu action that opens the Add Allergy screen; it is always enabled and reports identifier
 * pat_add_allergy with action type 28.
 */
package app.clinical;

public class AddAllergyItem  extends RecordAction
{
	public AddAllergyItem()
	{
		setName("Add Allergy");
	}

	@Override
	protected void performActionImpl()
	{
		AllergyPage.show();
	}

	@Override
	public String getIdentifier()
	{
		return "pat_add_allergy";
	}

	@Override
	public int getActionType()
	{
		return 28;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}
}
