/*
 * Sends a pending mass vaccination's save record inside a SaveMassVacc tag as an online request.
 * The pending item is removed locally once the reply carries text.
 */
package app.clinical;

/**
 * Submits a pending mass vaccination to the server.
 */
public final class SaveMassVaccRequest extends MessageRequestBase implements RecordSource {

	private VaccinationPending massVaccination = null;

	private String response = null;

	public SaveMassVaccRequest(VaccinationPending massVaccination) {
		this.massVaccination = massVaccination;
	}

	@Override
	public String getPatientId() {
		// Reports the vaccination's description as the patient ID.
		return massVaccination.getDescription();
	}

	@Override
	protected void writeFields(XmlTag xml) {
		xml.addChildTag(massVaccination.toSaveRecord());
	}

	public String getResponse() {
		return response;
	}

	@Override
	public void readXml(XmlTag xml) {
		response = xml.getValue();
		// An empty or missing reply value leaves the pending vaccination stored in the record
		// service.
		if (!StringUtils.isNullOrEmpty(response)) {
			// Drop the pending vaccination from the record service.
			RecordService.getInstance().deleteStorable(massVaccination);
		}
	}

	@Override
	public String getTagName() {
		return "SaveMassVacc";
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

	@Override
	public boolean isNew() {
		return true;
	}

	@Override
	public boolean isOnline() {
		return true;
	}
}
