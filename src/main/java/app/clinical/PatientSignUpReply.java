/*
 * Parses the PatientSignUpReply message for the sign-up flow. Of the attributes it reads, only
 * ErrorCode is kept and exposed through getErrorCode, which returns -1 until readXml has run.
 */
package app.clinical;

public final class PatientSignUpReply implements ReplyMessage
{
  private int errorCode = -1;

  public PatientSignUpReply()
  {
    new SmartList<String>();
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  @Override
  public void readXml(XmlTag reply) throws BookingException
  {
    errorCode = reply.getInt("ErrorCode");

    reply.getAttributeValue("SuggestedUsername");

    String subbedOrgsStr = reply.getAttributeValue("OrganisationsSubscribedTo");
    StringUtils.splitToList(subbedOrgsStr, "\u00AC");
  }

  @Override
  public String getTagName()
  {
    return "PatientSignUpReply";
  }

  @Override
  public boolean isValid(XmlTag msg)
  {
    return true;
  }
}
