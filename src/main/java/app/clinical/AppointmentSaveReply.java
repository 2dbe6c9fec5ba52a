/*
 * Handles the server's reply to an appointment save. A reply counts as valid only if its UniqueId
 * attribute matches the id taken from the appointment when this callback was built. A failure
 * stores a user notification. On finish, the superclass handling runs first, and then the
 * patient's events are moved from the appointment's original id to its current one. That patient
 * update happens only while the job queue holds a job whose id matches the patient's save-job id.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Handles the server reply to saving an appointment.
 */
public class AppointmentSaveReply extends RecordSaveCallback {

    /**
     * Captured once in the constructor, so isValid compares each reply against the id the
     * appointment had when this callback was created.
     */
    private String appointmentUniqueId = null;

    public AppointmentSaveReply(AppointmentEvent appt) {
        super(appt);
        appointmentUniqueId = appt.getUniqueId();
    }

    @Override
    public void onFailure(XmlTag replyTag) {
        // A failure only creates and stores a notification; the appointment and patient records
        // are not touched here.
        Notification2 n = Notification2.createNew();
        n.setMessage("There was a problem saving an appointment. A task has been created to resolve this problem.");
        DatabaseService.getInstance().saveStorable(n);
    }

    @Override
    public void onFinished(XmlTag replyTag, boolean success) {
        // Superclass handling runs before any patient event links are rewritten.
        super.onFinished(replyTag, success);
        // Also need to update the patient record
        PatientEvent ap = getRecord();
        String patUId = ap.getPatientUniqueId();
        String apUId = ap.getUniqueId();
        String originalAppId = ap.getOriginalUniqueId();
        // A rewrite is needed only when an original id exists and differs from the current one,
        // e.g. original "A1" and current "B7"; with a null original nothing is done.
        if (originalAppId != null && !apUId.equals(originalAppId)) {
            // Without a patient id there is no patient record to load, so the method stops here.
            if (StringUtils.isEmpty(patUId)) {
                return;
            } else {
                JobQueue jobQueue = JobQueue.getInstance();
                // Only update patient when result job is outstanding
                final String jobUid = SaveEntityJob.jobUniqueId(0, patUId);
                // Counts queued jobs whose unique id equals the patient's save-job id; a count of
                // zero skips the whole update.
                int foundJob = jobQueue.countMatching(new RecordFilter2() {
                    @Override
                    public boolean matches(Job source) {
                        return source.getUniqueId().equals(jobUid);
                    }
                });

                if (foundJob > 0) {
                    DatabaseService db = DatabaseService.getInstance();
                    // Loaded by the patient's unique id; if no record is found, the method ends
                    // without logging.
                    Patient p = (Patient) db.loadStorable(0, patUId);
                    if (p == null) {
                        return;
                    }
                    ArrayList events = p.getEventsList();
                    // Every event whose appointment id equals the original id is moved to the
                    // current id; events with an empty or different id are left as they are.
                    for (int i = 0, size = events.size(); i < size; i++) {
                        Event event = (Event) events.get(i);
                        String appt = event.getApptId();
                        if (!StringUtils.isEmpty(appt)) {
                            if (appt.equals(originalAppId)) {
                                event.setApptId(apUId);
                            }
                        }
                    }
                    // A failed save is only logged; the changed event ids stay on the in-memory
                    // patient.
                    boolean saveSuccess = db.saveStorable(p);
                    if (!saveSuccess) {
                        AppLogger.logInfo("Failed to save patient after updating appt IDs! " +
                                "Patient uniqueId=" + patUId + " apptUniqueId=" + apUId);
                    }
                    // Runs after the save, whether or not the save succeeded.
                    p.unlink();
                }
            }
        }
    }

    @Override
    public boolean isValid(XmlTag replyTag) {
        // Valid only when UniqueId is non-empty and equal to the captured id; a missing or empty
        // attribute always fails, and the mismatch is logged with both ids.
        String returnedId = replyTag.getAttributeValue("UniqueId");
        boolean isValid = false;
        if (!StringUtils.isEmpty(returnedId)) {
            isValid = returnedId.equals(appointmentUniqueId);
        }
        if (!isValid) {
            AppLogger.logInfo("ID received from server [" + returnedId + "] is different to " +
                    "ID on client [" + appointmentUniqueId + "]");
        }
        return isValid;
    }

    @Override
    public String getReplyTag() {
        return "Slot";
    }

    @Override
    public String getTagName() {
        return "SaveAppointmentReply";
    }

}
