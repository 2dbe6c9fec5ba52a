/*
 * Holds the outcome codes of a clinical contact as six string ids that round-trip through an XML
 * tag of the same name: readFields fills them, writeFields emits them, and handleResult tells a
 * reference scanner which of them to skip.
 */
package app.clinical;

public final class ContactOutcome extends ClinicalEntity
	implements ResultHandler {
	/**
	 * Every id starts empty, and readFields sets any attribute missing from the tag back to empty.
	 */
	private String responsibleProfessionalUniqueId = "";
	private String treatmentCodeUniqueId = "";
	private String outcomeOfAttendanceId = "";
	private String operationStatusId = "";
	private String administrativeCategoryId = "";
	private String cancellationReasonId = "";

	public ContactOutcome() {}

	@Override
	public void readFields(XmlTag source) {
		responsibleProfessionalUniqueId = source.getAttributeOrEmpty(
			"ResponsibleProfessionalUniqueId");
		treatmentCodeUniqueId = source.getAttributeOrEmpty(
			"TreatmentCodeUniqueId");
		outcomeOfAttendanceId = source.getAttributeOrEmpty(
			"OutcomeOfAttendanceId");
		operationStatusId = source.getAttributeOrEmpty("OperationStatusId");
		administrativeCategoryId = source.getAttributeOrEmpty(
			"AdministrativeCategoryId");
		cancellationReasonId = source.getAttributeOrEmpty("CancellationReasonId");
	}

	@Override
	public void writeFields(XmlTag target, boolean writeAll) {
		// Empty ids are left out of the written tag, so an absent attribute reads back as the same
		// empty value.
		target.setStringIfNotEmpty("ResponsibleProfessionalUniqueId",
			responsibleProfessionalUniqueId);
		target.setStringIfNotEmpty("TreatmentCodeUniqueId", treatmentCodeUniqueId);
		target.setStringIfNotEmpty("OutcomeOfAttendanceId", outcomeOfAttendanceId);
		target.setStringIfNotEmpty("OperationStatusId", operationStatusId);
		target.setStringIfNotEmpty("AdministrativeCategoryId",
			administrativeCategoryId);
		target.setStringIfNotEmpty("CancellationReasonId", cancellationReasonId);
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new ContactOutcome();
	}

	@Override
	public void handleResult(EntityReferenceScanner sync) {
		// Only three of the six ids go to the scanner; the responsible professional, operation
		// status and administrative category ids are not registered.
		sync.addIgnoredKey(treatmentCodeUniqueId);
		sync.addIgnoredKey(outcomeOfAttendanceId);
		sync.addIgnoredKey(cancellationReasonId);
	}

	@Override
	public String getTagName() {
		return("ContactOutcome");
	}
}
