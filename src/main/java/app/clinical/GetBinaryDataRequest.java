/*
 * Request asking for one binary data item by its unique id, optionally narrowed by patient id and
 * organisation. The setters must be called before buildXml, and the reply is handled by a
 * GetBinaryDataReply built with the same data id.
 */
package app.clinical;

public final class GetBinaryDataRequest extends XmlMessage {
  private String dataUniqueId = null;
  private String patientUniqueId = null;
  private String org = null;

  @Override
  public ReplyMessage getViewModel() {
    return new GetBinaryDataReply(dataUniqueId);
  }

  @Override
  public XmlTag buildXml() {
    XmlTag payLoad = new XmlTag("GetBinaryData");
    payLoad.setAttribute("DataUniqueId", dataUniqueId);
    // DataUniqueId is always written, while the patient id and Org attributes are left out when
    // empty.
    payLoad.setStringIfNotEmpty("PatientUniqueId", patientUniqueId);
    payLoad.setStringIfNotEmpty("Org",org);
    return payLoad;
  }

  public void setDataUniqueId(String dataUniqueId) {
    this.dataUniqueId = dataUniqueId;
  }

  public void setOrg(String org) {
    this.org = org;
  }

  public void setPatientUniqueId(String patientUniqueId) {
    this.patientUniqueId = patientUniqueId;
  }

  @Override
  public boolean isNew() {
    return false;
  }
}
