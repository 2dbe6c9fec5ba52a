/*
 * Builds a check-in request for a pending vaccination, stamped with its creation time, and parses
 * the server's reply into an error code, a user-facing message and an optional appointment slot.
 * create fills the fields that writeFields emits as XML; readXml runs on the reply and sets the
 * state that hasError, showError and getSlot read back.
 */
package app.clinical;

/**
 * @noinspection ALL
 */
public class CheckMassVaccPatientInMessage extends MessageRequestBase {
    private DateTime dtStart = null;
    /**
     * Vaccination details sent with the request
     */
    PatientRecord vaccinationDetails = new PatientRecord();
    /**
     * Server-side error code
     */
    long errorCode = -1;
    /**
     * Server-side error message that should be shown to the user
     */
    String userFriendlyMessage = "";
    /**
     * Appointment slot returned from the server
     */
    private AppointmentEvent slot = null;

    /**
     * Creates a request for the given vaccination details
     *
     * @throws NullPointerException if vaccinationDetails is null
     */
    public static CheckMassVaccPatientInMessage create(VaccinationPending vaccinationDetails) {
        CheckMassVaccPatientInMessage msg = new CheckMassVaccPatientInMessage();
        // The request time is taken when the message is created, not when its XML is written.
        msg.dtStart = DateTime.now();
        msg.vaccinationDetails = vaccinationDetails.getRecord();
        return msg;
    }

    @Override
    protected void writeFields(XmlTag xml) {
        xml.setDateTimeAttr("DtStart", dtStart);
        vaccinationDetails.writeFields(xml);
    }

    public AppointmentEvent getSlot() {
        return this.slot;
    }

    /**
     * Any code of zero or above counts as an error; the initial -1 means no error was recorded.
     */
    public boolean hasError() {
        return errorCode > -1;
    }

    public void showError() {
        if (hasError()) {
            Dialogs.showLegacyDefault(userFriendlyMessage);
        }
    }

    @Override
    public void readXml(XmlTag reply) {
        errorCode = reply.getLong("ErrorCode");
        userFriendlyMessage = reply.getAttribute("userFriendlyMessage", "");

        XmlTag slotTag = reply.getSingleChildNamed("Slot");
        if (slotTag != null) {
            AppointmentEvent slot = new AppointmentEvent();
            slot.processXml(slotTag);

            this.slot = slot;

            // The Patient element is read only inside this branch, so a reply with a patient but
            // no Slot leaves getSlot returning null.
            XmlTag patientTag = reply.getSingleChildNamed("Patient");
            if (patientTag != null) {
                Patient patient = new Patient();
                patient.processXml(patientTag);

                slot.setPatient(patient);
            }
        }
    }

    @Override
    public String getTagName() {
        return "CheckMassVaccPatientIn";
    }

    @Override
    public boolean isValid(XmlTag xmlTag) {
        return true;
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
