/*
 * Holds one link between a contract indicator and a template, with action text and deleted and
 * system-wide flags, stored as a "QofAlertTemplateLink" XML record. readFields fills the fields
 * from a tag's attributes and writeFields writes them back under the same names, leaving empty
 * strings out, so the two methods must change together when a field is added. applyData and
 * getData go through the inherited processXml and toRecord(false) rather than touching the fields
 * directly.
 */
package app.clinical;

import java.util.HashMap;

public class AlertTemplateLink extends RefreshableScreen {

	/**
	 * Shared by every instance; lockRegistry synchronizes on this map.
	 */
	private static HashMap<String, AlertTemplateLink> registry = new HashMap<String, AlertTemplateLink>();
	private String contractIndicatorUniqueId = null;
	private String templateUniqueId = null;
	private String actionText = null;
	private boolean deleted = false;
	private boolean systemWide = false;
	public static void lockRegistry() {
		synchronized(registry) {
			return;
		}
	}
	public void readFields(XmlTag rec) {
		this.contractIndicatorUniqueId = rec.getAttributeOrEmpty("ContractIndicatorUniqueId");
		this.templateUniqueId = rec.getAttributeOrEmpty("TemplateUniqueId");
		this.actionText = rec.getAttributeOrEmpty("ActionText");
		this.deleted = rec.getBooleanAttr("IsDeleted");
		this.systemWide = rec.getBooleanAttr("IsSystemWide");
	}
	public void writeFields(XmlTag record, boolean live) {
		record.setStringIfNotEmpty("ContractIndicatorUniqueId", this.contractIndicatorUniqueId);
		record.setStringIfNotEmpty("TemplateUniqueId", this.templateUniqueId);
		record.setStringIfNotEmpty("ActionText", this.actionText);
		record.setYesFlag("IsDeleted", this.deleted);
		record.setYesFlag("IsSystemWide", this.systemWide);
	}
	public int getRevision() {
		return 54;
	}
	/**
	 * The link is indexed by its own unique id only.
	 */
	public SmartList<String> getSearchFields() {
		SmartList<String> fields=new SmartList<String>();
		fields.add(this.getUniqueId());
		return fields;
	}
	public void applyData(XmlTag tag) {
		this.processXml(tag);
	}
	public XmlTag getData() {
		return this.toRecord(false);
	}
	public ClinicalEntity newEmptyInstance() {
		return new AlertTemplateLink();
	}
	/**
	 * Reports pending changes only while the link is not marked deleted.
	 */
	public boolean hasPendingChanges() {
		return this.deleted == false;
	}
	public boolean isActive() {
		return true;
	}
	public boolean isOnline() {
		return false;
	}
	public boolean isSynchronised() {
		return false;
	}
	public String getStatusText() {
		return "QofAlertTemplateLink";
	}
	public SummaryBlock getQuery() {
		return null;
	}
	public String getPatientUniqueId() {
		return null;
	}
	public String getTagName() {
		return "QofAlertTemplateLink";
	}
	
}
