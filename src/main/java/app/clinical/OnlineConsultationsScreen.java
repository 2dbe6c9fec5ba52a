package app.clinical;

/**
 * Lists the online consultation templates, grouped by owning organisation. Offered only while at
 * least one is available, as on the home card.
 */
public class OnlineConsultationsScreen extends TemplateListItem
{
	public OnlineConsultationsScreen()
	{
		setName("Online Consultations");
	}

	@Override
	public boolean isAvailable()
	{
		return !SmartList.isNullOrEmpty(getItems());
	}

	@Override
	protected SmartList<Template> getItems()
	{
		return Template.getAvailableForms(true);
	}

	@Override
	protected String getEmptyMessage()
	{
		return Localizer.translateSimple("There are currently no online consultations available.");
	}

	@Override
	public int getActionType()
	{
		return 62;
	}
}
