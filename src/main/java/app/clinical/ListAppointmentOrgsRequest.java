/*
 * Sends a ListAppointmentOrgs message carrying one patient's unique id. readXml turns every child
 * tag of the reply into an Organisation. Every reply counts as valid, and the request is not
 * retried.
 */
package app.clinical;

import java.util.ArrayList;

public class ListAppointmentOrgsRequest extends MessageRequestBase {
	private String patientUniqueId = null;
	private SmartList<Organisation> orgs = null;

	public ListAppointmentOrgsRequest(String patientUniqueId) {
		this.patientUniqueId = patientUniqueId;
	}

	@Override
	protected void writeFields(XmlTag tag) {
		tag.setAttribute("PatientUniqueId", this.patientUniqueId);
	}

	/**
	 * Null until readXml runs. Each readXml call replaces it with a new list, so an earlier list
	 * is not added to.
	 */
	public SmartList<Organisation> getOrgs() {
		return this.orgs;
	}

	@Override
	public void readXml(XmlTag tag) {
		// A reply with no children yields an empty list rather than null.
		this.orgs = new SmartList<>();
		ArrayList children = tag.getChildren();

		for (int i = 0; i < children.size(); ++i) {
			XmlTag child = (XmlTag) children.get(i);
			Organisation org = new Organisation();
			org.processXml(child);
			this.orgs.add(org);
		}

	}

	@Override
	public String getTagName() {
		return "ListAppointmentOrgs";
	}

	@Override
	public boolean isValid(XmlTag tag) {
		return true;
	}

	@Override
	public boolean isRetryable() {
		return false;
	}
}
