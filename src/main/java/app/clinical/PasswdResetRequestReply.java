/*
 * Reads the PasswdResetError and CommunicationMethod values from a reply, each -1 when absent, and
 * exposes them through getters; isValid accepts any reply.
 */
package app.clinical;

public class PasswdResetRequestReply implements ResponseHandler, LookupConstants {

	/**
	 * Both stay -1 until readXml runs.
	 */
	private int passwdResetError = -1;
	private int communicationMethod = -1;

	@Override
	public boolean isValid(XmlTag record) {
		return true;
	}

	public int getCommunicationMethod()
	{
		return communicationMethod;
	}

	public int getPasswdResetError()
	{
		return passwdResetError;
	}

	@Override
	public void readXml(XmlTag response) throws BookingException {
		this.passwdResetError = response.getIntOr("PasswdResetError", -1);
		this.communicationMethod = response.getIntOr("CommunicationMethod", -1);
	}

	@Override
	public String getTagName() {
		return "PasswdResetRequestReply";
	}

}
