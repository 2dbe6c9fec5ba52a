/*
 * Builds the amend-patient-details message and holds its reply. The constructor captures the
 * values to send and fixes the version number, and writeFields serialises them. writeFields adds
 * the patient name and address as child tags and reads the background patient id from Session at
 * write time. readXml stores the error, info, patient, event and blob-reference parts of the
 * reply, and applyResult copies them onto a Patient, so applyResult has effect only after readXml
 * has run. The verification codes are read when the message is written, so setEmailCode and
 * setPhoneCode must be called before that to be sent.
 */
package app.clinical;

/**
 * Represents a request to amend the patient's details.
 */
public class AmendPatientDetailsRequest extends MessageRequestBase {

    /**
     * Holds -1 until the constructor stores the caller's size.
     */
    private long imageFileSize = -1;

    private String username = null;

    private PersonName2 patientDetails = null;

    private DateTime sessionTime = null;

    private AddressDetails locationDetails = null;

    private String mobilePhone = null;

    private String email = null;

    private String emailCode = "";

    private String phoneCode = "";

    /**
     * Fixed at construction from getVersionNumber, so an existing request keeps its version.
     */
    private int amendVersion = -1;

    private String errorMessage = null;

    private String infoMessage = null;

    private XmlTag patientJson = null;

    private XmlTag eventJson = null;

    private String blobReference = null;

    public AmendPatientDetailsRequest(long imageFileSize, String username,
                                      PersonName2 asDetails, DateTime sessionTime,
                                      AddressDetails locationDetails, String mobilePhone, String email) {
        super();
        this.imageFileSize = imageFileSize;
        this.username = username;
        this.patientDetails = asDetails;
        this.sessionTime = sessionTime;
        this.locationDetails = locationDetails;
        this.mobilePhone = mobilePhone;
        this.email = email;
        this.amendVersion = getVersionNumber();
    }

    /**
     * Returns 2 in a development environment and 1 otherwise. The value is sent as
     * AmendPatDetailsVersion.
     */
    public static int getVersionNumber() {
        if (AppState.isDevEnvironment()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    protected void writeFields(XmlTag c) {
        c.setLong("PatientImageFileSize", imageFileSize);
        c.setAttribute("Username", username);
        c.setAttribute("mobPhone", mobilePhone);
        c.setAttribute("Email", email);
        // The sessionTime value is written under the attribute name "birthDate".
        c.setDateTimeAttr("birthDate", sessionTime);

        // patientDetails and locationDetails must be non-null here. Each is converted to a record
        // tag and appended as a child of the message.
        XmlTag asDetails = patientDetails.toRecord(true);
        c.addChildTag(asDetails);

        XmlTag addressTag = locationDetails.toRecord(true);
        c.addChildTag(addressTag);

        // The patient id comes from the session at write time, not from the constructor arguments.
        String selectedPatientId = Session.getBackgroundPatientId();
        c.setAttribute("patientId", selectedPatientId);

        c.setAttribute("EmailVerificationCode", emailCode);
        c.setAttribute("PhoneVerificationCode", phoneCode);

        c.setInt("AmendPatDetailsVersion", amendVersion);
    }

    /**
     * Each part is applied only if the reply supplied it: demographics when a Patient child was
     * present, and the blob reference when it is non-blank. The event is applied when an Event
     * child was present and is parsed against the patient's consents indexed by unique id.
     */
    public void applyResult(Patient currentPatient) {
        if (this.patientJson != null) {
            currentPatient.parseDemographics(this.patientJson);
        }
        if (StringUtils.isNotBlank(this.blobReference)) {
            currentPatient.setBlobReference(this.blobReference);
        }

        if (this.eventJson != null) {
            SmartList collectedEvents = currentPatient.getConsentsList();
            MultiValueMap entitiesByKey = MultiValueMap.indexBy(collectedEvents, ClinicalEntity.uniqueIdExtractor);
            currentPatient.parseEvent(this.eventJson, entitiesByKey);
        }
    }

    public String getBlobReference() {
        return this.blobReference;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    @Override
    public void readXml(XmlTag response) {
        // Missing attributes default to "", so after a reply is read the getters return empty
        // strings rather than null. Before any reply they return null.
        this.errorMessage = response.getAttribute("ErrorMessage", "");
        this.infoMessage = response.getAttribute("InfoMessage", "");
        this.patientJson = response.getSingleChildNamed("Patient");
        this.eventJson = response.getSingleChildNamed("Event");
        this.blobReference = response.getAttribute("blobId", "");
    }

    @Override
    public String getTagName() {
        return "AmendPatientDetails";
    }

    @Override
    public boolean isValid(XmlTag response) {
        return true;
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
