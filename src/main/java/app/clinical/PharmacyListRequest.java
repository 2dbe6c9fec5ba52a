package app.clinical;

/**
 * Requests pharmacies for an organisation and postcode. The reply fills the pharmacy list and the
 * error message.
 */
public final class PharmacyListRequest extends MessageRequestBase
{
	private String orgUniqueId = "";
	private String postCode = "";
	private String errorMessage = "";
	private SmartList<Pharmacy> pharmacies = new SmartList<>();

	/**
	 * Creates a new instance
	 */
	public PharmacyListRequest(String orgUniqueId, String postCode)
	{
		super();

		this.orgUniqueId = orgUniqueId;
		this.postCode = postCode;
	}
	
	/**
	 * Places the required attributes into a new data instance
	 * @param msgTag Reference to the XML tag that represents the body of the request.
	 */
	@Override
	protected void writeFields(XmlTag msgTag)
	{
		msgTag.setAttribute("OrgUniqueId", orgUniqueId);
		msgTag.setAttribute("PostCode", postCode);
	}

	/**
	 * Contains a list of Pharmacy objects from the provider.
	 */
	public SmartList<Pharmacy> getPharmacies()
	{
		return pharmacies;
	}

	/**
	 * Any error message from the message provider.
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Parses the body of the reply message.
	 * @param msgTag The reply tag
	 */
	@Override
	public void readXml(XmlTag msgTag)
	{
		// A missing Error attribute leaves the message empty.
		errorMessage = msgTag.getAttribute("Error", "");
		msgTag.getLongOr("ErrorCode", -1);

		// The list filled here is the same list getPharmacies returns.
		Pharmacy.loadAll(msgTag, pharmacies);
	}

	@Override
	public String getTagName()
	{
		return "RequestPharmacyList";
	}

	@Override
	public boolean isValid(XmlTag tag)
	{
		return true;
	}

	@Override
	public boolean isNew()
	{
		return false;
	}
}
