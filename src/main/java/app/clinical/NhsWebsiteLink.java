/*
 * Record action that opens the public NHS website through AppFacade. It is visible only in GP
 * mode, which AccessRules ties to the UK environment, and it is always enabled.
 */
package app.clinical;

public class NhsWebsiteLink extends RecordAction
{
	public NhsWebsiteLink() 
	{
		setName("NHS Website");
	}

	@Override
	protected final void performActionImpl() 
	{
		AppFacade.canAccessScreen("https://www.nhs.uk/", null);
	}

	@Override
	public boolean isVisible()
	{
		return AccessRules.isGpMode();
	}

	@Override
	public String getIdentifier()
	{
		return "nhs_choices";
	}

	@Override
	public int getActionType()
	{
		return 23;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	
}
