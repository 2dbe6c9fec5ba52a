/*
 * Records one location reading for a patient as an entity serialised to XmlTag: the patient id, a
 * LocationData with coordinates, accuracy and time, and a flags value. Both factories give the
 * point a new unique id and take the patient from the session's background patient. Incoming
 * records are applied through processXml, and outgoing ones are built by toSendRecord.
 */
package app.clinical;

public final class LocationDataPoint extends ContentBase {

    private String patientUniqueId = null;
    private LocationData locationData = null;
    private long flags = 0;

    public static LocationDataPoint createFromCoordinates(double latitude, double longitude, int accuracy, DateTime dateTime) {
        LocationDataPoint point = new LocationDataPoint();
        point.generateUniqueId();
        point.patientUniqueId = Session.getBackgroundPatientId();
        point.locationData = new LocationData(latitude, longitude, accuracy, dateTime);
        return point;
    }

    /**
     * Keeps the given LocationData object itself as the point's data.
     */
    public static LocationDataPoint createFromLocationData(LocationData locationData) {
        LocationDataPoint point = new LocationDataPoint();
        point.generateUniqueId();
        point.locationData = locationData;
        point.patientUniqueId = Session.getBackgroundPatientId();
        return point;
    }

    @Override
    public void readFields(XmlTag data) {
        this.patientUniqueId = data.getAttributeValue("PatientUniqueId");
        // A fresh LocationData is filled from the same tag, so any earlier data is replaced.
        this.locationData = new LocationData();
        this.locationData.readFrom(data);
        // Flags read as 0 when the attribute is absent.
        this.flags = data.getLongOr("Flags", 0);
    }

    @Override
    public void writeFields(XmlTag data, boolean embedded) {
        data.setAttribute("PatientUniqueId", this.patientUniqueId);
        this.locationData.writeTo(data);
        data.setLong("Flags", this.flags);
    }

    @Override
    public SmartList<String> getSearchFields() {
        // An empty list, so the point contributes no search terms.
        return new SmartList<String>();
    }
    
    @Override
    public void applyData(XmlTag record) {
        this.processXml(record);
    }

    @Override
    public XmlTag getData() {
        return this.toSendRecord();
    }

    @Override
    public CachedDataSummary getQuery() {
        return new LocationDataSummary(this);
    }

    @Override
    public ClinicalEntity newInstance() {
        return new LocationDataPoint();
    }

    @Override
    public String getTagName() {
        return "LocationDataPoint";
    }

    @Override
    public int getTypeCode() {
        // Type code 67 identifies this entity kind.
        return 67;
    }
}
