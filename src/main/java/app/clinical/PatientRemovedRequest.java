package app.clinical;

/**
 * Tells the server that a patient record has been removed from this device.
 */
public final class PatientRemovedRequest extends XmlMessage
{
	private String patientUniqueId = null;

	public PatientRemovedRequest(String patientUniqueId)
	{
		this.patientUniqueId = patientUniqueId;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		// The reply must name the same patient.
		return new PatientRemovedReplyHandler(patientUniqueId);
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag tag = new XmlTag("PatientRemoved");
		tag.setAttribute("PatientUniqueId", patientUniqueId);
		return tag;
	}
}
