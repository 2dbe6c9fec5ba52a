/*
 * Background job that fetches one patient from the server when no local record exists for that id.
 * runTask returns 0 when it skips the id or stores the patient. It returns 1 when the server call
 * reports a non-zero status, or when the retrieval has no patient and status 107.
 */
package app.clinical;

public final class DownloadPatientsTask extends DownloadTask
{
    private String patientUniqueId = "";
    /**
     * Captured at construction, so an empty id can be traced back to the code that queued the
     * task.
     */
    private Throwable creationStack = new Throwable("Created " + DateTime.currentTimestamp());


    public DownloadPatientsTask(String patientUniqueId)
    {
        this.patientUniqueId = patientUniqueId;
    }


    @Override
    public int runTask()
    {
        if (StringUtils.isNullOrEmpty(patientUniqueId))
        {// empty patient unique id
            AppLogger.logThrowable(creationStack);
            AppLogger.reportMessage("Empty patient unique id - textual visit/appointment?");
            return 0;
        }

        if (patientUniqueId.startsWith("UNSAVED_"))
            return 0;

        Boolean exists = DatabaseService.getInstance().hasRecord(0, patientUniqueId);
        int ret = 0;
        // A null answer from hasRecord is treated like an existing record, so no request is sent.
        if (exists != null && !exists)
        {
            ServerResponse rsp = ApiClient.sendStatusRequest(patientUniqueId);
            if (rsp.getStatus() == 0)
            {
                PatientRetrieval pr = (PatientRetrieval)rsp.getPayload();
                Patient p = pr.getPatient();
                if (p != null)
                {
                    Patient.refreshPatient(p);

                    // The downloaded patient stays linked only if it is the session's background
                    // patient.
                    if (!patientUniqueId.equals(Session.getBackgroundPatientId()))
                        p.doUnlink();
                }
                else if (pr.getStatus() == 107)
                    ret = 1;
            }
            else
                ret = 1;
        }

        return ret;
    }


    @Override
    public String getUniqueId()     { return Session.getCacheKey(patientUniqueId); }
    @Override
    public String getProgressMessage() { return Localizer.translateSimple("Downloading patients"); }
    @Override
    public boolean isIndeterminate() { return true; }
    @Override
    public int getPriority() { return 215; }
}
