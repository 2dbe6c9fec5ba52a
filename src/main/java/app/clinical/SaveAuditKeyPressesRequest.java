/*
 * Uploads recorded key events as child records of a SaveAuditKeyPresses tag, along with the
 * code-version CRC and the install ID, and expects a SaveAuditKeyPressesReply.
 */
package app.clinical;

/**
 * Keypress record upload request
 */
public final class SaveAuditKeyPressesRequest extends XmlMessage {

	private SmartList<AuditKeyEvent> auditKeyPresses = null;

	private String codeVersionCrc = null;

	public SaveAuditKeyPressesRequest(SmartList<AuditKeyEvent> auditKeyPresses, String codeVersionCrc) {
		this.auditKeyPresses = auditKeyPresses;
		this.codeVersionCrc = codeVersionCrc;
	}

	@Override
	public ReplyMessage getViewModel() {
		return new SaveAuditKeyPressesReply();
	}

	@Override
	public XmlTag buildXml() {
		XmlTag saveAuditKeyPresses = new XmlTag("SaveAuditKeyPresses");
		saveAuditKeyPresses.setAttribute("CodeVersionCrc", codeVersionCrc);
		saveAuditKeyPresses.setAttribute("ProviderID", AppState.getInstallId());
		// Events are added in list order through toRecord(true); an empty list gives a tag that
		// has only the two attributes.
		for (AuditKeyEvent auditKeyEvent : auditKeyPresses) {
			saveAuditKeyPresses.addChildTag(auditKeyEvent.toRecord(true));
		}
		return saveAuditKeyPresses;
	}

	@Override
	public boolean isNew() {
		return true;
	}
}
