/*
 * A base entity that is not tied to a patient: getPatientUniqueId returns null, setPatient only
 * reports a message, and refreshSession removes its revision from RefreshableRecord. Data passes
 * as XML, with applyData feeding processXml and getData returning getXml, while getQuery wraps the
 * entity in a SaveEntitiesJob. refreshAll goes through every stored entity, refreshes each
 * synchronised patient session, then sends a heartbeat.
 */
package app.clinical;

/**
 * Base class for refreshable entities which are not tied to a patient.
 */
public abstract class RefreshableScreen extends BaseEntity implements PatientSession {
    /**
     * Gets the patient unique id of a patient session.
     */
    public static final KeyExtractor<String, PatientSession> PATIENT_ID_EXTRACTOR = new KeyExtractor<String, PatientSession>() {
        @Override
        public String keyOf(PatientSession session) {
            return session.getPatientUniqueId();
        }
    };

    public static void refreshAll() {
        // Entities are looked up one id at a time, and only those that implement PatientSession
        // and report themselves synchronised are refreshed. The heartbeat is sent after the loop
        // however many were refreshed, including none.
        SmartList<Integer> entityIds = DatabaseService.allEntityIds();
        for (int i = 0; i < entityIds.size(); i++) {
            Storable storable = DatabaseService.entityForId(entityIds.intAt(i));
            if (storable instanceof PatientSession) {
                PatientSession patientSession = (PatientSession) storable;
                if (patientSession.isSynchronised()) {
                    patientSession.refreshSession();
                }
            }
        }

        HomeHeartbeat.sendHeartbeat();
    }

    /**
     * Not supported for this type of refreshable.
     */
    @Override
    public void setPatient(Patient patient) {
        AppLogger.reportMessage("Should not call setPatient for this type of refreshable");
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        // Returns the stored entity whose id equals this object's revision, cast to
        // ClinicalEntity, rather than creating a new object.
        ClinicalEntity store = (ClinicalEntity) DatabaseService.entityForId(getRevision());
        return store;
    }

    @Override
    public void refreshSession() {
        RefreshableRecord.removeRefreshable(getRevision());
    }

    @Override
    public void applyData(XmlTag data) {
        processXml(data);
    }

    @Override
    public SmartList<String> getSearchFields() {
        return new SmartList<String>();

    }

    /**
     * Returns the query that will be run to populate this records content.
     */
    @Override
    public CachedDataSummary getQuery() {
        SaveEntitiesJob<?> recordsQuery = new SaveEntitiesJob<>(this);
        return recordsQuery;
    }

    @Override
    public XmlTag getData() {
        return getXml();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getPatientUniqueId() {
        return null;
    }

    public void scrollTo(int scrollY, int scrollX) {
        this.refreshSession();
    }
}
