/*
 * Base class for patient events that are loaded from and saved to XML. readFields and writeFields
 * are final: they handle the shared patient attributes and the optional Patient and ContactOutcome
 * children, then call the subclass hooks loadExtra and saveExtra. Subclasses supply the event
 * time, the event key and the cancellation state. hasPendingChanges and isDownloadable combine
 * these with application settings and a reference date from AppState.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class PatientEvent extends RefreshableScreen implements ItemDetail, ResultHandler {
    static {
        // Sort key: event time followed by the words of the display name in reverse order
        new Comparator2<PatientEvent>() {
            private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

            @Override
            public String primaryKey(PatientEvent pe) {
                DateTime dt = pe.getDtEvent();
                String description = pe.getDisplayName().toLowerCase();
                StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(dt.format(dateFormat));
                ArrayList<String> reversedWords = StringUtils.split(description, " ");

                for (int i = reversedWords.size() - 1; i >= 0; i--) {
                    String word = reversedWords.get(i);
                    keyBuilder.append("_");
                    keyBuilder.append(word);
                }

                return keyBuilder.toString();
            }
        };
    }

    private String patientUniqueId = null;
    private String referralInUniqueId = null;
    private ContactOutcome contactOutcome = null;
    private String patientName = "";
    private Patient patient = null;

    /**
     * The window runs from one day before to seven days after the reference date, with both ends
     * included.
     */
    public static boolean isWithinWindow(DateTime dateTime) {
        DateTime startDate = AppState.getKeyPair();
        startDate.add(-1, Calendar.DATE);
        DateTime endDate = AppState.getKeyPair();
        endDate.add(7, Calendar.DATE);
        return !((dateTime.isBefore(startDate)) || (dateTime.isAfter(endDate)));
    }

    @Override
    public final void readFields(XmlTag xr) {
        this.patientUniqueId = xr.getAttributeOrEmpty("PatientUniqueId");
        this.referralInUniqueId = xr.getAttribute("ReferralInUniqueId");
        this.patientName = xr.getAttributeOrEmpty("PatientName");

        // The Patient child is optional; without it getDisplayName falls back to the PatientName
        // attribute.
        XmlTag patientXr = xr.getSingleChildNamed("Patient");
        if (null != patientXr) {
            this.patient = new Patient();
            this.patient.loadRecord(patientXr);
        }

        XmlTag coXr = xr.getSingleChildNamed("ContactOutcome");
        if (null != coXr) {
            this.contactOutcome = new ContactOutcome();
            this.contactOutcome.processXml(coXr);
        }

        // Subclass fields are read last, after the shared ones.
        loadExtra(xr);
    }

    public abstract void loadExtra(XmlTag xr);

    @Override
    public final void writeFields(XmlTag xw, boolean isLongForm) {
        // Empty ids and names are left out, while the referral id is written whenever it is not
        // null.
        xw.setStringIfNotEmpty("PatientUniqueId", this.patientUniqueId);
        xw.setStringIfNotNull("ReferralInUniqueId", this.referralInUniqueId);
        xw.setStringIfNotEmpty("PatientName", this.patientName);

        if (null != this.patient) {
            xw.addChildTag(this.patient.toXmlElement());
        }

        if (null != this.contactOutcome)
            xw.addChildTag(this.contactOutcome.toRecord(isLongForm));

        // saveExtra runs after the child tags are added, mirroring the order of readFields.
        saveExtra(xw, isLongForm);
    }

    public abstract void saveExtra(XmlTag xw, boolean isLongForm);


    @Override
    public abstract DateTime getDtEvent();


    public String getDisplayName() {
        if (null != this.patient)
            return this.patient.getCorrespondenceName();
        else
            return this.patientName;
    }

    public final void setReferralInUniqueId(String uniqueId) {
        this.referralInUniqueId = uniqueId;
    }

    public final Patient getPatient() {
        return this.patient;
    }

    @Override
    public final String getPatientUniqueId() {
        return this.patientUniqueId;
    }

    public abstract String getEventKey();

    public abstract boolean isCancelled();

    public boolean isDownloadable() {
        Organisation site = AppState.getUserProfile();
        DateTime minimumDate = AppState.getKeyPair();
        DateTime maximumDate = AppState.getKeyPair();
        // The upper bound is the reference date plus the configured number of days; for example,
        // with 3 days and a site that is not a general practice, events from one day before to
        // three days after are downloadable.
        maximumDate.add(
                AppState.getIntSetting("DaysToDownloadPatientBeforeAppointment"),
                Calendar.DATE);

        // General practice sites add no days, so their window starts at the reference date itself,
        // while other sites reach back one day.
        if (site.isGeneralPractice()) {
            minimumDate.add(0, Calendar.DATE);
        } else {
            minimumDate.add(-1, Calendar.DATE);
        }
        DateTime dtEvent = getDtEvent();
        return (!(dtEvent.isBefore(minimumDate)) && !(dtEvent.isAfter(maximumDate)));
    }


    @Override
    public boolean isOnline() {
        return true;
    }


    @Override
    public boolean isSynchronised() {
        return false;
    }


    @Override
    public boolean hasPendingChanges() {
        // Cancelled events never report changes. Otherwise, unless the
        // ShowVaccinationScreenClinicianApp flag is set, the event key must equal the current
        // staff member's user id, and in every case the event time must lie within the
        // isWithinWindow range.
        if (this.isCancelled())
            return false;
        String myId = AppState.getCurrentStaffMember().getUserUniqueId();
        String eventId = getEventKey();
        if (
                !AppState.hasFlag("ShowVaccinationScreenClinicianApp") && (
                        (null == eventId) || !(eventId.equals(myId))
                ))
            return false;
        if (!PatientEvent.isWithinWindow(getDtEvent()))
            return false;
        return true;
    }

    @Override
    public void setPatient(Patient patient) {
        // A new Patient is built from the argument's XML record, so this event stores that rebuilt
        // instance rather than the caller's object.
        final XmlTag recordCopy = patient.toXmlElement();
        Patient newPatient = new Patient();
        newPatient.loadRecord(recordCopy);
        this.patient = newPatient;
    }

    @Override
    public void handleResult(EntityReferenceScanner erh) {
        // Each optional child receives the scanner only when it is present.
        if (null != this.contactOutcome)
            this.contactOutcome.handleResult(erh);
        if (null != this.patient)
            this.patient.handleResult(erh);
    }
}
