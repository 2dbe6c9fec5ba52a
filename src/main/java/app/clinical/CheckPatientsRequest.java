package app.clinical;

/**
 * Asks which of the given patients have been deducted; the reply updates their stored flags.
 */
public final class CheckPatientsRequest extends XmlMessage
{
	private SmartList<String> patientUniqueIds = null;

	public CheckPatientsRequest(SmartList<String> patientUniqueIds)
	{
		this.patientUniqueIds = patientUniqueIds;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new CheckPatientsReplyParser(patientUniqueIds);
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag tag = new XmlTag("CheckPatients");
		XmlTag ids = new XmlTag("UniqueIdsList");
		ids.setValue(SmartList.join(patientUniqueIds, ","));
		tag.addChildTag(ids);
		return tag;
	}
}
