package app.clinical;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A patient's stay at a hospital location.
 */
public class WardStay extends BaseRecord implements PatientIdentifiable, Summarizable, PatientIdentity, DisplayableWithStyle {

    /**
     * Orders ward stays by their start time.
     */
    public final static Comparator<WardStay> BY_START = new SortKeyComparator<WardStay>() {
        @Override
        public Comparable primaryKey(WardStay wardStay) {
            return wardStay.getDtStart();
        }
    };

    /**
     * Concatenate the Notes field of all of this Patient's current WardStay items.
     * @param patient the Patient whose WardStay items should be used
     * @return the notes of the current ward stays of the specified {@code Patient}, one per line
     */
    public static String concatNotes(Patient patient) {
        final ArrayList<WardStay> stays = WardStay.findActive(patient);
        final StringBuilder notes = StringBuilders.newBuilder();
        for(int i = 0; i < stays.size(); i++) {
            WardStay stay = stays.get(i);
            if (stay.isCurrent()) {
                final String note = stay.getNotes();
                // Notes are joined with CRLF, one per current stay.
                StringUtils.appendLine(notes, note, "\r\n");
            }
        }
        // The builder is wiped after its text is taken.
        return StringBuilders.toStringAndWipe(notes);
    }

    /**
     * Collects the ward stays of the patient that are current
     * @param patient the Patient whose WardStay items should be used
     * @return the ward stays where {@link #isCurrent()} is true, else empty
     */
    public static SmartList<WardStay> findActive(final Patient patient) {
        // Every entry of getEvents() must be a WardStay. Any other type throws ClassCastException
        // at the cast.
        final ArrayList entries = patient.getEvents();
        final SmartList<WardStay> stays = new SmartList<>();
        for (int i = 0; i < SmartList.sizeOf(entries); i++) {
            final WardStay stay = (WardStay)entries.get(i);
            if (stay.isCurrent()) {
                stays.add(stay);
            }
        }
        return stays;
    }

    /**
     * Returns an empty string when there is no bed assignment. getPatientSurname then shows the
     * location id instead.
     */
    private String bedLabel() {
        final HospitalBedOccupancy assignment = getBedAssignment();
        if (assignment != null) {
            return HospitalBedPlaceLink.findByBedUid(assignment.getHospitalBedUid());
        }
        return "";
    }

    /**
     * Looks up, once, the bed occupancy for this patient and hospital admission.
     * @return the {@code HospitalBedOccupancy} if one exists, else null
     */
    private HospitalBedOccupancy getBedAssignment() {
        // Only a non-null result is cached. While no occupancy exists, each call repeats the
        // lookup.
        if (bedAssignment == null) {
            final String patientUid = getPatientUniqueId();
            final String admissionUid = getHospitalAdmissionUid();
            bedAssignment = HospitalBedOccupancy.findForPatientAndAdmission(patientUid, admissionUid);
        }
        return bedAssignment;
    }

    /**
     * Find the current WardStay for the specified patient selected by {@link #BY_START}.
     * @param patient the Patient
     * @return the selected {@code WardStay}
     */
    public static WardStay findFirst(Patient patient) {
        final SmartList<WardStay> active = WardStay.findActive(patient);
        return active.maxBy(BY_START);
    }

    /**
     * Load the WardStay records for the specified uid.
     * @param uid the uid to search by
     * @return a list containing the matching WardStay records
     */
    public static SmartList<WardStay> findByPatient(String uid) {
        // Uses the same number that getRevision returns. Keep the two in step.
        return DatabaseService.getInstance().<WardStay>findEntities(72, uid);
    }

    /**
     * The description of the location of the ward stay.
     *
     * @return a description of the patient's location
     */
    @Override
    public String getDescription() {
        String locationName = Location.getDescriptionOrUnknown(locationUniqueId);
        return locationName;
    }

    private String patientUniqueId;
    private String locationUniqueId;
    private DateTime dtStart;
    private DateTime dtEnd;
    private String hospitalAdmissionUid;
    private ContextValue deletedFlag;
    private String notes;
    private HospitalBedOccupancy bedAssignment;

    public WardStay() {
        patientUniqueId = "";
        locationUniqueId = "";
        dtStart = DateTime.empty();
        dtEnd = DateTime.empty();
        hospitalAdmissionUid = "";
        // deletedFlag gets its value from ContextValue.ofNow here, but readFields reloads it with
        // an empty default.
        deletedFlag = ContextValue.ofNow();
        notes = "";
        bedAssignment = null;
    }

    @Override
    public int getRevision() {
        return 72;
    }

    @Override
    public String getTagName() {
        return "WardStay";
    }

    @Override
    public void readFields(XmlTag xmlTag) {
        patientUniqueId = xmlTag.getAttributeValue("PatientUniqueId");
        locationUniqueId = xmlTag.getAttributeValue("LocationUniqueId");
        dtStart = xmlTag.getDateTimeAttrLegacy("DtStart");
        dtEnd = xmlTag.getDateTimeAttrLegacy("DtEnd");
        // A missing admission uid is read as "". Notes default to "" below. Other attributes are
        // read as getAttributeValue returns them.
        hospitalAdmissionUid = xmlTag.getAttributeOrEmpty("HospitalAdmissionUid");
        // Any date in the deleted flag makes isCurrent false.
        deletedFlag.loadDefaulted(xmlTag, "deleted", DateTime.empty());
        notes = xmlTag.getAttribute("notes", "");
    }

    /**
     * The WardStay's authority id, which is the description of the hospital bed.
     * @return the ward stay's authority id
     */
    @Override
    public String getAuthorityId() {
        return describeBed();
    }

    @Override
    public void writeFields(XmlTag xmlTag, boolean flag) {
        xmlTag.setAttribute("PatientUniqueId", patientUniqueId);
        xmlTag.setAttribute("LocationUniqueId", locationUniqueId);
        xmlTag.setDateTimeAttr("DtStart", dtStart);
        xmlTag.setDateTimeAttr("DtEnd", dtEnd);
        xmlTag.setAttribute("HospitalAdmissionUid", hospitalAdmissionUid);
        deletedFlag.saveWithPrefix(xmlTag, "deleted");
        xmlTag.setAttribute("notes", notes);
    }

    @Override
    public SmartList<String> getSearchFields() {
        final SmartList<String> patientUid = new SmartList<>();
        // Stays are searched by patient uid only.
        patientUid.add(patientUniqueId);
        return patientUid;
    }

    @Override
    public String getPatientUniqueId() {
        return patientUniqueId;
    }

    @Override
    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }

    @Override
    public TreeNode getSection() {
        return getDtStart();
    }

    /**
     * The consultant specialty of the hospital admission that the ward stay relates to.
     * @return the consultant specialty related to the ward stay, or empty if the admission is not found
     */
    @Override
    public String getDisplayName() {
        final HospitalAdmission2 admission = (HospitalAdmission2) DatabaseService.getInstance().findEntity(82, hospitalAdmissionUid);
        // A missing admission is logged with the stay and patient uids, and gives an empty name.
        if (admission == null) {
            final String uniqueID = getUniqueId();
            Logger.logWarning("Failed to find HospitalAdmssion [" + hospitalAdmissionUid + "] for WardStay [" + uniqueID + "] for Patient [" + patientUniqueId + "]");
            return "";
        }
        return admission.getConsultantSpecialty();
    }

    /**
     * Get a description of where the patient is staying.
     * @return the name of the hospital bed specified for the patient staying at the ward.
     */
    public String describeBed() {
        final HospitalBedOccupancy assignment = getBedAssignment();
        if (assignment == null) {
            return Localizer.translateSimple("No bed");
        }
        HospitalBed bed = assignment.getHospitalBed();
        if (bed == null) {
            return Localizer.translateSimple("Unknown bed");
        }
        return bed.getName();
    }

    /**
     * The beginning of the ward stay
     * @return the beginning date and time
     */
    public DateTime getDtStart() {
        return dtStart;
    }

    /**
     * The unique identifier of the related {@code HospitalAdmission2} for which the stay relates to.
     * @return the unique identifier related to the {@code WardStay}
     */
    public String getHospitalAdmissionUid() {
        return hospitalAdmissionUid;
    }

    @Override
    public String getPatientSurname() {
        String label = bedLabel();
        // Falls back to the location uid when no bed label is found.
        return StringUtils.isBlank(label) ? getLocationUniqueId() : label;
    }

    @Override
    public boolean hasPendingChanges() {
        // Only current stays report pending changes.
        return isCurrent();
    }

    @Override
    public int getVisibleCount() {
        return 2;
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
    public String getStatusText() {
        return "Ward Stay";
    }


    public String getLocationUniqueId() {
        return locationUniqueId;
    }

    public String getNotes() {
        return notes;
    }


    public void setNotes(String s) {
        notes = s;
    }

    public boolean isCurrent() {
        // Current means no end time is set and no deleted date is recorded.
        return !dtEnd.isSet() && !deletedFlag.hasDate();
    }

    @Override
    public int getValue() {
        return 200;
    }
}
