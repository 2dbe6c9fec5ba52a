/*
 * Checks an AuditPatientActionReply by comparing its UniqueId attribute with the id passed to the
 * constructor. readXml reads nothing, so a reply gives only the pass or fail result of isValid.
 */
package app.clinical;

public class AuditPatientActionVerifier implements ReplyMessage {
	private String expectedUniqueId = null;

	public AuditPatientActionVerifier(String expectedUniqueId) {
		this.expectedUniqueId = expectedUniqueId;
	}

	@Override
	public void readXml(XmlTag tag) throws BookingException {
	}

	@Override
	public boolean isValid(XmlTag tag) {
		String receivedId = tag.getAttributeValue("UniqueId");
		// A missing or empty UniqueId fails before the comparison. Any mismatch is logged with
		// both ids and then returned as false.
		boolean matches = !StringUtils.isEmpty(receivedId) && receivedId.equals(this.expectedUniqueId);
		if (!matches) {
			AppLogger.logInfo("ID received from server [" + receivedId + "] is different to ID on client [" + this.expectedUniqueId + "]");
		}

		return matches;
	}

	@Override
	public String getTagName() {
		return "AuditPatientActionReply";
	}
}
