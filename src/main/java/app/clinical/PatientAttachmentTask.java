/*
 * Makes sure one patient attachment is held in the local store. run returns early when the
 * attachment is already stored or its id has the UNSAVED_ prefix. Otherwise it calls
 * fetchAttachment without checking the result, so run returns 0 on every path.
 */
package app.clinical;

public class PatientAttachmentTask extends BaseJob {

    private String patientUniqueId = null;
    private String patientImageId = null;

    public PatientAttachmentTask(String patientUniqueId, String patientImageId) {
        this.patientUniqueId = patientUniqueId;
        this.patientImageId = patientImageId;
    }

    /**
     * Returns null on a transport status other than 0, a reply status other than 101, or a failed
     * save. Otherwise it returns the saved CachedData carrying the attachments and the patient id.
     */
    public static CachedData fetchAttachment(String attachmentUniqueId, String patientUniqueId) {

        ServerResponse response = ApiClient.sendById(attachmentUniqueId, patientUniqueId);
        if (response.getStatus() != 0) {
            return null;
        }
        ReplyMessage payload = response.getPayload();
        GetBinaryDataReply reply = (GetBinaryDataReply) payload;

        int replyStatus = reply.getStatus();
        if (replyStatus != 101) {
            return null;
        }

        SmartList<AttachmentData> attachments = reply.getAttachments();
        CachedData cachedData = new CachedData();
        cachedData.setUniqueId(attachmentUniqueId);
        cachedData.setData(attachments);
        cachedData.setParam("PatientUniqueId", patientUniqueId);
        if (!DatabaseService.getInstance().saveStorable(cachedData)) {
            return null;
        }
        return cachedData;
    }

    @Override
    protected int run() {

        // Looked up by the image id under storable type 50; a hit means no request is sent.
        CachedData cachedData = (CachedData) DatabaseService.getInstance().findStorable(50, patientImageId);
        if (cachedData != null) {
            return 0;
        }

        if (patientImageId.startsWith("UNSAVED_")) {
            AppLogger.reportMessage("Not trying to hit the server for patientImageId " + patientImageId +
                " because it is not valid for the server.");
            return 0;
        }

        fetchAttachment(patientImageId, patientUniqueId);
        return 0;
    }

    @Override
    public boolean isIndeterminate() {
        return true;
    }


    @Override
    public String getDescription() {
        return "Retrieving patient attachment";
    }

    @Override
    public int getJobType() {
        return 307;
    }
}
