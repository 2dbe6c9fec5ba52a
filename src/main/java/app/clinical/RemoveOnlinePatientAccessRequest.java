/*
 * Builds a RemoveOnlinePatientAccess request that carries patient, representing patient and
 * organisation ids as XML attributes, and reads the reply's TaskSentSuccessfully flag, keeping the
 * user-friendly message only when that flag is false.
 */
package app.clinical;

public class RemoveOnlinePatientAccessRequest extends MessageRequestBase {

    private String patientId = "";
    private String patientRepresentingId = "";
    private String organisationId = "";

    private boolean taskSentSuccessfully = false;
    private String errorMessage = null;

    public RemoveOnlinePatientAccessRequest(OnlinePatientAccess entry) {
        patientId = entry.getPatientUniqueId();
        patientRepresentingId = entry.getPatientRepresentingId();
        organisationId = entry.getOrganisationUid();
    }

    @Override
    protected void writeFields(XmlTag xmlOut) {
        xmlOut.setAttribute("patientId", patientId);
        xmlOut.setAttribute("PatientRepresentingId", patientRepresentingId);
        xmlOut.setAttribute("organisationId", organisationId);
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public String getTagName() {
        return "RemoveOnlinePatientAccess";
    }

    @Override
    public boolean isValid(XmlTag reader) {
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSentSuccessfully() {
        return taskSentSuccessfully;
    }

    @Override
    public void readXml(XmlTag xmlIn) {
        taskSentSuccessfully = xmlIn.getBooleanAttr("TaskSentSuccessfully");

        // On success errorMessage stays null.
        if (taskSentSuccessfully == false) {
            errorMessage = xmlIn.getAttribute("userFriendlyMessage", "");
        }
    }

    /**
     * Used without an OnlinePatientAccess entry; the organisation id is a fixed constant rather
     * than a value taken from an entry.
     */
    public RemoveOnlinePatientAccessRequest(String patientUid, String patientRepresentingUid) {
        patientId = patientUid;
        patientRepresentingId = patientRepresentingUid;
        organisationId = "ffffffffffffffff";
    }

}
