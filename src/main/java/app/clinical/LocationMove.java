/*
 * Carries a patient's move from one location to another as a screen record with three unique ids,
 * stored under a "LocationMove" tag. getQuery wraps the record in a MoveLocationRequest, getData
 * supplies its XML through toSendRecord, and applyData feeds the reply back through processXml.
 */
package app.clinical;

public final class LocationMove extends RefreshableScreen {
	private String patientUniqueId = "";
	private String oldLocationUniqueId = "";
	private String newLocationUniqueId = "";

	public LocationMove() {}

	@Override
	public void readFields(XmlTag source) {
		this.patientUniqueId = source.getAttributeValue("PatientUniqueId");
		this.newLocationUniqueId = source.getAttributeValue("NewLocationUniqueId");
		this.oldLocationUniqueId = source.getAttributeValue("OldLocationUniqueId");
	}

	@Override
	public boolean isActive() {
		// Counts as active only while getDirty reports no unsaved changes.
		return !getDirty();
	}

	@Override
	public void writeFields(XmlTag target, boolean writeAll) {
		// Empty ids are omitted from the written tag.
		target.setStringIfNotEmpty("PatientUniqueId", patientUniqueId);
		target.setStringIfNotEmpty("NewLocationUniqueId", newLocationUniqueId);
		target.setStringIfNotEmpty("OldLocationUniqueId", oldLocationUniqueId);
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
	public CachedDataSummary getQuery() { return(new MoveLocationRequest(this)); }

	public String getNewLocationUniqueId() { return(newLocationUniqueId); }

	public String getOldLocationUniqueId() { return(oldLocationUniqueId); }

	@Override
	public String getPatientUniqueId() {
		return patientUniqueId;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new LocationMove();
	}

	@Override
	public void setPatient(Patient owner) {
		// Only the patient's unique id is kept, not the Patient object.
		patientUniqueId = owner.getUniqueId();
	}

	/**
	 * isOnline, isSynchronised and hasPendingChanges all return false for this record.
	 */
	@Override
	public boolean isOnline() { return(false); }

	@Override
	public boolean isSynchronised() { return(false); }

	@Override
	public String getTagName() {
		return("LocationMove");
	}

	@Override
	public int getRevision() {
		return(59);
	}

	@Override
	public String getStatusText() {
		return("Location Move");
	}


	@Override
	public boolean hasPendingChanges() { return(false); }
}
