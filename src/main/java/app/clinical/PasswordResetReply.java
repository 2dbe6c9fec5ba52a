/*
 * Reads a PasswdResetReply: the PasswdResetError value, defaulting to -1, and the Key attribute,
 * defaulting to empty. The same defaults hold before readXml runs, and every reply counts as
 * valid.
 */
package app.clinical;

public class PasswordResetReply implements ReplyMessage, LookupConstants {
	private int errorCode = -1;
	private String key = "";

	public PasswordResetReply() {
	}

	public String getKey() {
		return this.key;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	@Override
	public void readXml(XmlTag tag) throws BookingException {
		this.errorCode = tag.getIntOr("PasswdResetError", -1);
		this.key = tag.getAttribute("Key", "");
	}

	@Override
	public boolean isValid(XmlTag tag) {
		return true;
	}

	@Override
	public String getTagName() {
		return "PasswdResetReply";
	}
}
