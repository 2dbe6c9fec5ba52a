/*
 * Stores a named, reusable list of codes as an XML record with a soft-delete flag. create gives a
 * new preset its unique id and fields. applyData and readFields load the same attributes that
 * writeFields emits, and getData serialises through toRecord(false). Search matches on the name
 * only, and any preset not marked deleted reports pending changes.
 */
package app.clinical;

public final class GraphPreset extends RefreshableScreen {

	private String name = "";
	private SmartList<String> codes = new SmartList<String>();
	private boolean deleted = false;

	public static GraphPreset create(String name, SmartList<String> lsysCodes) {
		GraphPreset graphPreset = new GraphPreset();
		graphPreset.generateUniqueId();
		graphPreset.name = name;
		// The caller's list object itself is kept, so later changes to that list show up in this
		// preset.
		graphPreset.codes = lsysCodes;
		return graphPreset;
	}

	@Override
	public void readFields(XmlTag xml) {
		// The name is persisted under the "Name" attribute.
		name = xml.getAttributeValue("Name");
		codes = xml.getValues("Code");
		deleted = xml.getBooleanAttr("deleted");
	}

	@Override
	public void writeFields(XmlTag xml, boolean optimistic) {
		xml.setAttribute("Name", name);
		xml.addChildValues("Code", codes);
		xml.setYesFlag("deleted", deleted);
	}

	@Override
	public SmartList<String> getSearchFields() {
		return SmartList.singleton(name);
	}

	@Override
	public void applyData(XmlTag xml) {
		readFields(xml);
	}

	@Override
	public XmlTag getData() {
		return toRecord(false);
	}

	@Override
	public CachedDataSummary getQuery() {
		Logger.logWarning("Should not call factorySaveMessageBuilder for this type of storable");
		// Presets are not built through this query path; the call only logs a warning and yields
		// null.
		return null;
	}

	public SmartList<String> getCodes() {
		return codes;
	}

	public boolean isMarkedDeleted() {
		return this.deleted;
	}

	public void setCodes(SmartList<String> codes) {
		this.codes = codes;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new GraphPreset();
	}

	@Override
	public boolean hasPendingChanges() {
		return !isMarkedDeleted();
	}

	@Override
	public boolean isActive() {
		return true;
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
		return "GraphPreset";
	}

	@Override
	public String getPatientUniqueId() {
		return null;
	}

	@Override
	public String getTagName() {
		return "GraphPreset";
	}

	@Override
	public int getRevision() {
		return 66;
	}
}
