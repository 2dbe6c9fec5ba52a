/*
 * Asks the server to start the video consultation for one appointment, sending only its id, and
 * keeps the context id, consultation id and verification code from the reply.
 */
package app.clinical;

public class StartVideoConsultationRequest extends MessageRequestBase
{
	private String appointmentId = null;
	/**
	 * These stay empty until readXml runs; the verification code is also empty when the reply
	 * lacks it.
	 */
	private String contextUuid = "";
	private String videoConsultationUuid = "";
	private String verificationCode ="";
    
    public StartVideoConsultationRequest (AppointmentEvent event)
    {
    	appointmentId = event.getUniqueId ();
	}

	protected void writeFields(XmlTag subReq)
	{
		subReq.setAttribute ("appointmentId", appointmentId);
	}
	
	public String getVideoConsultationUuid()
	{
		return videoConsultationUuid;
	}
	
	public String getContextUuid()
	{
		return contextUuid;
	}
	
	public String getVerificationCode()
	{
		return verificationCode;
	}
	
	public void readXml (XmlTag messageTag)
	{
		contextUuid = messageTag.getAttributeOrEmpty ("ContextUuid");
		videoConsultationUuid = messageTag.getAttributeOrEmpty ("VideoConsultationUuid");
		verificationCode = messageTag.getAttribute ("VideoConsultationVerificationCode", "");
	}

	public String getTagName()
	{
		return "StartVideoConsultation";
	}

	public boolean isValid(XmlTag subReq)
	{
		return true;
	}
	
	public boolean isNew()
	{
		return false;
	}
}
