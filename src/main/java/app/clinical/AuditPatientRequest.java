package app.clinical;

/**
 * Audits an action performed on a patient record
 */
public class AuditPatientRequest extends XmlMessage
{
	/** Patient unique id */
	private String patientId = null;
	
	/** Action performed */
	private String action = null;
	
	/** Time of actual audit */
	private DateTime timestamp = null;
	
	/**
	 * Constructor
	 * 
	 * @param patientId The patient unique id
	 * @param action The action performed
	 * @param timestamp The time of the action
	 */
	public AuditPatientRequest (String patientId, String action, DateTime timestamp)
	{
		this.patientId = patientId;
		this.action = action;
		this.timestamp = timestamp;
	}
	
	
	

	@Override
	public ReplyMessage createReply()
	{
		// The reply is checked against the same patient id that was sent.
		return new AuditPatientActionVerifier (patientId);
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag tag = new XmlTag("AuditPatientAction");
		tag.setAttribute ("PatientUniqueId", patientId);
		tag.setAttribute ("Action", action);
		// The action time is sent as the DtAction attribute.
		tag.setDateTimeAttr ("DtAction", timestamp);
		return tag;
	}

	@Override
	public boolean isAuditRequired()
	{
		// This message is always flagged for auditing.
		return true;
	}

	
	
}
