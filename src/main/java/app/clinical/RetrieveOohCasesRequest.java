/*
 * An XML message tagged RetrieveMyOohCases that carries the vehicle unique id as an attribute and
 * is answered by an OohCasesReply. isNew always reports false.
 */
package app.clinical;

/** Request to retrieve my out-of-hours cases */
public final class RetrieveOohCasesRequest extends XmlMessage
{
  public RetrieveOohCasesRequest(String vehicleUniqueId)
  {
    this.vehicleUniqueId = vehicleUniqueId;
  }

  @Override
  public ReplyMessage getViewModel()
  {
    return new OohCasesReply();
  }

  @Override
  public XmlTag buildXml()
  {
    XmlTag root = new XmlTag("RetrieveMyOohCases");
    root.setAttribute("VehicleUniqueId", vehicleUniqueId);
    return root;
  }

  @Override
  public boolean isNew()
  {
    return false;
  }

  /** Id of the current vehicle */
  private String vehicleUniqueId = null;
}
