/*
 * Stored patient record that wraps a PatientInfo and a touch timestamp and is looked up by unique
 * id through the database service. readFields loads the PatientInfo from the tag and takes the
 * record's own unique id from the patient unique id inside it. writeFields saves both back.
 * applyData and getData route through processXml and toRecord.
 */
package app.clinical;

public final class PatientDetails extends BaseEntity {

    private PatientInfo touchInfo;
    private DateTime dtTouch;

    public static PatientDetails getByUniqueId(String uniqueId) {
        // Wraps the single id in a one-element list and returns the first match of the batch
        // lookup.
        SmartList<PatientDetails> list = PatientDetails.getAllByUniqueIds(SmartList.singleton(uniqueId));
        return list.first();
    }

    public static SmartList<PatientDetails> getAllByUniqueIds(SmartList<String> uniqueIds) {
        // Looks up under key 74, the same number getRevision returns.
        return (SmartList<PatientDetails>) DatabaseService.getInstance().findByKeys(74, uniqueIds);
    }

    public PatientDetails() {
        this.touchInfo = null;
        this.dtTouch = null;
    }

    public String getTagName() {
        return "PatientDetails";
    }

    public int getRevision() {
        return 74;
    }

    public CachedDataSummary getQuery() {
        return null;
    }

    public void readFields(XmlTag container) {
        this.touchInfo = new PatientInfo();
        this.touchInfo.loadFrom(container);
        this.dtTouch = container.getDateTimeAttrLegacy("DtTouch");
        // The unique id comes from the loaded PatientInfo, so this must run after touchInfo is
        // read above.
        this.setUniqueId(this.touchInfo.getPatientUniqueId());
    }

    public void writeFields(XmlTag container, boolean isBackup) {
        // touchInfo is null until readFields or setTouchInfo runs, so writing a fresh instance
        // before either throws here.
        this.touchInfo.saveTo(container);
        container.setDateTimeAttr("DtTouch", this.dtTouch);
    }

    public SmartList<String> getSearchFields() {
        return new SmartList<String>();
    }

    public void applyData(XmlTag source) {
        this.processXml(source);
    }

    public XmlTag getData() {
        return this.toRecord(false);
    }

    public PatientInfo getTouchInfo() {
        return this.touchInfo;
    }

    public DateTime getDtTouch() {
        return this.dtTouch;
    }

    public void setTouchInfo(PatientInfo touchInfo) {
        this.touchInfo = touchInfo;
    }

    public void setDtTouch(DateTime dtTouch) {
        this.dtTouch = dtTouch;
    }

    public ClinicalEntity newEmptyInstance() {
        return new PatientDetails();
    }
}
