/*
 * Sends the message string as the flagged value of a "SignAlibabaMessage" tag and keeps the
 * reply's tag value as the response.
 */
package app.clinical;

public final class SignAlibabaMessageRequest extends MessageRequestBase {

	public SignAlibabaMessageRequest(String request) {
		message = request;
	}

	@Override
	protected void writeFields(XmlTag xml) {
		xml.setValueFlagged(message);
	}

	public String getTagName() {
		return "SignAlibabaMessage";
	}

	public String getResponse() {
		return response;
	}

	@Override
	public void readXml(XmlTag xml) {
		response = xml.getValue();
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	private String message = "";
	/**
	 * Stays empty until readXml runs.
	 */
	private String response = "";

}
