/*
 * Request message with the SoftwareUpdateApkRequest tag and an empty body, answered by a new
 * SoftwareUpdateApkRequestReply. It is dirty only while MobileTimedCache is enabled, and is never
 * saved, active or locked.
 */
package app.clinical;

public final class SoftwareUpdateApkRequest extends ApiMessage {

	@Override
	public String getTagName() {
		return "SoftwareUpdateApkRequest";
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public void writeContent(XmlTag xml) {
	}

	@Override
	public ReplyMessage getViewModel() {
		return new SoftwareUpdateApkRequestReply();
	}

	@Override
	public boolean isSaved() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return MobileTimedCache.isEnabled();
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isLocked() {
		return false;
	}
}
