/*
 * Reads the CompleteLogonReply and applies its fields to app state. This covers the kill switch,
 * the install id, the shared-device flag, the database charset, the stored token, the key type,
 * piggybacks, the org key and the on-site staff. isValid accepts every reply.
 */
package app.clinical;

public class LogonReplyHandler implements ReplyMessage {
	/** The status from the logon reply */
	private int status = -1;

	public int getStatus() {
		return this.status;
	}

	@Override
	public void readXml(XmlTag tag) throws BookingException {
		this.status = tag.getInt("Status");
		Logger.logAll("CompleteLoginReply status = ", this.status);
		// Status 107 triggers the kill switch, but the reply is still read to the end.
		if (this.status == 107) {
			AppState.handleKillSwitch();
		}
		String deviceName = tag.getAttributeValue("DeviceName");
		AppState.saveInstallId(deviceName);
		boolean shared = tag.getBooleanOr("DeviceShared", false);
		AppState.setApprovalFlag(shared);
		// A shared device also enrolls fingerprint authentication.
		if (shared) {
			FingerprintAuth2 f = FingerprintAuth.getInstance();
			f.enroll();
		}
		String databaseCharset = tag.getAttribute("DatabaseCharset", "");
		AppState.setDbCharset(databaseCharset);
		// The stored token file and the password hash are dropped for any status other than 103 or
		// 107, when a token exists.
		if (this.status != 103 && this.status != 107 &&
				AppState.getPrimaryToken() != null) {
			//Drop the stored token unless the status is 103 or 107
			FileUtils2.getFileStore().delete(AppState.getPrimaryToken());
			AppState.setPasswordHash(null);
		}
		if (UserKeyPreference.getCurrentKeyType() == 1) {
			boolean keySaved = tag.getBooleanOr("KeySaved", false);
			if (keySaved) {
				UserKeyPreference.forceKeyType(AppState.getUsername());
			}
		}
		MobileTimedCache.enabled = tag.getBooleanAttr("PiggybacksAllowed");
		DatabaseService svc = DatabaseService.getInstance();
		// The org key is decoded and cached only while database id 4 is not yet present.
		if (!svc.hasDatabaseId(4)) {
			String encKey = tag.getAttribute("OrgEncKey", "");
			encKey = KeyCodec.decode(encKey);
			AppState.getSettings().setOrgEncKey(encKey);
			Logger.log("Cached org db key as it's not initted yet");
		}
		SmartList<String> onSiteStaff = tag.getValues("ActiveStaffId");
		StaffMembersSaver.saveStaffMembers(onSiteStaff);
	}

	@Override
	public String getTagName() {
		return "CompleteLogonReply";
	}

	/**
	 * True if the reply is valid and usable.
	 *
	 * @param reply The response from the server
	 */
	@Override
	public boolean isValid(XmlTag reply) {
		return true;
	}
}
