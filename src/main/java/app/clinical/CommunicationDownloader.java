package app.clinical;

/**
 * For communications that do not have their content stored locally, download it from the server
 */
public final class CommunicationDownloader extends DownloadTask
{
public CommunicationDownloader(Communication communication)
    {
    this.patientUniqueId = communication.getPatientUniqueId();
    this.contentUniqueId = communication.getContentId();
    }

/**
 * Helper method to download attachments for a given patient
 *
 * @param patientId the ID of the patient
 * @param contentId the ID of the communication content to download
 *
 * @return the downloaded attachment data, or null if not found
 */

public static SmartList<AttachmentData> downloadCommunications(String patientId, String contentId)
    {
        SmartList<AttachmentData> attachments;
        // IDs starting with "UNSAVED_" are never sent to the server and yield null.
        if (contentId.startsWith("UNSAVED_"))
        {
            AppLogger.logInfo("Not trying to hit the server for contentUniqueId " + contentId + " because it is not valid for the server.");
        }
        else
        {
            ServerResponse response = ApiClient.sendById(contentId, patientId);
            // Both transport status 0 and reply status 101 are needed; any other outcome returns
            // null and caches nothing.
            if (response.getStatus() == 0)
            {
                GetBinaryDataReply reply = (GetBinaryDataReply) response.getPayload();
                if (reply.getStatus() == 101)
                {
                    attachments = reply.getAttachments();

                    // Caches every attachment under the content ID, together with the
                    // communication and patient IDs.
                    CachedData cache = new CachedData();
                    cache.setType(2);
                    cache.setUniqueId(contentId);
                    cache.setParam("CommunicationUniqueId", contentId);
                    cache.setParam("PatientUniqueId", patientId);
                    int count = attachments.size();

                    for (int inx = 0; inx < count; inx++)
                    {
                        cache.addData(attachments.get(inx));
                    }

                    RecordService.getInstance().saveStorable(cache);

                    return attachments;
                }
            }
        }

        return null;
    }

@Override
public int execute()
	{
        // Downloads only when no local entity exists. The result is discarded and 0 is returned
        // whatever happens.
        if (RecordService.getInstance().findEntity(50, contentUniqueId) == null)
            downloadCommunications(patientUniqueId, contentUniqueId);

		return 0;
	}

@Override
public int getTaskId()
	{
	return 225;
	}

@Override
public boolean isIndeterminate()
	{
	return true;
	}

@Override
public String getProgressMessage()
	{
	return Localizer.translateSimple("Downloading communications");
	}

private String patientUniqueId  = null;
private String contentUniqueId  = null;
}
