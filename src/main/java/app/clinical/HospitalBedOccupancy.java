/*
 * Records that a patient occupies a hospital bed during an admission, stored as an XML tag with
 * created and deleted times. Records are indexed under the key built by buildKey from patient and
 * admission ids. getSearchString produces that key on save, and findForPatientAndAdmission
 * searches with it to return the live record for a pair. getHospitalBed resolves the stored bed id
 * through the database service.
 */
package app.clinical;

import java.util.ArrayList;

public class HospitalBedOccupancy extends BaseRecord implements Summarizable {
    private String mPatientUniqueId = "";
    private DateTime mCreated = null;
    private DateTime mDeleted = null;
    private String mHospitalBedUid = "";
    private String mHospitalAdmissionUid = "";

    public static HospitalBedOccupancy findForPatientAndAdmission(final String patientUniqueId, final String hospitalAdmissionUid) {
        final SmartList<HospitalBedOccupancy> results = new SmartList<>();

        // Same key as getSearchString: patient "p1" and admission "a2" give "p1;a2", so the search
        // reaches records saved by this class.
        final String searchString = buildKey(patientUniqueId, hospitalAdmissionUid);

        // 80 is the value getRevision returns for this class.
        final ArrayList find = DatabaseService.getInstance().findAllBySearchString(80, searchString);
        for (int i = 0; i < find.size(); ++i) {
            final HospitalBedOccupancy occupancy = (HospitalBedOccupancy) find.get(i);
            // Keeps only records with a set created time that are not marked deleted.
            if (DateTime.isSet(occupancy.getCreated())) {
                if (!occupancy.isMarkedDeleted()) {
                    results.add(occupancy);
                }
            }
        }

        if (SmartList.isNullOrEmpty(results)) {
            return null;
        }

        // When more than one live record matches, each is logged in full before getSingle is asked
        // for the result.
        if (results.size() > 1) {
            Logger.log("Expected 1 result for hospital bed occupancy but got " + results.size() + " for patient: " + patientUniqueId + " and hospital admission: " + hospitalAdmissionUid);
            Logger.log("Dumping all bed occupancies:");
            for (int i = 0; i < results.size(); ++i) {
                final HospitalBedOccupancy occupancy = results.get(i);
                Logger.log(occupancy.toDebugString());
            }
        }

        return results.getSingle();
    }

    public static String buildKey(final String patientUniqueId, final String hospitalAdmissionUid) {
        return patientUniqueId + ";" + hospitalAdmissionUid;
    }

    @Override
    public void readFields(final XmlTag tag) {
        mPatientUniqueId = tag.getAttributeOrEmpty("PatientUniqueId");
        mCreated = tag.getDateTimeAttrLegacy("Created");
        mDeleted = tag.getDateTimeAttrLegacy("deleted");
        mHospitalBedUid = tag.getAttributeOrEmpty("HospitalBedUid");
        mHospitalAdmissionUid = tag.getAttributeOrEmpty("HospitalAdmissionUid");
    }

    @Override
    public void writeFields(final XmlTag tag, final boolean writeAll) {
        tag.setAttribute("PatientUniqueId", mPatientUniqueId);
        // Dates are read back with getDateTimeAttrLegacy under the same names, including the
        // lowercase "deleted".
        tag.setDateTimeAttr("Created", mCreated);
        tag.setDateTimeAttr("deleted", mDeleted);
        tag.setAttribute("HospitalBedUid", mHospitalBedUid);
        tag.setAttribute("HospitalAdmissionUid", mHospitalAdmissionUid);
    }

    @Override
    public String getTagName() {
        return "HospitalBedOccupancy";
    }

    @Override
    public int getRevision() {
        return 80;
    }

    @Override
    public String getSearchString() {
        return buildKey(mPatientUniqueId, mHospitalAdmissionUid);
    }

    @Override
    public int getValue() {
        return 185;
    }

    public boolean isMarkedDeleted() {
        // A record counts as deleted once its deleted time is non-empty.
        return !mDeleted.isEmpty();
    }

    @Override
    public boolean isSelectable() {
        // Selectable only while ObsMode reports obs enabled.
        return ObsMode.isObsEnabled();
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new HospitalBedOccupancy();
    }

    public DateTime getCreated() {
        return mCreated;
    }

    public HospitalBed getHospitalBed() {
        final HospitalBed find = (HospitalBed) DatabaseService.getInstance().findByUniqueId(81, mHospitalBedUid);
        // A missing bed is logged with its id and returned as null, so callers must check.
        if (find == null) {
            Logger.log("Couldn't find bed for Unique Id " + mHospitalBedUid);
            return null;
        }
        return find;
    }

    public String toDebugString() {
        return "HospitalBedOccupancy " + getUniqueId() + ": patient " + mPatientUniqueId + ", admission " + mHospitalAdmissionUid
                + ", bed " + mHospitalBedUid + ", created " + mCreated + ", deleted " + mDeleted;
    }

    public String getHospitalBedUid() {
        return mHospitalBedUid;
    }

    @Override
    public boolean hasPendingChanges() {
        return DateTime.now().isBefore(mDeleted);
    }

    @Override
    public int getVisibleCount() {
        return 1;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isSynchronised() {
        return false;
    }

    @Override
    public String getStatusText() {
        return "Hospital Bed Occupancy";
    }
}
