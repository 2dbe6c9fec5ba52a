/*
 * Request message carrying one patient id. buildXml writes it as the patientId attribute of a
 * RetrieveVitalObservations tag. getViewModel supplies a new VitalObservationsReply on each call,
 * and the message never reports itself as new.
 */
package app.clinical;

/**
 * Represents a request to retrieve vital observations for a patient.
 */
public class VitalObservationsRequest extends XmlMessage {
    private String patientId = "";

    public VitalObservationsRequest(String patientId) {
        this.patientId = patientId;
    }

    @Override
    public ReplyMessage getViewModel() {
        return new VitalObservationsReply();
    }

    @Override
    public XmlTag buildXml() {
        XmlTag top = new XmlTag("RetrieveVitalObservations");
        top.setAttribute("patientId", patientId);
        return top;
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
