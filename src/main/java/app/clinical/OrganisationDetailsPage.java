package app.clinical;

/**
 * Menu item for one of the user's organisations: it opens the organisation's page of details and
 * surveys. The registry adds one per organisation, and a saved item keeps the organisation's ODS
 * id.
 */
public class OrganisationDetailsPage extends RecordAction
{
	private Organisation organisation = null;

	public OrganisationDetailsPage()
	{
		setName("Organisation");
	}

	public void setOrganisation(Organisation organisation)
	{
		this.organisation = organisation;
	}

	@Override
	public String getName()
	{
		// The generic name is used until an organisation is set.
		return organisation != null ? organisation.getName() : super.getName();
	}

	@Override
	public boolean isAvailable()
	{
		return organisation != null;
	}

	@Override
	public String getIdentifier()
	{
		return "pat_organisations";
	}

	/**
	 * Null for the registry's own item, which has no organisation.
	 */
	@Override
	public JsonObject getSubActionParams()
	{
		if (organisation == null)
		{
			return null;
		}
		JsonObject jo = new JsonObject();
		jo.putString("OrgId", organisation.getOdsId());
		return jo;
	}

	/**
	 * Null when the id names none of the user's organisations.
	 */
	@Override
	public RecordAction applySubAction(JsonObject jo)
	{
		String orgId = jo.getStringOrEmpty("OrgId");
		SmartList<Organisation> orgs = Organisation.getAll();
		Organisation org = Organisation.findByOdsId(orgId, orgs);
		if (org == null)
		{
			Logger.log("No organisation for id: " + jo.toString());
			return null;
		}
		OrganisationDetailsPage page = new OrganisationDetailsPage();
		page.setOrganisation(org);
		return page;
	}

	@Override
	protected void performActionImpl()
	{
		SurveysScreen.open(organisation, null);
	}

	@Override
	public int getActionType()
	{
		return 47;
	}
}
