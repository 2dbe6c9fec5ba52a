/*
 * An upload task that sends one cached attachment's bytes to the server and marks the cache entry
 * clean once the server accepts it. It is built either from a CachedData or from XML. The XML form
 * stores only the patient and data IDs, and loadFromXml reloads the data from the database. save
 * maps request and reply statuses to user messages, and returns 1 only when the server status is
 * unexpected.
 */
package app.clinical;

/**
 * A task holding the binary data to save to the server.
 */
public class SaveBinaryDataTask extends UploadTask
{
    private CachedData binaryData = new CachedData();
    private String dataUniqueId = "";
    /**
     * Holds the data of the first attachment entry only.
     */
    private byte[] content = null;
    private String patientId = "";

    public SaveBinaryDataTask()
    {

    }

    private void reportSaveError(String message)
    {
        String alert = Localizer.formatObject("Failed to save data to the server: \n{0}", Localizer.translate(message));
        final boolean useLegacyAlert = AppState.getDeviceSettings().isLegacyAlertMode();
        // Legacy alert mode shows a dialog at once. Otherwise the alert is stored as a
        // Notification2, and a failed store is reported to the log.
        if (useLegacyAlert)
        {
            Dialogs.showLegacyDefault(alert);
        }
        else
        {
            final Notification2 failedNotification = Notification2.createNew();
            failedNotification.setMessage(alert);
            final boolean saveSucceeded = DatabaseService.getInstance().saveStorable(failedNotification);
            if (saveSucceeded == false)
            {
                AppLogger.reportMessage("Failed to save user error message: " + alert);
            }
        }
    }

    /**
     * Upload binary data to the server.
     * If the save succeeds, mark the data as clean.
     * @return 1 if the server returned an unexpected response status, otherwise 0.
     */
    @Override
    public int save()
    {
        // The job unique ID names the request.
        final XmlMessage xmlRequest = new SaveBinaryDataRequest(patientId, dataUniqueId, content);
        xmlRequest.setName(getJobUniqueId());
        final ServerResponse response = ApiClient.sendRequest(xmlRequest);
        final int status = response.getStatus();
        // Status 4 means the patient was merged. If handleMergeResult returns a kept patient ID,
        // the task ends quietly with 0.
        if (status == 4)
        {
            // the patient has been merged.
            final String keepPatientId = Session.handleMergeResult(response, patientId);
            if (StringUtils.isNullOrEmpty(keepPatientId) == false)
            {
                return 0;
            }
            else
            {
                // When no kept ID is returned, the patient app shows the reinstall message and
                // other apps report a save error. The task returns 0 either way, so it is not
                // retried as a failure.
                if (AppState.isPatientApp())
                {
                    Dialogs.showLegacyDefault(Session.getReinstallMessage());
                }
                else
                {
                    reportSaveError("A record attachment failed to save because the patient has been merged.");
                }
                return 0;
            }
        }
        else if (status == 5)
        {
            // Status 5 both shows a legacy dialog and stores a notification with the same text.
            String alert = "An error occurred communicating with the server. A record attachment may not have been saved.";
            Dialogs.showLegacyLocalizedKeyed(alert);
            final Notification2 failedNotification = Notification2.createNew();
            failedNotification.setMessage(alert);
            boolean saved = DatabaseService.getInstance().saveStorable(failedNotification);
            if (saved == false)
            {
                AppLogger.reportMessage("Failed to save user error message: " + alert);
            }
            return 0;
        }
        else if (status != 0)
        {
            // Any other non-zero status returns 1, the only case where save does not return 0.
            return 1;
        }

        final SaveBinaryDataReply replyHandler = (SaveBinaryDataReply) response.getPayload();
        final int replyStatus = replyHandler.getStatus();

        // Reply status 101 is the only success. The cached data is marked clean and saved back.
        if (replyStatus == 101)
        {
            binaryData.setDirty(false);
            DatabaseService.getInstance().saveStorable(binaryData);
            return 0;
        }
        if (replyStatus == 102)
        {
            reportSaveError("An attachment failed to save.");
        }
        else
        {
            AppLogger.reportMessage("Unexpected status " + replyStatus);
            String alert = "An attachment failed to save.";
            reportSaveError(alert);

        }
        return 0;
    }

    public String getUniqueId()
    {
        // The ID is built from the data ID, so tasks for the same data share one unique ID.
        return "SAVE_DATA_" + dataUniqueId;
    }

    /**
     * Read the task's fields from the XML representation of the task.
     * @param xmlTask XML representation of the task.
     */
    @Override
    public void loadFromXml(XmlTag xmlTask)
    {
        String patientId = xmlTask.getAttributeValue("PatientId");
        String dataId = xmlTask.getAttributeValue("DataUniqueId");
        // Record type 50 is looked up by data ID. If nothing is found, binaryData becomes null and
        // content stays null.
        CachedData cachedData = (CachedData) DatabaseService.getInstance().findStorable(50, dataId);
        this.binaryData = cachedData;
        this.dataUniqueId = dataId;
        this.patientId = patientId;
        if (binaryData != null)
        {
            AttachmentData attachmentData = binaryData.getAttachmentData().first();
            this.content = attachmentData.getData();
        }
        else
        {
            AppLogger.reportMessage("Cannot find cached data for uniqueId " + dataId);
        }
    }

    @Override
    public void saveToXml(XmlTag xmlTask)
    {
        xmlTask.setAttribute("DataUniqueId", this.dataUniqueId);
        // Only the IDs are written. The content is reloaded from the database in loadFromXml.
        xmlTask.setAttribute("PatientId", this.patientId);
    }

    public SaveBinaryDataTask(String patientId, CachedData binaryData)
    {
        this.patientId = patientId;
        this.binaryData = binaryData;
        this.dataUniqueId = binaryData.getUniqueId();
        // Uses the first attachment entry, read when the task is constructed.
        AttachmentData attachmentData = binaryData.getAttachmentData().first();
        this.content = attachmentData.getData();
    }

    @Override
    public String getDescription()
    {
        return "Saving binary data";
    }

    @Override
    public int getTypeId()
    {
        // Type ID 113 identifies this task type.
        return 113;
    }
}
