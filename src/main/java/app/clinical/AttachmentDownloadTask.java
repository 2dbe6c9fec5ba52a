/*
 * Fetches an attachment's binary data from the server and stores it, unless a cached copy exists
 * or the data has only been saved locally. The task returns 1 only when the reply status is a
 * failure other than 4 or 5. Every other path ends with 0.
 */
package app.clinical;

public final class AttachmentDownloadTask extends DownloadTask {
    private Attachment attachment = null;
    private String dataUniqueId = null;

    public AttachmentDownloadTask(Attachment attachment, String dataUniqueId) {
        this.attachment = attachment;
        this.dataUniqueId = dataUniqueId;
    }

    @Override
    public int execute() {
        if (attachment.findCached() != null) {
            return 0;
        }
        String dataUniqueId = attachment.getDataId();
        if (dataUniqueId.startsWith("UNSAVED_")) {
            AppLogger.logInfo("Not retrieving data for dataUniqueId "+ dataUniqueId +" because it has only been saved locally.");
            return 0;
        }

        String thirdPartyOrg = attachment.getThirdPartyOrganisationUid();


        // The local dataUniqueId is the attachment's own data id. The field set by the constructor
        // is sent alongside it and passed on to createAttachment.
        ServerResponse reply = ApiClient.sendByUniqueId(dataUniqueId, this.dataUniqueId, thirdPartyOrg);
        int status = reply.getStatus();
        if (status == 4 || status == 5) {
            return 0;
        }
        if (status != 0) {
            return 1;
        }

        GetBinaryDataReply binaryDataReply = (GetBinaryDataReply) reply.getPayload();
        int dataStatus = binaryDataReply.getStatus();
        // Only payload status 101 creates an attachment. Any other value ends the task as done
        // without storing anything.
        if (dataStatus == 101) {
            Attachment.createAttachment(binaryDataReply, dataUniqueId, this.dataUniqueId);
        }
        return 0;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading attachments");
    }

    @Override
    public boolean isSilent() {
        return true;
    }

    @Override
    public int getTaskId() {
        return 220;
    }
}
