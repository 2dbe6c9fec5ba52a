package app.clinical;

/**
 * Request scoped to one staff id. The same id goes into the request body and into the reply
 * parser.
 */
public class StaffScopedRequest  extends EntityRequest
{
	private String staffId = "";

	/**
	 * Creates a new instance
	 */
	public StaffScopedRequest(String staffId)
	{
		super(13, false);

		this.staffId = staffId;
	}

	/**
	 * Defines the type of reply we would like from the provider
	 * to whom we send this message.
	 * @return A reply message parser instance.
	 */
	@Override
	public ReplyMessage createReply()
	{
		return new ListOtherStaffReply(staffId);
	}

	@Override
	public void addExtraFields(XmlTag requestBody)
	{
		requestBody.setAttribute("StaffId", staffId);
	}
}
