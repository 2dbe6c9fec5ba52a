/*
 * A triage record for a patient: category, patient category, triaging staff id, patient id, date
 * time and a cache flag, all read from and written to XML attributes. getData builds the outgoing
 * record with toSendRecord, and getQuery wraps the triage in a TriageSaveAction. The record counts
 * as active only while it is not dirty, and as having pending changes only when IncludeInCache is
 * set.
 */
package app.clinical;

public final class Triage
extends RefreshableScreen {

	
	private long triageCategory = 0;
	private String patientCategory = "";
	private String triagedByStaffId = "";
	private String patientUniqueId = null;
    /**
     * Starts empty; writeFields leaves the date out while it is not present.
     */
    private DateTime triageDateTime = DateTime.empty();
    private boolean includeInCache = false;

	@Override
	public void readFields(XmlTag xml) {
		triageCategory = xml.getLong("TriageCategory");
		patientCategory = xml.getAttributeValue("PatientCategory");
		triagedByStaffId = xml.getAttributeValue("TriagedByStaffUniqueId");
		patientUniqueId = xml.getAttributeValue("PatientUniqueId");
		triageDateTime = xml.getDateTimeAttrLegacy("TriageDateTime");
		// This flag alone decides hasPendingChanges.
		includeInCache = xml.getBooleanAttr("IncludeInCache");
	}
	@Override
	public boolean isActive() {
	    return !getDirty();
    }

	@Override
	public void writeFields(XmlTag xml, boolean getEverything) {
		// The category is always written, even when it is 0, while the string fields below are
		// left out when empty.
		xml.setLong("TriageCategory", triageCategory);
		xml.setStringIfNotEmpty("PatientCategory", patientCategory);
		xml.setStringIfNotEmpty("TriagedByStaffUniqueId", triagedByStaffId);
		xml.setStringIfNotEmpty("PatientUniqueId", patientUniqueId);
		xml.setDateTimeIfPresent("TriageDateTime", triageDateTime);
		xml.setYesFlag("IncludeInCache", includeInCache);
	}
	
	@Override
	public SmartList<String> getSearchFields() {
		return new SmartList<String>();
	}
	@Override
	public void applyData(XmlTag data) {
		processXml(data);
	}
	@Override
	public XmlTag getData() { return toSendRecord();}

	@Override
	public CachedDataSummary getQuery() {
		return new TriageSaveAction(this);
	}
	public long getTriageCategory() {
		return triageCategory;
	}
	public DateTime getTriageDateTime() {
		return triageDateTime;
	}
	@Override
	public String getPatientUniqueId() {
		return patientUniqueId;
	}
	@Override
	public Triage newEmptyInstance() {
		return new Triage();
	}
	@Override
	public boolean hasPendingChanges() {
		return includeInCache;
	}
	@Override
	public void setPatient(Patient patient) {
		// Only the patient's unique id is kept, and patient must not be null.
		patientUniqueId = patient.getUniqueId();
	}
	@Override
	public boolean isOnline() {
		return false;
	}
	@Override
	public boolean isSynchronised() {
		return false;
	}

	@Override
	public String getStatusText() {
		return "Triage";
	}

	@Override
	public String getTagName() {
		return "Triage";
	}
	@Override
	public int getRevision() {
		return 51;
	}
}
