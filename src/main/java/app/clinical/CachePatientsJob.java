package app.clinical;

/**
 * Caches a batch of patients whose copies on the device are out of date: each still older than
 * the limit when the job runs is queued for retrieval.
 */
public final class CachePatientsJob extends DownloadTask {

    private SmartList<String> patientIds = null;

    private DateTime cacheUpdateUntil = null;

    public CachePatientsJob(SmartList<String> patientIds, DateTime cacheUpdateUntil) {
        this.patientIds = patientIds;
        this.cacheUpdateUntil = cacheUpdateUntil;
    }

    @Override
    public int execute() {
        for (int i = 0; i < patientIds.size(); i++) {
            String patientId = patientIds.get(i);
            Patient patient = Session.getPatientById(patientId);
            boolean outOfDate = patient == null || (!patient.getDirty() && patient.getDtCached().isBefore(cacheUpdateUntil));
            if (patient != null) {
                Session.releasePatient(patient);
            }
            if (outOfDate) {
                Session.cachePatient(patientId);
            }
        }
        return 0;
    }

    /**
     * The batch is only held in memory.
     */
    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Caching patients");
    }

    @Override
    public int getJobType() {
        return 216;
    }
}
