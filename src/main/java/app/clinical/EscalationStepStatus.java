/*
 * Tracks the progress of one escalation step for one clinical task, stored as record revision 115
 * under the tag "EscalationStepStatus". create() stamps the organisation and current user, and
 * readFields and writeFields round-trip the fields with a shared default id string. stepStatus 0,
 * 1 or 2 selects the text from getStatusMessage and getStatusMessageFor and the icon name from
 * statusIcon, and the status context value supplies who set it and when. Records are found per
 * task because getSearchFields exposes taskUid, the same key findForTask queries by.
 */
package app.clinical;

import java.util.Calendar;

public final  class EscalationStepStatus extends SelectableItem {
  private String unitUid;
  private String taskUid;
  private String escalationUid;
  private String escalationStepUid;
  private boolean escalatedToBackstop;
  private ContextValue created;
  private ContextValue deleted;
  private ContextValue status;
  private short stepStatus;
  private DateTime dtTouch; 

  /**
   * The created and status values are stamped with the current time; create() later replaces both
   * with the current user.
   */
  public EscalationStepStatus() {
    unitUid = "";
    taskUid = "";
    escalationUid = "";
    escalationStepUid = "";
    escalatedToBackstop = false;
    created = ContextValue.ofNow();
    deleted = new ContextValue();
    status = ContextValue.ofNow();
    stepStatus = 0;
    dtTouch = DateTime.empty();
  }
  /**
   * The unique id is generated here, so instances from create() already have one before their
   * fields are filled.
   */
  public static EscalationStepStatus createEmpty() {
    EscalationStepStatus ret = new EscalationStepStatus();
    ret.generateUniqueId();
    return ret;
  }

  /**
   * Records the current user's organisation as the unit, and the current user as the creator and
   * status setter. The deleted value stays as the constructor left it.
   */
  public static EscalationStepStatus create(String iTask, String iEscalation, String iStep, boolean iBackstop) {
      EscalationStepStatus result=createEmpty();
      result.unitUid = AppState.getOrganisationUniqueId();
      result.taskUid = iTask;      
      result.escalationUid = iEscalation;      
      result.escalationStepUid = iStep; 
      result.escalatedToBackstop = iBackstop;
      result.created = ContextValue.ofCurrentUser();
      result.status = ContextValue.ofCurrentUser();
      return result;      
  }  
  @Override
  public void readFields(XmlTag iTag) {
    // Missing uid attributes read as the same default string that writeFields skips, so untouched
    // defaults round-trip without being written.
    this.unitUid = iTag.getAttribute("UnitUid", "ffffffffffffffff");
    this.taskUid = iTag.getAttribute("TaskUid", "ffffffffffffffff");
    this.escalationUid = iTag.getAttribute("EscalationUid", "ffffffffffffffff");
    this.escalationStepUid = iTag.getAttribute("EscalationStepUid", "ffffffffffffffff");
    this.escalatedToBackstop = iTag.getBooleanOr("EscalatedToBackstop", false);
    this.created.loadDefault(iTag, "Created");
    this.deleted.loadDefault(iTag, "Deleted");
    
    this.status.loadDefault(iTag, "Status");
    this.stepStatus = iTag.getShortOrDefault("StepStatus", (short)0);
    this.dtTouch = iTag.getDateTimeOrAttr("DtTouch", null);
  }
  /**
   * Queries type 115, the value getRevision returns, keyed by the task's unique id, which is the
   * search field this record exposes.
   */
  public static SmartList<EscalationStepStatus> findForTask(ClinicalTask iTask) {
    return RecordService.getInstance().findAllByTypeAndUid(115, iTask.getUniqueId());
  }
  @Override
  public void writeFields(XmlTag iTag, boolean iSigning) {
    iTag.setAttributeIfChanged("UnitUid", this.unitUid, "ffffffffffffffff");
    iTag.setAttributeIfChanged("TaskUid", this.taskUid, "ffffffffffffffff");
    iTag.setAttributeIfChanged("EscalationUid", this.escalationUid, "ffffffffffffffff");
    iTag.setAttributeIfChanged("EscalationStepUid", this.escalationStepUid, "ffffffffffffffff");
    iTag.setYesNo("EscalatedToBackstop", this.escalatedToBackstop);
    this.created.saveWithPrefix(iTag, "Created");
    this.deleted.saveWithPrefix(iTag, "Deleted");
    this.status.saveWithPrefix(iTag, "Status");
    iTag.setShort("StepStatus", this.stepStatus);
    iTag.setDateTimeAttr("DtTouch", this.dtTouch);
  }
  @Override
  public int getRevision() {
    return 115;
  }
  @Override
  public String getTagName() {
    return "EscalationStepStatus";
  }
  @Override
  public boolean isOnline() {
    return true;
  }
  @Override
  public boolean isSynchronised() {
    return false;
  }
  @Override
  public SmartList<String> getSearchFields() {
    return SmartList.singleton(this.taskUid);
  }
  /**
   * The fixed value 500 is the same for every instance.
   */
  @Override
  public int getValue() { 
    return 500; 
  }
  public boolean isDeleted() { 
    return this.deleted.hasDate();
  }  
  @Override
  public String getStatusText() {
    return "Escalation Step Status";
  }
  public String getDescription() {
    EscalationStep step = this.getEscalationTeam();
    // With a backstop escalation, the backstop team's name is appended after " > ", for example
    // "Step A > Team B".
    String ret = (step == null ? Localizer.translateSimple("Unknown team") : SessionListBuilder.describe(step));
    if (this.escalatedToBackstop) {
      ret += " > "+Team.getNameByUniqueId(AppState.getUserProfile().getPreferenceText("EscalationBackstopTeam"));  
    }
    return ret;
  }
  @Override
  public boolean isSelectable() {
    return ObsMode.isObsEnabled();
  }  
  public DateTime getStatusDate() {
    return this.status.getDate();
  }
  public String getStatusName() {
    return this.status.getUniqueId();
  }
  public SmartList<StaffRole> getEscalationTeamRef() {
    EscalationStep step = this.getEscalationTeam();
    // The backstop flag routes to the user's "EscalationBackstopTeam" preference; otherwise the
    // step id is used, or "" when the step cannot be found.
    return TeamMember.findStaffTeams(this.escalatedToBackstop ? AppState.getUserProfile().getPreferenceText("EscalationBackstopTeam") : (step == null ? "" : step.getStepId()));
  }
  @Override
  public boolean hasPendingChanges() {
    // A deleted record never reports pending changes, whatever its task holds.
    if (this.isDeleted()) {
      return false;
    }

    // Type 5 is looked up by taskUid; when no such task exists, the answer depends only on the
    // creation time compared with a five-minute offset from DateTime.ofOffset.
    ClinicalTask task = (ClinicalTask) RecordService.getInstance().findByTypeAndUid(5, this.taskUid);

    if (null == task) {
      return this.created.getDate().isBefore( DateTime.ofOffset(5, Calendar.MINUTE) );
    }

    return task.hasPendingChanges();
  }
  public String getStatusMessage() {
    // Status 0 returns before the staff role lookup, so a record needing action never touches the
    // status name.
    if (this.stepStatus == 0) {
      return Localizer.translateSimple("Action required");
    }
    String status = StaffRole.findByUniqueId(this.getStatusName()).getDisplayName();
    String date = this.getStatusDate().toDisplayString();

    // Status 1 reads, for example, "In progress by {role} since {date}"; any value other than 0, 1
    // or 2 yields "".
    if (this.stepStatus == 1) {
      return Localizer.formatTwoObjects("In progress by {0} since {1}", status, date);
    }
    if (this.stepStatus == 2) {
      return Localizer.formatTwoObjects("Completed by {0} at {1}", status, date);
    }
    return "";
  }
  public String getStatusMessageFor(String iReceiver) {
    // Text is produced only for the receiver whose id matches the status unique id; everyone else
    // gets "".
    if (!this.getStatusName().equals(iReceiver)) {
      return "";
    }
    String date = this.getStatusDate().toDisplayString();

    if (this.stepStatus == 1) {
      return Localizer.formatObject("In progress since {0}", date);
    }
    if (this.stepStatus == 2) {
      return Localizer.formatObject("Completed at {0}", date);
    }
    return "";
  }
  public String getStatusIcon() {
    return statusIcon(this.stepStatus);
  }
  /**
   * -1 maps to an empty icon without a warning, while any unlisted value logs a warning and also
   * returns "".
   */
  public static String statusIcon(short iStatus) {
    switch(iStatus) {
      case 0:
        return "circle_cross";
      case 1:
        return "clock";
      case 2:
        return "circle_tick";
      case -1:
        return "";        
    }
    Logger.logWarning("Unexpected status: ["+iStatus+"]");
    return "";
  }
  public EscalationStep getEscalationTeam() {
    return EscalationStep.getStepByUid(this.escalationStepUid);
  }
  public short getStepStatus() {
    return this.stepStatus; 
  }
  public String getTaskUid() {
    return this.taskUid;
  }
  public void setStatus(ContextValue iValue) {
    this.status = iValue;
  }
  public void setStepStatus(short iValue) {
    this.stepStatus = iValue;
  }
}
