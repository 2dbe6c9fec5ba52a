/*
 * Sends a ClinicalTask as a SendTask request whose record carries a Subject attribute taken from
 * the description captured at construction. The reply goes to a SendTaskReplyHandler for the same
 * task, and a reply is required.
 */
package app.clinical;

public class SendTaskScreen extends SummaryBlock
{
	private ClinicalTask task = null;
	private String subject = null;

	public SendTaskScreen(ClinicalTask task)
	{
		this.task = task;
		subject = task.getDescription();
	}

	@Override
	public ResponseHandler getResponseHandler()
	{
		return new SendTaskReplyHandler(task);
	}

	@Override
	public String getDebugInfo()
	{
		String s = "Task last updated on " + task.getLastUpdateText();
		String patientName = task.getPatientName();
		// The patient name is added, HTML-encoded, only when it is not null or empty.
		if(!StringUtils.isNullOrEmpty(patientName))
		{
			s += " for patient " + HtmlEntities.encodeHtml(patientName);
		}
		return s;
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag request = new XmlTag("SendTask");
		XmlTag entity = task.toRecord(true);
		entity.setAttribute("Subject", subject);
		request.addChildTag(entity);
		return request;
	}

	@Override
	public BaseEntity getCachedItem()
	{
		return task;
	}

	@Override
	public boolean isReplyRequired()
	{
		return true;
	}

}
