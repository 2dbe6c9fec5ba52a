/*
 * Sends the background patient's ID in a CheckPatientAppGroups tag and keeps the reply's
 * ResetCaches flag. Callers read that flag through shouldResetCaches once readXml has handled the
 * reply.
 */
package app.clinical;

/**
 * Asks the server whether the caches for the background patient need resetting.
 */
public class CheckPatientAppGroupsRequest extends MessageRequestBase {

	/**
	 * Stays false until readXml has handled a reply.
	 */
	private boolean resetCaches = false;

	@Override
	protected void writeFields(XmlTag xml) {
		xml.setAttribute("patientId", Session.getBackgroundPatientId());
	}

	public boolean shouldResetCaches() {
		return resetCaches;
	}

	@Override
	public void readXml(XmlTag xml) {
		resetCaches = xml.getBooleanAttr("ResetCaches");
	}

	@Override
	public String getTagName() {
		return "CheckPatientAppGroups";
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

	@Override
	public boolean isNew() {
		return false;
	}
}
