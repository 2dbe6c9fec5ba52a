/*
 * Handles a reply listing each patient's last audit save date. isValid accepts the reply only when
 * every Patient tag's patientId is among the requested ids. readXml records each date under its
 * patient id, and getLastSavedByPatient returns the results.
 */
package app.clinical;

import java.util.ArrayList;

public final class RetrieveLastAuditSaveDateHandler implements ResponseHandler{

    private MultiValueMap<String, DateTime> lastSavedByPatient = new MultiValueMap<>();
    private SmartList<String> patientIds = new SmartList<>();

    public RetrieveLastAuditSaveDateHandler(SmartList<String> patientIds) {
        this.patientIds = patientIds;
    }

    public MultiValueMap<String, DateTime> getLastSavedByPatient() {
        return lastSavedByPatient;
    }

    @Override
    public boolean isValid (XmlTag reply) {
        ArrayList<XmlTag> patientTags = reply.getChildrenNamed("Patient");
        for (int i = 0; i < patientTags.size(); i++) {
            String patientUniqueId = patientTags.get(i).getAttributeValue("patientId");
            // One unexpected id rejects the whole reply; a reply with no Patient tags is valid.
            if (!patientIds.contains(patientUniqueId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void readXml (XmlTag reply)
        throws BookingException {
        ArrayList<XmlTag> patientTags = reply.getChildrenNamed("Patient");
        for (int i = 0; i < patientTags.size(); i++) {
            XmlTag patientChild = patientTags.get(i);
            String patientId = patientChild.getAttributeValue("patientId");
            DateTime dtLastSave = patientChild.getDateTimeAttrLegacy("DtLastSaved");
            // The multi-value map keeps every date when a patient appears more than once.
            lastSavedByPatient.put(patientId, dtLastSave);
        }
    }

    @Override
    public String getTagName() {
        return "RetrieveLastAuditPatientSaveDateReply";
    }

}
