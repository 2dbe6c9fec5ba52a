/*
 * Holds one day's admission status for a patient (green day, red day or not set) and maps its
 * numeric status and type codes to localized text, colours and icon names for display.
 * findOrCreate loads the patient's stored records, keeps those of the requested type and returns
 * the one with the latest dtStatus, or builds an unsaved placeholder with status 0 when none
 * exists. writeFields and readFields serialize the same attribute names with matching defaults, so
 * a record survives a round trip. hasDailyAdmission decides separately whether a patient should
 * show this status at all.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * A hospital admission status (green or red day) of a patient.
 */
public final class HospitalAdmissionStatus extends SelectableItem {

    private String patientUid;

    private String hospitalAdmissionUid;
    private String unitUid;

    /**
     * Both codes start at -1, which readFields also uses when the attribute is absent;
     * getStatusDescription logs and reports "unknown" for -1.
     */
    private long type;
    private long status;

    private DateTime dtStatus;

    private String pcStatusReasonUid;

    private ContextValue created;
    private ContextValue deleted;

    public HospitalAdmissionStatus() {
        this.unitUid = "";
        this.patientUid = "";
        this.hospitalAdmissionUid = "";
        this.type = -1;
        this.status = -1;
        this.pcStatusReasonUid = "";
        this.created = ContextValue.ofNow();
        this.deleted = ContextValue.ofNow();
        this.dtStatus = DateTime.defaultValue();
    }

    /**
     * Filters lists by type in findOrCreate; the long is boxed, so filterEquals compares by value
     * rather than by identity.
     */
    public static final KeyExtractor<Long, HospitalAdmissionStatus> TYPE_OF = new KeyExtractor<Long, HospitalAdmissionStatus>() {
        @Override
        public Long keyOf(HospitalAdmissionStatus has) {
            return has.getType();
        }
    };

    /**
     * Orders records by dtStatus ascending, so after sorting the most recent record is last.
     */
    public static final SortKeyComparator<HospitalAdmissionStatus> DT_STATUS_OF = new SortKeyComparator<HospitalAdmissionStatus>() {
        @Override
        public Comparable primaryKey(HospitalAdmissionStatus ths) {
            return ths.getDtStatus();
        }
    };

    /**
     * Unlike createFromUniqueId, this generates a unique id and stamps creation with the current
     * user rather than the current time.
     */
    public static HospitalAdmissionStatus create(String patientUid,
        String admissionUid, String unitUid,
        long type, long status,
        String pcStatusReasonUid, DateTime dtStatus) {
        final HospitalAdmissionStatus rc = new HospitalAdmissionStatus();
        rc.generateUniqueId();
        rc.patientUid = patientUid;
        rc.hospitalAdmissionUid = admissionUid;
        rc.unitUid = unitUid;
        rc.type = type;
        rc.status = status;
        rc.pcStatusReasonUid = pcStatusReasonUid;
        rc.created = ContextValue.ofCurrentUser();
        rc.dtStatus = dtStatus;
        return rc;
    }

    /**
     * Sets no unique id, unit, admission, reason or dtStatus, so these keep the constructor
     * defaults.
     */
    public static HospitalAdmissionStatus createFromUniqueId(Patient patient, long type) {
        final HospitalAdmissionStatus rc = new HospitalAdmissionStatus();
        rc.patientUid = patient.getUniqueId();
        rc.type = type;
        // Status 0 is the value getStatusDescription reports as "status not set".
        rc.status = 0L;
        return rc;
    }

    public static HospitalAdmissionStatus findOrCreate(final Patient patient, long type) {
        String patientUid = patient.getUniqueId();
        // The value 106 is the same number getRevision returns for this entity.
        SmartList<HospitalAdmissionStatus> list =
            DatabaseService.getDatabaseService().getEntities(106, patientUid);

        list = SmartList.filterEquals(list, type, TYPE_OF);
        // Sorting ascending by dtStatus lets peekLast pick the latest; for records dated Monday
        // and Wednesday, Wednesday's is returned.
        list.sortBy(DT_STATUS_OF);

        // use the latest, or create one
        HospitalAdmissionStatus rc = list.peekLast();
        // The created fallback is not stored here; it stays in memory until something saves it.
        return rc != null ? rc : createFromUniqueId(patient, type);
    }

    /**
     * Deletion is recorded as a date on the deleted context, not by removing the record.
     */
    public boolean isMarkedDeleted() {
        return deleted.hasDate();
    }

    @Override
    public void writeFields(XmlTag elem, boolean online) {
        // Each string attribute is written with the same default literal that readFields falls
        // back to.
        elem.setAttributeIfChanged("PatientUid", patientUid, "ffffffffffffffff");

        elem.setAttributeIfChanged("HospitalAdmissionUid", hospitalAdmissionUid, "ffffffffffffffff");

        elem.setAttributeIfChanged("UnitUid", unitUid, "ffffffffffffffff");
        // Type and Status are written every time, unlike the string attributes.
        elem.setLong("Type", type);
        elem.setLong("Status", status);

        elem.setAttributeIfChanged("PcStatusReasonUid", pcStatusReasonUid, "ffffffffffffffff");

        created.saveWithPrefix(elem, "Created");
        deleted.saveWithPrefix(elem, "Deleted");

        elem.setDateTimeAttr("DtStatus", dtStatus);
    }

    @Override
    public void readFields(XmlTag elem) {
        patientUid = elem.getAttribute("PatientUid", "ffffffffffffffff");

        hospitalAdmissionUid = elem.getAttribute("HospitalAdmissionUid", "ffffffffffffffff");

        unitUid = elem.getAttribute("UnitUid", "ffffffffffffffff");
        type = elem.getLongOr("Type", -1L);
        status = elem.getLongOr("Status", -1L);

        pcStatusReasonUid = elem.getAttribute("PcStatusReasonUid", "ffffffffffffffff");

        created.loadDefault(elem, "Created");
        deleted.loadDefault(elem, "Deleted");

        dtStatus = elem.getDateTimeOrAttr("DtStatus", DateTime.defaultValue());
    }

    @Override
    public SmartList<String> getSearchFields() {
        return SmartList.singleton(patientUid);
    }

    @Override
    public String getStatusText() {
        return Localizer.translateSimple("Hospital Admission Status");
    }

    @Override
    public String getTagName() {
        return "HospitalAdmissionStatus";
    }

    @Override
    public int getRevision() {
        return 106;
    }

    public long getType() {
        return type;
    }

    @Override
    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }

    public DateTime getDtStatus() {
        return dtStatus;
    }

    public String getPatientUid() {
        return patientUid;
    }

    @Override
    public HospitalAdmissionStatus newEmptyInstance() {
        return new HospitalAdmissionStatus();
    }

    @Override
    public int getValue() {
        return 465;
    }

    /**
     * A deleted record never reports pending changes, whatever its dtStatus.
     */
    @Override
    public boolean hasPendingChanges() {
        if (isMarkedDeleted()) {
            return false;
        }
        return dtStatus.isSet();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isSynchronised() {
        return false;
    }

    public String getPcStatusReasonUid() {
        return pcStatusReasonUid;
    }

    public String getPcStatusReasonLabel() {
        return PrunitChoice.getChoiceName(pcStatusReasonUid);
    }

    public long getStatus() {
        return status;
    }

    public Colour getStatusColour() {
        // Only status 2 is green; 0, 1 and any unexpected value all give the red colour.
        return status == 2L ? Colour.PALE_GREEN : Colour.PALE_RED;
    }

    /**
     * Codes: 0 not set, 1 red day, 2 green day; any other value is logged as a warning and
     * described as unknown, with the type text inserted.
     */
    public String getStatusDescription() {
        if (status == 0L) {
            return Localizer.formatObjectInContext("{0} status not set", "Param is the type of status", getTypeText());
        } else if (status == 2L) {
            return Localizer.translateSimple("Green day");
        } else if (status == 1L) {
            return Localizer.translateSimple("Red day");
        } else {
            Logger.logWarning("Unexpected status: [" + status + "]");
            return Localizer.formatObjectInContext("{0} status unknown", "Param is the type of status", getTypeText());
        }
    }

    public Colour getStatusTint() {
        // Same rule as getStatusColour: only status 2 gets the default tint, and every other
        // status gets the alert tint.
        return status == 2L ? Colour.DEFAULT_TINT : Colour.ALERT_RED;
    }

    public String getStatusIcon() {
        // Unlike the colour methods, this one tells not set and unknown apart from red: 2 gives a
        // tick, 1 a warning, and anything else a question mark.
        return status == 2L ? "circle_tick" : status == 1L ? "circle_warning" : "circle_question";
    }

    /**
     * Only type 1 has its own label; every other type logs a warning and falls back to the generic
     * admission label.
     */
    public String getTypeText() {
        if (type == 1L) {
            return Localizer.translateSimple("Bed day");
        }
        Logger.logWarning("Unexpected type: [" + type + "]");
        return Localizer.translateSimple("Hospital admission");
    }

    /**
     * True only when the app flag is on, the patient has unlinked values, and at least one
     * matching identity resolves to a location that shows admission status.
     */
    public static boolean hasDailyAdmission(Patient patient) {
        if (!AppState.hasFlag("ShowDailyAdmissionStatus")) {
            return false;
        }
        if (SmartList.isNullOrEmptyList(patient.getUnlinkedValues())) {
            return false;
        }

        ArrayList<PatientIdentity> results = ObservationUtil.findMatchingItems(patient.getUniqueId());
        for (int i = 0; i < SmartList.sizeOf(results); i++) {
            // The value returned by getPatientSurname is looked up as a location unique id;
            // unknown ids give null and are skipped.
            Location unit = Location.findByUniqueId(results.get(i).getPatientSurname());
            if (unit != null && unit.isShowAdmissionStatus()) {
                return true;
            }
        }
        return false;
    }
}
