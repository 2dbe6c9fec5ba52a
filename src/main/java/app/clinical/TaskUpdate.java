/*
 * Holds one status update on a clinical task, read from and written to an Update XML tag: text,
 * timestamps, sender and recipient organisations, assigned staff, group or team, status,
 * attachments and notification targets. Staff and organisations are stored as keys, "StaffMember_"
 * plus a role id or "ODS_ORG_" plus an org id, and their display values live in reference data.
 * The name getters therefore resolve a key through the owning ClinicalTask. The change checks
 * compare this update with the one before it in the task's update list, and getDescription joins
 * their results into the text shown for the update.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * An update on the status of a {@link ClinicalTask}.
 */

public class TaskUpdate extends ClinicalEntity {

  /**
   * HTML body; getCleanedText turns it into plain text for display and content checks.
   */
  private String text = null;
  private DateTime recorded = null; // Date and time update was recorded
  private String senderOrg = null; // Sender organisation
  private String recipientOrg = null; // Recipient organisation
  private String staffAssigned = null; // Staff member assigned
  private String groupAssigned = null;
  private DateTime deadline = null; // Update deadline date and time
  private String staffCreated = null; // Staff member update created by
  private String taskStatus = null; // Status of task at time of update
  private SmartList<TaskAttachment> attachments = new SmartList<>(); // list of update attachments
  private boolean returnToPrevious = false; // Whether progess is returned to previous recipient
  private String recipientTeam = null;
  /**
   * Staff ids written as child values, set together with notificationMessage by setNotifications.
   */
  private SmartList<String> staffIdsToNotify = new SmartList<>();
  private String notificationMessage = "";

  public TaskUpdate() {
  }

  /**
   * Resolves the staff role for staffId by unique id first. If that fails, it uses the task's
   * recipient when that is a staff role whose display name equals staffId, or the telecom task
   * owner when the recipient is a patient. If no role is found, the failure is logged, a dialog is
   * shown and the update is left unchanged.
   */
  public static void setRecipientFromStaffId(ClinicalTask task, TaskUpdate update, String staffId, boolean staffAssigned, boolean notify) {
    StaffRole role = StaffRole.findByUniqueId(staffId);
    if (role == null) {
      LabelledCode recipient = task.getRecipient();
      String recipientName = recipient.getDisplayName();
      if (recipient instanceof StaffRole && recipientName.equals(staffId) == true) {
        role = (StaffRole) recipient;
      } else if (recipient instanceof Patient) {
        role = ((Patient) recipient).getTelecomTaskOwner();
      }
    }
    if (role == null) {
      AppLogger.reportMessage("No staff member found for staffId=" + staffId + ", taskUniqueId=" + task.getUniqueId());
      Dialogs.showLegacyLocalizedKeyed("There was an error setting the recipient on a task. Check in SystmOne that the task has been sent.");
    } else {
      setRecipientStaff(task, update, role, staffAssigned, notify);
    }
  }

  /**
   * Adds a reference-data entry mapping the staff key to the person's unique id only when the key
   * is not there yet. It then stores the key as either the assigned or the creating staff member,
   * depending on staffAssigned.
   */
  public static void setRecipientStaff(ClinicalTask task, TaskUpdate update, StaffRole role, boolean staffAssigned, boolean notify) {
    if (role == null) {
      AppLogger.reportMessage("Null staffMember");
      return;
    }
    String key = toStaffKey(role.getRoleId());
    if (ReferenceData2.hasKey(key) == false) {
      String uid = role.getPerson().getUniqueId();
      ReferenceData2.setReference(key, uid);
    }
    if (staffAssigned == true) {
      update.setStaffAssignedKey(key);
    } else {
      update.setStaffCreated(key);
    }
  }

  /**
   * Saves the organisation's display value on the task under the org key and returns that key, so
   * the update itself keeps only the key.
   */
  private String storeOrg(ClinicalTask task, String id, String org) {
    String key = "ODS_ORG_" + id;
    task.saveReferenceValue(key, org);
    return key;
  }

  /**
   * Drops the first eight characters, the length of the "ODS_ORG_" prefix; "ODS_ORG_AB12" gives
   * "AB12". The argument must be at least eight characters long.
   */
  public static String stripPrefix(String orgId) {
    return orgId.substring(8);
  }

  private static String toOrgKey(String orgId) {
    return "ODS_ORG_" + orgId;
  }

  private static String toStaffKey(String id) {
    return "StaffMember_" + id;
  }

  /**
   * True only when key is non-blank and equals the current staff member's key; role id 42 must
   * match "StaffMember_42".
   */
  private boolean isStaff(String key) {
    boolean result = StringUtils.isBlank(key) == false;
    if (result) {
      StaffRole staff = AppState.getCurrentStaffMember();
      String roleId = staff.getRoleId();
      String myValue = toStaffKey(roleId);
      result = myValue.equals(key);
    }
    return result;
  }

  public void setText(String s) {
    text = s;
  }

  public void setStaffCreated(String id) {
    staffCreated = id;
  }

  public void setDeadline(DateTime d) {
    deadline = d;
  }

  public void setRecorded(DateTime d) {
    recorded = d;
  }

  /**
   * Every field is reset from the tag, and attachments are rebuilt from the UpdateAttachment
   * children, so reading replaces earlier state rather than merging with it.
   */
  @Override
  public void readFields(XmlTag tag) {
    text = tag.getValue(); // update-text
    recorded = tag.getDateTimeAttrLegacy("Recorded");
    senderOrg = tag.getAttributeValue("SenderOrg");
    recipientOrg = tag.getAttributeValue("RecipientOrg");
    staffAssigned = tag.getAttributeValue("StaffAssigned");
    groupAssigned = tag.getAttributeOrEmpty("GroupAssigned");
    deadline = tag.getDateTimeAttrLegacy("DtDeadline");
    staffCreated = tag.getAttributeValue("StaffCreated");
    // A missing status becomes an empty string, so updates read from XML carry a non-null status
    // for the comparison in isStatusChanged.
    taskStatus = tag.getAttribute("TaskStatus", "");
    attachments = new SmartList<>();

    // Read attachments xml
    ArrayList children = tag.getChildrenNamed("UpdateAttachment");
    int k = children.size();
    for (int i = 0; i < k; i++) {
      // Each child is parsed by a fresh TaskAttachment through processXml, then added in document
      // order.
      XmlTag tmp = (XmlTag) children.get(i);
      ClinicalEntity record = new TaskAttachment();
      record.processXml(tmp);
      attachments.add((TaskAttachment) record);
    }

    returnToPrevious = tag.getBooleanAttr("ReturnToPreviousRecipient");
    recipientTeam = tag.getAttributeOrEmpty("RecipientTeam");
    staffIdsToNotify = tag.getValues("StaffIdsToNotify");
    notificationMessage = tag.getAttribute("NotificationMessage", "");
  }

  public void setGroupAssigned(String group) {
    groupAssigned = group;
  }

  public void setRecipientOrgFrom(ClinicalTask task, String id, String org) {
    String key = storeOrg(task, id, org);
    setRecipientOrgKey(key);
  }

  public void setSenderOrgFrom(ClinicalTask task, String id, String org) {
    String key = storeOrg(task, id, org);
    setSenderOrgKey(key);
  }

  public void setRecipientOrgKey(String sid) {
    recipientOrg = sid;
  }

  public void setStaffAssignedKey(String id) {
    staffAssigned = id;
  }

  public void setRecipientTeam(String recipientTeam) {
    this.recipientTeam = recipientTeam;
  }

  public void setReturnToPrevious(boolean returnToPrevious) {
    this.returnToPrevious = returnToPrevious;
  }

  public void setSenderOrgKey(String sid) {
    senderOrg = sid;
  }

  /**
   * Mirrors readFields. Optional strings are written only when non-null, the group only when
   * non-empty and the deadline only when present. Each attachment becomes a child tag built with
   * the same forUpload flag.
   */
  @Override
  public void writeFields(XmlTag tag, boolean forUpload) {
    tag.setValueFlagged(text);
    tag.setDateTimeAttr("Recorded", recorded);
    tag.setStringIfNotNull("SenderOrg", senderOrg);
    tag.setStringIfNotNull("RecipientOrg", recipientOrg);
    tag.setStringIfNotNull("StaffAssigned", staffAssigned);
    tag.setStringIfNotEmpty("GroupAssigned", groupAssigned);
    tag.setDateTimeIfPresent("DtDeadline", deadline);
    tag.setStringIfNotNull("StaffCreated", staffCreated);
    tag.setStringIfNotNull("TaskStatus", taskStatus);
    // Write out attachments
    int k = attachments.size();
    for (int i = 0; i < k; i++) {
      TaskAttachment record = attachments.get(i);
      XmlTag child = record.toRecord(forUpload);
      tag.addChildTag(child);
    }
    tag.setYesFlag("ReturnToPreviousRecipient", returnToPrevious);
    tag.setStringIfNotNull("RecipientTeam", recipientTeam);
    tag.addChildValues("StaffIdsToNotify", staffIdsToNotify);
    tag.setAttribute("NotificationMessage", notificationMessage);
  }

  public boolean addAttachment(TaskAttachment item) {
    return attachments.add(item);
  }

  public void setTaskStatus(String status) {
    taskStatus = status;
  }

  public boolean isStaffAssigned() {
    return isStaff(staffAssigned);
  }

  /**
   * In the clinical app, every update counts as having content. In the patient app, it needs
   * cleaned text or at least one attachment.
   */
  public boolean hasContent() {
    boolean result = AppState.isPatientApp() == false;
    if (result == false) {
      String message = getCleanedText();
      SmartList<TaskAttachment> atts = getAttachments();
      // The text is checked after getCleanedText has dropped the mobile-upload lines, so an update
      // holding only such a line and no attachments has no content.
      result = StringUtils.isEmpty(message) == false || SmartList.isNullOrEmptyList(atts) == false;
    }
    return result;
  }

  /**
   * True when groupAssigned is non-blank and either matches one of the session's group names
   * exactly or the session returns no group-name list at all; a blank group gives false.
   */
  public boolean isGroupAssignedToUser() {
    boolean result = StringUtils.isBlank(groupAssigned) == false;
    if (result) {
      ArrayList names = AppState.getUserSession().getGroupNames();
      boolean config = names != null;
      if (config) {
        result = false;
        int k = names.size();
        for (int i = 0; i < k; i++) {
          String groupName = (String) names.get(i);
          if (groupName.equals(groupAssigned)) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Removes every "Team_" from recipientTeam and looks for the rest among the session's group
   * names; "Team_Ward3" is checked as "Ward3".
   */
  public boolean isRecipientTeamMine() {
    boolean result = false;
    boolean notBlank = StringUtils.isBlank(recipientTeam) == false;
    if (notBlank) {
      PatientContext session = AppState.getUserSession();
      ArrayList<String> teamNames = session.getGroupNames();
      String value = recipientTeam.replaceAll("Team_", "");
      result = teamNames.contains(value);
    }
    return result;
  }

  /**
   * Builds one attachment per stored record, taking the blob id from the record's value, the file
   * name from its name and the file size from its timestamp. Each attachment copies this update's
   * sender and recipient org keys, so those should be set before this call. A null list adds
   * nothing.
   */
  public void addAttachmentsFrom(SmartList<? extends StoredRecord> attachmentRecords) {
    if (attachmentRecords != null) {
      int k = attachmentRecords.size();
      for (int i = 0; i < k; i++) {
        StoredRecord storedRecord = attachmentRecords.get(i);
        String blobId = storedRecord.getValue();
        String fileName = storedRecord.getName();
        TaskAttachment att = new TaskAttachment();
        att.generateUniqueId();
        att.setFileName(fileName);
        att.setRecipientOrg(recipientOrg);
        att.setSenderOrg(senderOrg);
        att.setBlobId(blobId);
        att.setFileSize(storedRecord.getTimestamp());
        addAttachment(att);
      }
    }
  }

  public boolean isCreatedByStaff() {
    return isStaff(staffCreated);
  }

  /**
   * Falls back in order: the stored name for the assigned staff key, then the group, then the team
   * name, then the literal "Unassigned".
   */
  public String getAssignedName(ClinicalTask task) {
    String result = task.getStoredValue(staffAssigned);
    if (StringUtils.isBlank(result)) {
      result = getGroupAssigned();
      if (StringUtils.isBlank(result)) {
        result = getTeamName(task);
        if (StringUtils.isBlank(result)) {
          result = "Unassigned";
        }
      }
    }
    return result;
  }

  public SmartList<TaskAttachment> getAttachments() {
    return attachments;
  }

  public String getText() {
    return text;
  }

  /**
   * Converts the HTML text to plain text, cleaning fully only when not in insert mode. It then
   * drops each line that starts with the mobile-upload prefix and trims the rest: "Hello" followed
   * by "Uploaded via mobile device on ..." gives "Hello".
   */
  public String getCleanedText() {
    boolean fullClean = getInsertMode() == false;
    String prefix = "Uploaded via mobile device on ";
    String formatted = HtmlRenderer.toPlainTextWithOptions(text, true, fullClean);
    ArrayList lines = StringUtils.split(formatted, "\n");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.get(i);
      if (StringUtils.startsWith(line, prefix) == false) {
        sb.append(line);
        sb.append("\n");
      }
    }
    String message = sb.toString().trim();
    return message;
  }

  /**
   * With no creator key, the name is the app version in the patient app and the automatic-system
   * label in the clinical app.
   */
  public String getCreatedByName(ClinicalTask task) {
    String result = "";
    if (StringUtils.isBlank(staffCreated)) {
      if (AppState.isPatientApp()) {
        result = SessionManager.getVersion();
      } else {
        result = Localizer.translateSimple("SystmOne (Automatic)");
      }
    } else {
      result = task.getStoredValue(staffCreated);
    }
    return result;
  }

  /**
   * Removes the "StaffMember_" prefix from the creator key; a blank key gives an empty string.
   */
  public String getCreatedByStaffId() {
    String result = "";
    if (StringUtils.isBlank(staffCreated) == false) {
      result = StringUtils.replace(staffCreated, "StaffMember_", "");
    }
    return result;
  }

  public String getStaffCreated() {
    return staffCreated;
  }

  public DateTime getDeadline() {
    return deadline;
  }

  public DateTime getRecorded() {
    return recorded;
  }

  public String getGroupAssigned() {
    return groupAssigned;
  }

  /**
   * Only the patient app computes a result: the user's organisation id is compared with the
   * unprefixed sender and recipient, and the other side is looked up on the background patient. In
   * the clinical app, or when the user is neither party, the result is null.
   */
  public Organisation getOtherParty() {
    Organisation result = null; // The recipient or sender of the update, depending on who is viewing.
    Organisation userAccount = AppState.getUserProfile();
    if (userAccount.isPatientApp()) {
      Patient p = Session.getBackgroundPatient();
      String me = userAccount.getOdsId();
      String from = stripPrefix(senderOrg);
      String to = stripPrefix(recipientOrg);
      if (me.equals(from)) {
        result = p.findOrganisation(to);
      } else if (me.equals(to)) {
        result = p.findOrganisation(from);
      }
    }
    return result;
  }

  /**
   * Picks the first non-empty of staff, group and team, in that order, and wraps a group in a
   * UnitLabel under the user's organisation. It falls back to that organisation when none is set
   * or when the staff or team lookup finds nothing.
   */
  public LabelledCode getRecipientTarget() {
    String staffId = getStaffAssignedId();
    String groupId = getGroupAssigned();
    String teamId = getRecipientTeam();
    Organisation fallback = AppState.getUserProfile();
    LabelledCode result = null;
    LabelledCode defaultResult = fallback;

    if (StringUtils.isEmpty(staffId) == false) {
      result = StaffRole.findCurrentById(staffId);
    } else if (StringUtils.isEmpty(groupId) == false) {
      result = new UnitLabel(fallback, groupId);
    } else if (StringUtils.isEmpty(teamId) == false) {
      result = Team.findByUniqueId(teamId);
    }
    if (result == null) {
      result = defaultResult;
    }
    return result;
  }

  public String getRecipientOrgName(ClinicalTask task) {
    return task.getStoredValue(recipientOrg);
  }

  public String getRecipientOrgId() {
    String result = "";
    if (StringUtils.isBlank(recipientOrg) == false) {
      result = StringUtils.replace(recipientOrg, "ODS_ORG_", "");
    }
    return result;
  }

  public String getStaffAssignedId() {
    String result = "";
    if (StringUtils.isBlank(staffAssigned) == false) {
      result = StringUtils.replace(staffAssigned, "StaffMember_", "");
    }
    return result;
  }

  public String getRecipientTeam() {
    return recipientTeam;
  }

  public StaffRole getCreatedByStaff() {
    return StaffRole.findByUniqueId(getCreatedByStaffId());
  }

  /**
   * Looks the creator up globally first, then among the task's own staff, and returns the role's
   * alternate code, or null if neither lookup finds one.
   */
  public String getCreatedByStaffName(ClinicalTask task) {
    String result = null;
    StaffRole staffMember = getCreatedByStaff();
    if (staffMember == null) {
      staffMember = task.findStaffMember(getCreatedByStaffId());
    }
    if (staffMember != null) {
      result = staffMember.getAlternateCode();
    }
    return result;
  }

  public String getSenderOrgKey() {
    return senderOrg;
  }

  /**
   * Same blank-key fallback as getCreatedByName: the app version in the patient app, the
   * automatic-system label otherwise.
   */
  public String getSenderOrgName(ClinicalTask task) {
    String result = "";
    if (StringUtils.isBlank(senderOrg)) {
      if (AppState.isPatientApp()) {
        result = SessionManager.getVersion();
      } else {
        result = Localizer.translateSimple("SystmOne (Automatic)");
      }
    } else {
      result = task.getStoredValue(senderOrg);
    }
    return result;
  }

  public String getSenderOrgId() {
    String result = "";
    if (StringUtils.isBlank(senderOrg) == false) {
      result = StringUtils.replace(senderOrg, "ODS_ORG_", "");
    }
    return result;
  }

  /**
   * Task type 317 always gets an empty description. Otherwise each item changed since the previous
   * update adds a localised line, in the order assignee, status, due date, and the lines are
   * joined with CRLF. The first update reports all three.
   */
  public String getDescription(ClinicalTask task) {
    String description = "";
    if (task.getTaskTypeId() == 317) {
      description = "";
    } else {
      SmartList<String> changes = new SmartList<>();
      String assigned = getAssignedName(task);
      if (isAssignedChanged(assigned, task)) {
        description = Localizer.formatObjectInContext("Assigned to: {0}", "person/team/unit that is the recipient for an eObs escalation task", assigned);
        changes.add(description);
      }
      if (isStatusChanged(task)) {
        String statusDescription = TaskStatusUtils.getStatusDisplayName(taskStatus);
        description = Localizer.formatObjectInContext("Status: {0}", "Status of a task, e.g. Status: In Progress.", statusDescription);
        changes.add(description);
      }
      if (isDeadlineChanged(task)) {
        description = Localizer.translateInContext("No deadline", "task that doesn't have a deadline / due-date set.");
        if (DateTime.isNull(deadline) == false) {
          description = deadline.toDisplayString();
        }
        description = Localizer.formatObjectInContext("Due: {0}", "deadline for a task", description);
        changes.add(description);
      }
      description = SmartList.join(changes, "\r\n");
    }
    return description;
  }

  public String getTaskStatus() {
    return taskStatus;
  }

  /**
   * Prefers the live team's name with its organisation. If no team is found, it uses the value
   * stored on the task under "Team_" plus the id, and an empty recipientTeam gives null.
   */
  public String getTeamName(ClinicalTask task) {
    String result = null;
    if (StringUtils.isEmpty(recipientTeam) == false) {
      Team team = Team.findByUniqueId(recipientTeam);
      if (team != null) {
        result = team.getNameWithOrganisation();
      } else {
        result = task.getStoredValue("Team_" + recipientTeam);
      }
    }
    return result;
  }

  /**
   * This update must be in task.getUpdates(). At index 0 it counts as changed; otherwise its
   * deadline is compared null-safely with the deadline of the update just before it.
   */
  public boolean isDeadlineChanged(ClinicalTask task) {
    boolean result;
    ArrayList updates = task.getUpdates();
    int k = updates.indexOf(this);
    if (k == 0) {
      result = true; // first update, so it must have changed
    } else {
      TaskUpdate previous = (TaskUpdate) updates.get(k - 1);
      DateTime previousValue = previous.getDeadline();
      // Might be equal or both null
      result = ObjectUtils.areEqualNullSafe(previousValue, deadline) == false;
    }
    return result;
  }

  /**
   * Compares the given name with the previous update's assigned name, which is resolved through
   * the same task, so both sides pass through the fallbacks in getAssignedName.
   */
  public boolean isAssignedChanged(String assignedName, ClinicalTask task) {
    Logger.log("Updating for task: " + task.getUniqueId());
    boolean result;
    ArrayList updates = task.getUpdates();
    int k = updates.indexOf(this);
    if (k == 0) {
      result = true; // first update, so it must have changed
    } else {
      TaskUpdate previous = (TaskUpdate) updates.get(k - 1);
      String previousValue = previous.getAssignedName(task);
      result = assignedName.equals(previousValue) == false;
    }
    return result;
  }

  /**
   * Calls equals on the previous update's status, so that status must be non-null; the same
   * position rule as isDeadlineChanged applies.
   */
  public boolean isStatusChanged(ClinicalTask task) {
    boolean result;
    ArrayList updates = task.getUpdates();
    int k = updates.indexOf(this);
    if (k == 0) {
      result = true; // first update, so it must have changed
    } else {
      TaskUpdate previous = (TaskUpdate) updates.get(k - 1);
      String previousValue = previous.getTaskStatus();
      result = previousValue.equals(taskStatus) == false;
    }
    return result;
  }

  public void setNotifications(SmartList<String> staffIds, String message) {
    staffIdsToNotify = staffIds;
    notificationMessage = message;
  }

  /**
   * True only when recipientOrg equals "ODS_ORG_" plus the user's organisation id; an id of "A1"
   * needs the key "ODS_ORG_A1".
   */
  public boolean isSentToMe() {
    boolean result = false;
    if (StringUtils.isBlank(recipientOrg) == false) {
      Organisation org = AppState.getUserProfile();
      String odsCode = org.getOdsId();
      String recipientKey = TaskUpdate.toOrgKey(odsCode);
      result = recipientKey.equals(recipientOrg);
    }
    return result;
  }

  @Override
  public ClinicalEntity newEmptyInstance() {
    return new TaskUpdate();
  }

  @Override
  public String getTagName() {
    return "Update";
  }

}
