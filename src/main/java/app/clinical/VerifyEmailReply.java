package app.clinical;

/**
 * Implements the response from a check email request message.
 */
public class VerifyEmailReply implements ReplyMessage {

  /**
   * -1 means the reply has not been read. getErrorMessage treats -1 as no error.
   */
  private int errorCode = -1;
  private int communicationMethod = -1;

  /**
   * Gets the communication method returned by the response.
   * @return The communication method, or <code>-1</code> if not given.
   */
  public int getCommunicationMethod() {
    return this.communicationMethod;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  /**
   * Gets the message describing the returned error code.
   * @return The error message, or <code>null</code> if there is no error code.
   */
  public String getErrorMessage() {
    // Returns null while errorCode is -1. Any other code is turned into a sign-up message.
    return this.errorCode == -1 ? null : SignUpUtil.getSignUpErrorMessage(this.errorCode);
  }

  @Override
  public void readXml(XmlTag rootTag) throws BookingException {
    this.errorCode = rootTag.getInt("ErrorCode");
    this.communicationMethod = rootTag.getInt("CommunicationMethod");
  }

  @Override
  public String getTagName() {
    return "VerifyEmailReply";
  }

  @Override
  public boolean isValid(XmlTag replyXml) {
    // Every reply is accepted.
    return true;
  }

}
