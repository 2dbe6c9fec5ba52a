/*
 * Request for the last audit save dates of several patients from a start time. It builds a
 * RetrieveLastAuditPatientSaveDate tag with the ids as PatientUniqueId values, and gives the same
 * id list to the reply handler.
 */
package app.clinical;

public final class LastAuditSaveDateRequest extends XmlMessage {

  private SmartList<String> patientIds = new SmartList<>();
  private DateTime dtStart = null;

  public LastAuditSaveDateRequest(SmartList<String> patientIds, DateTime dtStart) {
    this.patientIds = patientIds;
    this.dtStart = dtStart;
  }

  @Override
  public ResponseHandler getViewModel() {
    return new RetrieveLastAuditSaveDateHandler(patientIds);
  }

  @Override
  public XmlTag buildXml() {
    XmlTag root = new XmlTag("RetrieveLastAuditPatientSaveDate");

    root.setDateTimeAttr("DtStart", dtStart);
    root.addChildValues("PatientUniqueId", this.patientIds);

    return root;
  }

  @Override
  public boolean isNew() {
    return false;
  }
}
