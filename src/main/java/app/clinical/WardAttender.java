/*
 * Records a patient's attendance at a ward location: arrival and departure times plus a deleted
 * flag, read from and written to XML. An attendance counts as pending while it is neither marked
 * deleted nor departed. Through the identity interface, the reported patient surname is the
 * location id. Searching matches on the patient id only.
 */
package app.clinical;

public class WardAttender extends SelectableItem implements PatientIdentifiable, ScrollPositioner, PatientIdentity {
    private String patientUniqueId = "";
    private String locationUniqueId = "";
    private DateTime arrivalTime = DateTime.empty();
    private DateTime departureTime = DateTime.empty();
    /**
     * Until readFields loads it, isMarkedDeleted depends on what ContextValue.ofNow() holds.
     */
    private ContextValue deletedFlag = ContextValue.ofNow();

    /**
     * Queries records of type 85 by the given string; getRevision returns the same number.
     */
    public static SmartList<WardAttender> queryByUniqueId(String str) {
        return DatabaseService.getInstance().queryByType(85, str);
    }

    @Override
    public void readFields(XmlTag xmlTag) {
        this.patientUniqueId = xmlTag.getAttribute("PatientUniqueId", "");
        this.locationUniqueId = xmlTag.getAttribute("LocationUniqueId", "");
        this.arrivalTime = xmlTag.getDateTimeNow("DtArrival");
        this.departureTime = xmlTag.getDateTimeNow("DtDeparture");
        // With no "deleted" attribute the flag defaults to an empty date, so isMarkedDeleted reports
        // false.
        this.deletedFlag.loadDefaulted(xmlTag, "deleted", DateTime.empty());
    }

    @Override
    public String getAuthorityId() {
        return Localizer.translateSimple("Ward Attender");
    }

    @Override
    public void writeFields(XmlTag xmlTag, boolean z) {
        xmlTag.setAttribute("PatientUniqueId", this.patientUniqueId);
        xmlTag.setAttribute("LocationUniqueId", this.locationUniqueId);
        xmlTag.setDateTimeAttr("DtArrival", this.arrivalTime);
        xmlTag.setDateTimeAttr("DtDeparture", this.departureTime);
        // Uses the same "deleted" name that readFields loads from, so the flag round-trips through
        // XML.
        this.deletedFlag.saveWithPrefix(xmlTag, "deleted");
    }

    @Override
    public SmartList<String> getSearchFields() {
        SmartList<String> smartList = new SmartList<>();
        smartList.add(this.patientUniqueId);
        return smartList;
    }

    public boolean isMarkedDeleted() {
        return this.deletedFlag.hasDate();
    }

    @Override
    public String getPatientUniqueId() {
        return this.patientUniqueId;
    }

    /**
     * Selectability follows the global observation mode, not this record's own state.
     */
    @Override
    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }

    public String getLocationUniqueId() {
        return this.locationUniqueId;
    }

    public boolean hasDeparture() {
        return !this.departureTime.isEmpty();
    }

    @Override
    public String getPatientSurname() {
        // Returns the location id, so anything showing a surname for this record shows the
        // location.
        return getLocationUniqueId();
    }

    @Override
    public boolean hasPendingChanges() {
        // Example: with no deleted date and an empty departure time this is true. Setting either
        // one makes it false.
        return !isMarkedDeleted() && !hasDeparture();
    }

    @Override
    public int getVisibleCount() {
        return 4;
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
        return "Ward Attender";
    }

    @Override
    public int getValue() {
        return 256;
    }

    @Override
    public String getTagName() {
        return "WardAttender";
    }

    @Override
    public String getDisplayName() {
        return "";
    }

    @Override
    public int getRevision() {
        return 85;
    }
}
