/*
 * Records a staff member's responsibility for a patient over a date range, with a numeric type and
 * a taken flag. It is sent through a ResponsibilityRequestMessage built from the record itself.
 * Fields come in through readFields and go out through writeFields, and getResponsibilityTypeName
 * turns the type number into a label.
 */
package app.clinical;

/**
 * Screen for handling responsibility changes. Handles the
 * "Responsibility" xml data tag.
 *
 */
public final class Responsibility extends RefreshableScreen {
	private DateTime dtStart = DateTime.defaultStart();
	private DateTime dtEnd = DateTime.defaultEnd();
	private String responsibleStaffUniqueId = "";
	/**
	 * -1 marks an unset type; getResponsibilityTypeName maps it, like any value outside 1 to 6, to
	 * the unknown label.
	 */
	private int responsibilityType = -1;
	private boolean takenResponsibility = false;
	private String patientUniqueId = "";

	public Responsibility() {}

	@Override
	public void readFields(XmlTag source) {
		dtStart = source.getDateTimeAttrLegacy("DtStart");
		dtEnd = source.getDateTimeAttrLegacy("DtEnd");
		responsibleStaffUniqueId = source
				.getAttributeValue("ResponsibleStaffUniqueId");
		responsibilityType = source.getInt("ResponsibilityType");
		patientUniqueId = source.getAttributeValue("PatientUniqueId");
		takenResponsibility = source.getBooleanAttr("TakenResponsibility");
	}

	@Override
	public boolean isActive() {
		return !getDirty();
	}

	@Override
	public void writeFields(XmlTag target, boolean writeAll) {
		// Dates and strings are written only when present, but the type is always written, so an
		// unset type goes out as -1.
		target.setDateTimeIfPresent("DtStart", dtStart);
		target.setDateTimeIfPresent("DtEnd", dtEnd);
		target.setStringIfNotEmpty("ResponsibleStaffUniqueId", responsibleStaffUniqueId);
		target.setInt("ResponsibilityType", responsibilityType);
		target.setStringIfNotEmpty("PatientUniqueId", patientUniqueId);
		// The taken flag is written with setYesFlag and read back by readFields through
		// getBooleanAttr.
		target.setYesFlag("TakenResponsibility", takenResponsibility);
	}

	@Override
	public SmartList<String> getSearchFields() { return(new SmartList<String>()); }

	@Override
	public void applyData(XmlTag returnData) {
		processXml(returnData);
	}

	@Override
	public XmlTag getData() { return(this.toSendRecord()); }

	@Override
	public CachedDataSummary getQuery() { return(new ResponsibilityRequestMessage(this)); }

	public static String getResponsibilityTypeName(int type) {
		// Types 1 to 6 map to fixed English labels that are not localized; for example 4 gives
		// "Junior Doctor".
		switch (type) {
			case 1:
				return "Nurse";
			case 2:
				return "Doctor";
			case 3:
				return "Secondary Carer";
			case 4:
				return "Junior Doctor";
			case 5:
				return "Treating Clinician";
			case 6:
				return "Other";
			default:
				return "<<Unknown Responsibility Type>>";
		}
	}

	public DateTime getDtEnd() { return(dtEnd); }

	public DateTime getDtStart() { return(dtStart); }

	public int getResponsibilityType() { return(responsibilityType); }

	public String getResponsibleStaffUniqueId() { return(responsibleStaffUniqueId); }

	@Override
	public String getPatientUniqueId() {
		return patientUniqueId;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new Responsibility();
	}

	@Override
	public void setPatient(Patient owner) {
		// Only the patient's unique id is kept.
		patientUniqueId = owner.getUniqueId();
	}

	@Override
	public boolean isOnline() { return(false); }

	@Override
	public boolean isSynchronised() { return(false); }

	@Override
	public String getTagName() {
		return("Responsibility");
	}

	@Override
	public int getRevision() {
		return(56);
	}

	@Override
	public String getStatusText() {
		return("Responsibility");
	}


	@Override
	public boolean hasPendingChanges() { return(false); }
}
