/*
 * Request message that asks for an account to be disabled. It writes the patient unique id,
 * removal flags and email onto the DisableAccount tag. The reply's Success attribute is read into
 * the flag returned by isSuccess, which stays false until a reply is read. Any reply counts as
 * valid, and no save is required.
 */
package app.clinical;

public final class DisableAccountRequest
  extends MessageRequestBase
{
  private String patientUniqueId = "";
  private int accountRemovalFlags = 0;
  private String email = "";
  private boolean success = false;
  
  public DisableAccountRequest(String uid, int flags, String em)
  {
    this.patientUniqueId = uid;
    this.accountRemovalFlags = flags;
    this.email = em;
  }
  
  @Override
  protected void writeFields(XmlTag request)
  {
    request.setAttribute("PatientUniqueId", this.patientUniqueId);
    request.setInt("AccountRemovalFlags", this.accountRemovalFlags);
    request.setAttribute("Email", this.email);
  }
  
  public boolean isSuccess()
  {
    return this.success;
  }
  
  @Override
  public void readXml(XmlTag msg)
  {
    this.success = msg.getBooleanAttr("Success");
  }
  
  @Override
  public String getTagName()
  {
    return "DisableAccount";
  }
  
  @Override
  public boolean isValid(XmlTag base)
  {
    return true;
  }
  
  @Override
  public boolean isSaveRequired()
  {
    return false;
  }
}
