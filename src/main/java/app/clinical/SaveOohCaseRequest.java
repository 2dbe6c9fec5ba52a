/*
 * Wraps an out-of-hours case in a SaveOohCase message that carries the case's record, and pairs it
 * with a SaveOohCaseReplyHandler for the same case to process the reply.
 */
package app.clinical;

/**
 * Request to save an out-of-hours case with its events.
 */
public final class SaveOohCaseRequest extends CachedDataSummary
{
	private OohCase oohCase = null;

	public SaveOohCaseRequest(OohCase oohCase)
	{
		this.oohCase = oohCase;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new SaveOohCaseReplyHandler(oohCase);
	}

	@Override
	public String getPatientId()
	{
		// The whole text is escaped as HTML entities, so markup characters in the case name's sort
		// form stay plain text.
		return HtmlEntities.encodeHtml("Out of Hours Case for " + oohCase.getName().getSortName());
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag message = new XmlTag("SaveOohCase");
		message.addChildTag(oohCase.toRecord(true));
		return message;
	}

	@Override
	public BaseEntity getCachedItem()
	{
		return oohCase;
	}
}
