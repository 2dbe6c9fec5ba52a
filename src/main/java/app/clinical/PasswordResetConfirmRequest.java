/*
 * Sends a username and verification token to the server in a PasswdResetConfirmCode record and
 * expects a PasswdResetConfirmCode reply. Apart from getRecord and isDirty, every model method
 * returns a fixed value.
 */
package app.clinical;

/**
 * Request object sent to the server when user attempts to confirm the
 * password reset request
 *
 */
public class PasswordResetConfirmRequest implements PatientRecordModel, LookupConstants {

	private String username = null;
	private String verificationToken = null;

	public PasswordResetConfirmRequest(String username, String verificationToken) {
		this.username = username;
		this.verificationToken = verificationToken;
	}

	@Override
	public ReplyMessage getViewModel() {
		return new PasswdResetConfirmCodeReply();
	}

	@Override
	public long getTimestamp() {
		// This method is not meant to be called; a call is logged and returns -1.
		Logger.logInvalidMethod();
		return -1;
	}

	@Override
	public XmlTag getRecord() {
		XmlTag saveRecord = new XmlTag("PasswdResetConfirmCode");
		saveRecord.setAttribute("PasswdResetUsername", username);
		saveRecord.setAttribute("PasswdResetVerificationToken", verificationToken);

		return saveRecord;
	}

	@Override
	public boolean isDirty() {
		// Dirtiness follows the timed cache rather than any state of this request, so the request
		// is dirty exactly while MobileTimedCache.isEnabled holds.
		return MobileTimedCache.isEnabled();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isChanged() {
		return false;
	}

	@Override
	public boolean isSaved() {
		return false;
	}

	@Override
	public boolean isNew() {
		return false;
	}
}
