/*
 * Builds a server request that switches app sharing on or off for one care episode, writing the
 * episode's unique id and the Share flag as a yes/no value. The reply body is not read, and every
 * reply counts as valid.
 */
package app.clinical;

public class ChangePatientAppSharingConsentRequest extends MessageRequestBase {

	private String uniqueId = null;
	private boolean share = false;

	public ChangePatientAppSharingConsentRequest(CareEpisode careEpisode, boolean share) {
		this.uniqueId = careEpisode.getUniqueId();
		this.share = share;
	}

	@Override
	public void writeFields(XmlTag xml) {
		xml.setAttribute("CarUniqueId", uniqueId);
		xml.setYesNo("Share", share);
	}

	@Override
	public String getTagName() {
		return "ChangePatientAppSharingConsent";
	}

	@Override
	public void readXml(XmlTag xml) {
		// do nothing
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
