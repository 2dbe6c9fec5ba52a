/*
 * Reads the Status integer from a SaveAgreementsReply message. The status stays -1 until a reply
 * is read, and any reply is valid.
 */
package app.clinical;

public class SaveAgreementsResponse
  implements ResponseHandler
{
  private int status = -1;
  
  public int getStatus()
  {
    return this.status;
  }
  
  @Override
  public void readXml(XmlTag msg)
    throws BookingException
  {
    this.status = msg.getInt("Status");
  }
  
  @Override
  public String getTagName()
  {
    return "SaveAgreementsReply";
  }
  
  @Override
  public boolean isValid(XmlTag base)
  {
    return true;
  }
}
