/*
 * Reads the ErrorCode and CommunicationMethod integers from a RequestUsernameEmailReply response;
 * both getters return -1 until readXml has run.
 */
package app.clinical;

public class RequestUsernameEmailReply implements ResponseHandler {

    /**
     * -1 marks a value not yet read.
     */
    private int errorCode = -1;
    private int communicationMethod = -1;

    public int getCommunicationMethod() {
        return communicationMethod;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void readXml(XmlTag reader) throws BookingException {
        errorCode = reader.getInt("ErrorCode");
        communicationMethod = reader.getInt("CommunicationMethod");
    }

    @Override
    public String getTagName() {
        return "RequestUsernameEmailReply";
    }

    @Override
    public boolean isValid(XmlTag reader) {
        return true;
    }

}
