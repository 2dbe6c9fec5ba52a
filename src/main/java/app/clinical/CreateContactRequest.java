package app.clinical;

/**
 * Request that creates a contact on the server. contactCreated stays -1 until a reply carrying
 * ContactCreated has been read.
 */
public class CreateContactRequest extends MessageRequestBase
{
	private String staffUniqueId="";
	private DateTime dtStart = null;
	private String summaryDesc="";
	private String bodyText="";
	private String org="";
	private boolean closeAutomatically=false;

 	private long contactCreated = -1;
 	private String userFriendlyMessage = "";


	/**
	 * Creates a new instance of CreateContactRequest
	 */
	public CreateContactRequest(StaffRole staffRole, DateTime dtStart, String summaryDesc, String bodyText, Organisation org, boolean closeAutomatically)
	{
		// A null staffRole is allowed and leaves the staff id empty.
		if (staffRole != null)
		{
			staffUniqueId = staffRole.getUniqueId();
		}
		this.dtStart = dtStart;
		this.summaryDesc = summaryDesc;
		this.bodyText = bodyText;
		// org must not be null, because its id is read without a check.
		this.org = org.getUniqueId();
		this.closeAutomatically = closeAutomatically;
	}

	/**
	 * Write fields to sub request
	 * @param subReq
	 */
	@Override
	protected void writeFields(XmlTag subReq)
	{
		// When no staff role was given the id is still empty, so StaffUniqueId is left out of the
		// request.
		subReq.setStringIfNotEmpty("StaffUniqueId", staffUniqueId);
		subReq.setDateTimeAttr("DtStart", dtStart);
		subReq.setAttribute("SummaryDesc", summaryDesc);
		subReq.setAttribute("BodyText", bodyText);
		subReq.setAttribute("Org", org);
		subReq.setYesFlag("CloseAutomatically", closeAutomatically);
	}

	public long getContactCreated()
	{
		return contactCreated;
	}

	public String getUserFriendlyMessage()
	{
		return userFriendlyMessage;
	}

	/**
	 * Read the server reply into this object.
	 * @param xmlTag
	 */
	public void readXml(XmlTag xmlTag)
	{
		// -1 means the reply carried no ContactCreated value.
		contactCreated = xmlTag.getLongOr("ContactCreated", -1);
		userFriendlyMessage = xmlTag.getAttribute("userFriendlyMessage", "");
	}

	/**
	 * Return the xml tag used to send the request to the server.
	 */
	public String getTagName()
	{
		return "CreateContact";
	}

	/**
	 * Returns true if this request is valid.
	 * @param subReq
	 */
	public boolean isValid(XmlTag subReq)
	{
		return true;
	}

	public boolean isNew()
	{
		return false;
	}
}
