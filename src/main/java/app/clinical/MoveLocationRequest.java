/*
 * Sends a patient's location move. buildXml wraps the move's record in a SaveLocationMove tag,
 * getCachedItem exposes the same move object, and getViewModel supplies a fresh
 * SaveLocationMoveReply for the answer.
 */
package app.clinical;

/**
 * Request to save a patient's move from one location to another.
 */
public final class MoveLocationRequest extends CachedDataSummary
{
	private LocationMove patient = null;

	public MoveLocationRequest(LocationMove mObj)
	{
		patient = mObj;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new SaveLocationMoveReply();
	}

	@Override
	public boolean isNew()
	{
		return false;
	}

	@Override
	public String getPatientId()
	{
		// Builds readable text of the form "Moving a patient from X to Y.", using a fallback
		// description for unknown locations, then HTML-encodes it.
		String description = "Moving a patient";
		description += " from " + Location.getDescriptionOrUnknown( patient.getOldLocationUniqueId());
		description += " to " + Location.getDescriptionOrUnknown( patient.getNewLocationUniqueId());
		description += ".";
		return HtmlEntities.encodeHtml(description);
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag message = new XmlTag("SaveLocationMove");
		message.addChildTag(patient.toRecord(true));
		return message;
	}

	@Override
	public BaseEntity getCachedItem()
	{
		return patient;
	}
}
