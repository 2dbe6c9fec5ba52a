package app.clinical;

/**
 * Request to save a patient record: the record in save format, answered by a SavePatientReply
 * that carries the ids the server assigned.
 */
public final class SavePatientRequest extends CachedDataSummary
{
	private Patient patient = null;

	public SavePatientRequest(Patient patient)
	{
		this.patient = patient;
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new SavePatientReply(patient, new SmartList<SendTaskScreen>());
	}

	@Override
	public boolean isNew()
	{
		return false;
	}

	@Override
	public String getPatientId()
	{
		// The description names the patient, for the failure message of the save job.
		return HtmlEntities.encodeHtml("Patient record for " + patient.getCorrespondenceName());
	}

	@Override
	public XmlTag buildXml()
	{
		XmlTag message = new XmlTag("SavePatient");
		message.setAttribute("PatientUniqueId", patient.getUniqueId());
		message.addChildTag(patient.toSaveRecord());
		return message;
	}

	@Override
	public BaseEntity getCachedItem()
	{
		return patient;
	}
}
