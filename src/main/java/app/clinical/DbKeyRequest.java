/*
 * Asks for a unit's organisation key by sending the unit ID as the UnitID attribute of a
 * RequestDbKey tag, without authentication or encryption. readXml decodes the reply's OrgEncKey
 * attribute through EncodingUtils.
 */
package app.clinical;

public final class DbKeyRequest extends MessageRequestBase {

	private String unitId = "";
	private String orgEncKey = "";

	public DbKeyRequest(String unitId) {
		this.unitId = unitId;
	}

	@Override
	protected void writeFields(XmlTag e) {
		e.setAttribute("UnitID", unitId);
	}

	public String getOrgEncKey() {
		return orgEncKey;
	}

	@Override
	public void readXml(XmlTag root) {
		orgEncKey = EncodingUtils.decode(root.getAttribute("OrgEncKey", ""));
	}

	@Override
	public String getTagName() {
		return "RequestDbKey";
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public boolean isValid(XmlTag root) {
		return true;
	}

	@Override
	public boolean requiresEncryption() {
		return false;
	}
}
