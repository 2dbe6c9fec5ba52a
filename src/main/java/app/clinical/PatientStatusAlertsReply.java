/*
 * Accepts only a reply for the patient given at construction, then saves the status markers it
 * carries to the local database.
 */
package app.clinical;

public class PatientStatusAlertsReply implements ReplyMessage {

  private String patientUniqueId = null;

  public PatientStatusAlertsReply(String uniqueId) {
    this.patientUniqueId = uniqueId;
  }

  @Override
  public boolean isValid(XmlTag replyXml) {
    String uniqueId = replyXml.getAttributeValue("PatientUniqueId");
    // A reply carrying another patient's id is rejected, because the two ids must be equal.
    return this.patientUniqueId.equals(uniqueId);
  }

  @Override
  public void readXml(XmlTag rootTag) throws BookingException {

    // Read the status markers and store them against the patient.
    PatientStatusMarkers storable = new PatientStatusMarkers();
    storable.processXml(rootTag);
    // Set after processXml, so the saved markers are keyed by this patient's id.
    storable.setUniqueId(this.patientUniqueId);
    DatabaseService.getInstance().saveStorable(storable);
  }

  @Override
  public String getTagName() {
    return "RetrieveStatusAlertsReply";
  }

}
