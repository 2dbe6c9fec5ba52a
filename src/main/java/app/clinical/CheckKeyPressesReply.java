/*
 * Parses the CheckKeyPressesEnabledReply message and keeps its KeyPressAuditsEnabled attribute, so
 * callers can ask whether key-press auditing is on; the flag stays false until readXml runs.
 */
package app.clinical;

public class CheckKeyPressesReply implements ReplyMessage
{
  private boolean keyPressAuditsEnabled = false;

  public boolean getKeyPressAuditsEnabled()
  {
    return keyPressAuditsEnabled;
  }

  @Override
  public void readXml(XmlTag reply) throws BookingException
  {
    keyPressAuditsEnabled = reply.getBooleanAttr("KeyPressAuditsEnabled");
  }

  @Override
  public String getTagName()
  {
    return "CheckKeyPressesEnabledReply";
  }

  @Override
  public boolean isValid(XmlTag msg)
  {
    return true;
  }
}
