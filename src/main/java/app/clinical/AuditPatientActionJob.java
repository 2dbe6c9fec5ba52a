/*
 * Records one patient action as a queued upload job that reports it to the server. submitAuditJob
 * fills in the patient id, action and current time, adds the job to the shared JobQueue and logs
 * the action with the caller's description. When the queue runs the job, run sends an
 * AuditPatientRequest named after the job's own unique id and turns the server status into a
 * result of 0 or 1. writeFields and readFields use the same three attributes, so a stored job
 * comes back with the values it was queued with.
 */
package app.clinical;

public final class AuditPatientActionJob extends UploadTask {

    private String patientUniqueId = null;
    private String action = null;
    private DateTime dtAction = null;

    public static void submitAuditJob(String patientUniqueId, String action, String description) {
        AuditPatientActionJob auditJob = new AuditPatientActionJob();
        auditJob.setAction(action);
        auditJob.setPatientUniqueId(patientUniqueId);
        auditJob.setDtAction(DateTime.now());
        JobQueue.getInstance().addJob(auditJob);
        AppLogger.logInfo("Performing " + action + " for " + description);
    }

    @Override
    public int run() {
        // Ids with the UNSAVED_ prefix are reported as done without contacting the server.
        // patientUniqueId must be set first, by a setter or by readFields, or this call fails on
        // null.
        if (patientUniqueId.startsWith("UNSAVED_")) {
            return 0;
        }

        XmlMessage request;
        request = new AuditPatientRequest(patientUniqueId, action, dtAction);
        request.setName(getJobUniqueId());
        ServerResponse response = ApiClient.send(request);

        int status = response.getStatus();
        // only statuses 0, 4 and 5 finish the job
        if (status != 4 && status != 5 && status != 0) {
            return 1;
        }
        return 0;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDtAction(DateTime dtAction) {
        this.dtAction = dtAction;
    }

    public void setPatientUniqueId(String patientUniqueId) {
        this.patientUniqueId = patientUniqueId;
    }

    @Override
    public String getUniqueId() {
        // Jobs for the same patient and action share this id; for example, patient P1 and action
        // VIEW give JOB_TYPE_AUDIT_PATIENT_ACTION_P1_VIEW.
        return "JOB_TYPE_AUDIT_PATIENT_ACTION_" + patientUniqueId + "_" + action;
    }

    @Override
    public void readFields(XmlTag xmlTag) {
        this.patientUniqueId = xmlTag.getAttributeValue("PatientUniqueId");
        this.action = xmlTag.getAttributeValue("Action");
        this.dtAction = xmlTag.getDateTimeAttrLegacy("DtAction");
    }

    @Override
    public void writeFields(XmlTag xmlTag) {
        xmlTag.setAttribute("PatientUniqueId", this.patientUniqueId);
        xmlTag.setAttribute("Action", this.action);
        xmlTag.setDateTimeAttr("DtAction", this.dtAction);
    }

    @Override
    public String getDescription() {
        return "Auditing patient action";
    }

    @Override
    public int getJobType() {
        return 110;
    }
}
