/*
 * Request to set an organisation's pharmacy, writing the organisation unique id and pharmacy code
 * onto the UpdatePharmacy tag. The reply's Error text and ErrorCode are read with defaults of
 * empty and -1. An Organisation child, when present, is parsed into a new organisation. Any reply
 * counts as valid, and no save is required.
 */
package app.clinical;

public final class UpdatePharmacyRequest
  extends MessageRequestBase
{
  private String orgUniqueId = "";
  private String pharmacyCode = "";
  private String error = "";
  private long errorCode = -1L;
  private Organisation organisation = null;
  
  public UpdatePharmacyRequest(String uid, String pharm)
  {
    this.orgUniqueId = uid;
    this.pharmacyCode = pharm;
  }
  
  @Override
  protected void writeFields(XmlTag request)
  {
    request.setAttribute("OrgUniqueId", this.orgUniqueId);
    request.setAttribute("PharmacyCode", this.pharmacyCode);
  }
  
  public long getErrorCode()
  {
    return this.errorCode;
  }
  
  public String getError()
  {
    return this.error;
  }
  
  public Organisation getOrganisation()
  {
    return this.organisation;
  }
  
  @Override
  public void readXml(XmlTag msg)
  {
    this.error = msg.getAttribute("Error", "");
    this.errorCode = msg.getLongOr("ErrorCode", -1L);
    XmlTag orgTag = msg.getSingleChildNamed("Organisation");
    // Without that child the organisation stays null, so callers must check getOrganisation for
    // null.
    if (orgTag != null)
    {
      this.organisation = new Organisation();
      this.organisation.processXml(orgTag);
    }
  }
  
  @Override
  public String getTagName()
  {
    return "UpdatePharmacy";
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
