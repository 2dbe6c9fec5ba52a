/*
 * Models a prescription with its date, organisation id, ETP id, pharmacy details and authorisation
 * date, along with a list of issued items held as nested PrescriptionIssue entities. readFields
 * fills the fields from tag attributes and builds one issue from each "Issue" child, and
 * writeFields writes the same attributes and adds each issue's record as a child tag. The
 * organisation is either set directly or found by id through the session's background patient.
 */
package app.clinical;

import java.util.ArrayList;

public final class Prescription extends ClinicalEntity implements HasDtEvent {
	private DateTime dt;
	private String orgUniqueId;
	private String etpUuid;
	private String pharmacyName;
	private String pharmacyAddress;
	private SmartList<PrescriptionIssue> issues;
	private Organisation organisation;
	private DateTime dtAuthorised;

	/**
	 * dtAuthorised starts empty, while readFields falls back to unknown when DtAuthorised is
	 * missing.
	 */
	public Prescription() {
		this.dt = DateTime.unknown();
		this.orgUniqueId = "";
		this.etpUuid = "";
		this.pharmacyName = "";
		this.pharmacyAddress = "";
		this.issues = new SmartList<>();
		this.organisation = null;
		this.dtAuthorised = DateTime.empty();
	}

	public Prescription newEmptyInstance() {
		return new Prescription();
	}

	/**
	 * Issues are appended to the list the instance already holds; the list is not cleared first.
	 */
	public void readFields(XmlTag tag) {
		this.dt = tag.getDateTimeOrAttr("Dt", DateTime.unknown());
		this.orgUniqueId = tag.getAttribute("OrgUniqueId", "");
		this.etpUuid = tag.getAttribute("EtpUuid", "");
		this.pharmacyName = tag.getAttribute("PharmacyName", "");
		this.pharmacyAddress = tag.getAttribute("PharmacyAddress", "");
		this.dtAuthorised = tag.getDateTimeOrAttr("DtAuthorised", DateTime.unknown());
		ArrayList<XmlTag> tags = tag.getChildrenNamed("Issue");

		for(int i = 0; i < tags.size(); ++i) {
			XmlTag child = tags.get(i);
			// Each child goes through processXml on a new PrescriptionIssue, which then fills it
			// through readFields.
			ClinicalEntity obj = new PrescriptionIssue();
			obj.processXml(child);
			this.issues.add((PrescriptionIssue)obj);
		}

	}

	/**
	 * Each issue is written with the same isPartialData flag as its parent.
	 */
	public void writeFields(XmlTag parent, boolean isPartialData) {
		parent.setDateTimeAttr("Dt", this.dt);
		parent.setAttribute("OrgUniqueId", this.orgUniqueId);
		parent.setAttribute("EtpUuid", this.etpUuid);
		parent.setAttribute("PharmacyName", this.pharmacyName);
		parent.setAttribute("PharmacyAddress", this.pharmacyAddress);
		parent.setDateTimeAttr("DtAuthorised", this.dtAuthorised);

		for(int i = 0; i < this.issues.size(); ++i) {
			parent.addChildTag(this.issues.get(i).toRecord(isPartialData));
		}

	}

	public DateTime getDtAuthorised() {
		return this.dtAuthorised;
	}

	public String getEtpUuid() {
		return this.etpUuid;
	}

	public SmartList<PrescriptionIssue> getIssues() {
		return this.issues;
	}

	/**
	 * If no organisation has been set, a lookup through the background patient runs on every call;
	 * its result is not stored.
	 */
	public Organisation getOrganisation() {
		return this.organisation != null ? this.organisation : Session.getBackgroundPatient().findOrganisationByUid(this.orgUniqueId);
	}

	public String getOrgUniqueId() {
		return this.orgUniqueId;
	}

	public String getPharmacyAddress() {
		return this.pharmacyAddress;
	}

	public String getPharmacyName() {
		return this.pharmacyName;
	}

	/**
	 * Both null and "" count as having no ETP id.
	 */
	public boolean hasEtpUuid() {
		return !StringUtils.isEmpty(this.etpUuid);
	}

	public void setOrganisation(Organisation org) {
		this.organisation = org;
	}

	public void setEtpUuid(String etpUuid) {
		this.etpUuid = etpUuid;
	}

	public String getTagName() {
		return "Prescription";
	}

	public void setPharmacyAddress(String pharmacyAddress) {
		this.pharmacyAddress = pharmacyAddress;
	}

	public void setPharmacyName(String pharmacyName) {
		this.pharmacyName = pharmacyName;
	}

	public DateTime getDtEvent() {
		return this.dt;
	}

	/**
	 * A single issued drug, with drug, quantity and dose attributes that default to "" when
	 * missing.
	 */
	public static class PrescriptionIssue extends ClinicalEntity {
		private String drug;
		private String quantity;
		private String dose;

		public void readFields(XmlTag tag) {
			this.drug = tag.getAttribute("Drug", "");
			this.quantity = tag.getAttribute("Quantity", "");
			this.dose = tag.getAttribute("Dose", "");
		}

		public void writeFields(XmlTag parent, boolean isPartialData) {
			parent.setAttribute("Drug", this.drug);
			parent.setAttribute("Quantity", this.quantity);
			parent.setAttribute("Dose", this.dose);
		}

		public PrescriptionIssue newEmptyInstance() {
			return new PrescriptionIssue();
		}

		public PrescriptionIssue() {
			this.drug = "";
			this.quantity = "";
			this.dose = "";
		}

		public String getDose() {
			return this.dose;
		}

		public String getDrug() {
			return this.drug;
		}

		public String getQuantity() {
			return this.quantity;
		}

		public String getTagName() {
			return "Issue";
		}
	}
}
