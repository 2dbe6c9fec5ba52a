/*
 * Processes the server's SendTaskReply for one ClinicalTask. isValid accepts a reply only when its
 * UniqueId attribute equals the task's id. onFinished applies the returned Task tag to the task,
 * clears its dirty flag, re-keys saved binary blobs to server ids and renames the stored task.
 * onSuccess may store a sent notification, and onFailure stores an HTML error notification listing
 * the task's unsaved updates and any per-update problems the server reported.
 */
package app.clinical;

import java.util.ArrayList;

public class SendTaskReplyHandler extends SaveResultHandler {

  private ClinicalTask task = null;

  public SendTaskReplyHandler(ClinicalTask task) {
    this.task = task;
  }

  /**
   * Builds the HTML error body: a bold heading, an optional task-and-patient line, then one block
   * per dirty update, from the last in the list to the first. Update text is HTML-encoded, except
   * that a null text is replaced with ready-made italic markup.
   */
  private String buildErrorMessage() {
    StringBuffer errorMessage = new StringBuffer();
    ArrayList<TaskUpdate> updates = task.getDirtyUpdates();
    String msg = "Task update failed to save.";
    errorMessage.append("<B>");
    errorMessage.append(HtmlRenderer.encodeText(msg));
    errorMessage.append("</B>");
    String description = task.getDescription();
    String patient = task.getPatientName();
    // The task and patient line is left out when the patient name is blank or this is the patient
    // app.
    if (!StringUtils.isBlank(patient) && !AppState.isPatientApp()) {
      errorMessage.append("<BR>");
      msg = Localizer.formatTwoObjectsInContext("{0} for {1}",
        "{Type of task} for {Patient}", description, patient);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
    }
    errorMessage.append("<BR><BR>");
    for (int i = updates.size() - 1; i >= 0; i--) {
      TaskUpdate u = updates.get(i);
      String note = u.getText();
      if (note == null) {
        note = "<I>This update had no text.</I>";
      } else {
        note = HtmlEntities.encodeHtml(note);
      }
      String dateEquals = DateTime.formatDate(u.getRecorded());
      msg = Localizer.formatObject("Update recorded on {0}", dateEquals);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
      errorMessage.append("<BR>");
      errorMessage.append(note);
      errorMessage.append("<BR><BR>");
    }
    return errorMessage.toString();
  }

  /**
   * Maps a per-update status code to a sentence naming the update's recorded date; codes 104 to
   * 108 each have their own text. Any other code is reported to the logger and leaves just the
   * bold Problem label and the line break.
   */
  private String buildProblemText(int saveErrorStatusCode, TaskUpdate u) {
    String dateEquals = DateTime.formatDate(u.getRecorded());
    StringBuilder errorMessage = new StringBuilder();
    String msg;
    errorMessage.append("<B>");
    msg = "Problem: ";
    errorMessage.append(HtmlRenderer.encodeText(msg));
    errorMessage.append("</B>");
    if (saveErrorStatusCode == 106) {
      msg = Localizer.formatObject("The task update created on {0} is too large.", dateEquals);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
    } else if (saveErrorStatusCode == 104) {
      msg = Localizer.formatObject(
        "The task update created on {0} has been sent to a staff member that can no longer receive tasks.",
        dateEquals);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
    } else if (saveErrorStatusCode == 105) {
      msg = Localizer.formatObject(
        "The task update created on {0} has been sent to a user group that no longer exists.",
        dateEquals);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
    } else if (saveErrorStatusCode == 107) {
      msg = Localizer.formatObject(
        "The task update created on {0} has been sent to an invalid unit.", dateEquals);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
    } else if (saveErrorStatusCode == 108) {
      msg = Localizer.formatObject(
        "The task update created on {0} contained an attachment that exceeded the permitted size.",
        dateEquals);
      errorMessage.append(HtmlEntities.encodeHtml(msg));
    } else {
      AppLogger.reportMessage("Invalid status code for send task update message: "
        + saveErrorStatusCode);
    }
    errorMessage.append("<BR>");
    return errorMessage.toString();
  }

  /**
   * For each FailedUpdate child, a Status of -1 is skipped; otherwise every task update whose
   * unique id equals the child's Id adds one problem line. Updates with a null id never match, and
   * a missing or non-numeric Status makes Integer.valueOf throw NumberFormatException.
   */
  private String buildFailedUpdatesText(XmlTag sendTaskReply) {
    StringBuffer failedUpdatesMessage = new StringBuffer();
    ArrayList<XmlTag> failedUpdates = sendTaskReply.getChildrenNamed("FailedUpdate");
    int failedUpdatesCount = failedUpdates.size();
    for (int updateCounter = 0; updateCounter < failedUpdatesCount; updateCounter++) {
      XmlTag update = failedUpdates.get(updateCounter);
      String updateId = update.getAttributeValue("Id");
      int saveStatusCode = Integer.valueOf(update.getAttributeValue("Status"));
      if (saveStatusCode != -1) {
        /*
         * We need to find the update this entry refers to, so match up unique ids.
         */
        ArrayList<TaskUpdate> updates = task.getUpdates();
        int updatesCount = updates.size();
        TaskUpdate clientUpdate = null;
        for (int updatesCounter = 0; updatesCounter < updatesCount; updatesCounter++) {
          TaskUpdate u = updates.get(updatesCounter);
          String uniqueId = u.getUniqueId();
          if (uniqueId != null) {
            if (uniqueId.equals(updateId)) {
              clientUpdate = u;
              String problem = buildProblemText(saveStatusCode, clientUpdate);
              failedUpdatesMessage.append(problem);
            }
          }
        }
      }
    }
    return failedUpdatesMessage.toString();
  }

  private void saveUserError(XmlTag reply) {
    if (task.getTaskTypeId() == 308L) {
      // No error message is stored for this task type.
      return;
    }
    String statusCodeString = "TaskSaveStatus";
    // Only 102 and 103 are expected here; any other value is reported, but the error notification
    // is still built and saved.
    int saveErrorStatusCode = reply.getInt(statusCodeString);
    if (saveErrorStatusCode != 103 && saveErrorStatusCode != 102) {
      AppLogger.reportMessage("Invalid status code for send task message: "
        + saveErrorStatusCode);
    }
    String message = buildErrorMessage();
    String failedUpdates = buildFailedUpdatesText(reply);
    if (!StringUtils.isEmpty(failedUpdates)) {
      // Append this on to the message generated based on the updates that failed.
      message = message + failedUpdates;
    }
    Notification2 error = Notification2.createNewChecked(true);
    error.setMessage(message);
    // If the database refuses the notification, the full message goes to the log instead.
    if (!DatabaseService.getInstance().saveStorable(error)) {
      AppLogger.reportMessage("Failed to save user error message: " + message);
    }
  }

  /**
   * Each AssignedIds entry pairs a local blob id with its server id. A blob still stored under the
   * local id is renamed to the server id and queued for upload by a SaveBinaryDataTask. One
   * already under the server id needs nothing, and one found under neither id only produces a
   * warning.
   */
  private void saveAssignedBlobs(XmlTag reply) {
    XmlTag ids = reply.getSingleChildNamed("AssignedIds");
    ArrayList<UidMapping> entities = UidMapping.readList(ids);
    int idCount = entities.size();
    for (int i = 0; i < idCount; i++) {
      UidMapping e = entities.get(i);
      String localBlobId = e.getLocalUid();
      String serverBlobId = e.getServerUid();
      CachedData database = (CachedData) DatabaseService.getInstance().findDatabaseById(
        50, localBlobId);
      if (database != null) {
        DatabaseService.getInstance().updateStorable(database, serverBlobId);
        String patientUniqueId = task.getPatientUniqueId();
        if (StringUtils.isEmpty(patientUniqueId)) {
          // Fall back to an id made from -1 when the task has no patient.
          patientUniqueId = StringUtils.fromLong(-1L);
        }
        JobQueue.getInstance().addJob(new SaveBinaryDataTask(patientUniqueId, database));
      } else {
        CachedData serverBlob = (CachedData) DatabaseService.getInstance().findDatabaseById(
          50, serverBlobId);
        if (serverBlob == null) {
          Logger.logWarning("Need to save blob with id " + localBlobId
            + " but I can't find it. Server id: " + serverBlobId);
        }
      }
    }
  }

  @Override
  public void onFailure(XmlTag reply) {
    saveUserError(reply);
  }

  @Override
  public void onSuccess(XmlTag reply) {
    if (task.isNotifyOnSaveToServer()) {
      // Create a notification telling the user the task reached the server.
      Notification2 successNotification = Notification2.createNew();
      successNotification.setType(1);
      // The body holds the task title, taken from the stored description value, and, when
      // non-blank, the current update's text; both are HTML-encoded.
      StringBuilder message = new StringBuilder();
      String title = "<B>Task sent to SystmOne</B>";
      message.append(title);
      message.append("<BR/><BR/>");
      String key = task.getDescriptionKey();
      String description = task.getStoredValue(key);
      String lastUpdateText = task.getCurrentUpdate().getText();
      description = HtmlEntities.encodeHtml(description);
      lastUpdateText = HtmlEntities.encodeHtml(lastUpdateText);
      String htmlTaskTitle = "<B>Task Title: </B>";
      message.append(htmlTaskTitle);
      message.append(description);
      if (!StringUtils.isBlank(lastUpdateText)) {
        message.append("<BR/>");
        String htmlLastUpdate = "<B>Last Update: </B>";
        message.append(htmlLastUpdate);
        message.append(lastUpdateText);
      }
      String sendNotification = message.toString();
      successNotification.setMessage(sendNotification);
      // In the patient app this case is reported as unexpected, yet the notification is still
      // saved.
      if (AppState.getDeviceSettings().isPatientApp()) {
        AppLogger.reportMessage("Task sent from patient app has notifyOnSaveToServer flag set. "
          + "The user will not receive the notification. Contents: "
          + sendNotification);
      }
      DatabaseService.getInstance().saveStorable(successNotification);
    }
    // The notify flag is cleared after every success, whether or not a notification was made.
    task.setNotifyOnSave(false);
  }

  @Override
  public void onFinished(XmlTag reply, boolean isNew) {
    XmlTag taskTag = reply.getSingleChildNamed("Task");
    if (taskTag != null) {
      // The old id is read before processXml applies the server's Task tag, so renameEntity can
      // move the stored entity from the id it was saved under.
      String oldTaskId = task.getUniqueId();
      task.processXml(taskTag);
      task.setDirty(false);
      saveAssignedBlobs(reply);
      DatabaseService.getInstance().renameEntity(task, oldTaskId);
      task.syncWithForegroundPatient();
    } else {
      AppLogger.logInfo("Tag xml=" + reply.getPathOf());
      AppLogger.reportMessage("Null taskTag for task with ID " + task.getUniqueId());
    }
  }

  public String getTaskUniqueId() {
    return task.getUniqueId();
  }

  @Override
  public boolean isValid(XmlTag reply) {
    String uniqueId = reply.getAttributeValue("UniqueId");
    String expectedId = task.getUniqueId();
    // A blank or differing id rejects the reply and logs both ids.
    boolean isValid = (!StringUtils.isBlank(uniqueId) && uniqueId.equals(expectedId));
    if (!isValid) {
      AppLogger.logInfo("ID received from server [" + uniqueId
        + "] is different to ID on client [" + expectedId + "]");
    }
    return isValid;
  }

  @Override
  public String getTagName() {
    return "SendTaskReply";
  }
}
