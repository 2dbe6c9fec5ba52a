package app.clinical;

import java.util.Calendar;

/**
 * Holds one outcome of a scoring group, read from and written to the attributes of an XML tag, and
 * acts on it. applyTo either starts an escalation save flow or shows the outcome dialog directly.
 * attach turns actionToPerform into a scheduled observation on the patient, amending an existing
 * one rather than adding a second. Several interface getters return stored fields, for example
 * getWidth and getHeight give the min and max scores. readFields must run before attach or
 * writeFields, because actionToPerform starts as null.
 */
public final class ScoringGroupOutcome extends SelectableItem implements ManagedItem,ScrollPositioner, ResultHandler
{
  @Override
  public boolean isRemovable()
  {
    // Removable exactly when the outcome records a score; scoreRecorded stays true until
    // readFields sets it.
    return scoreRecorded;
  }

  /**
   * Float.MAX_VALUE until readFields loads MinScore; maxScore below starts the same way.
   */
  private float minScore = Float.MAX_VALUE;

  @Override
  public float getWidth()
  {
    return minScore;
  }

  private float maxScore = Float.MAX_VALUE;

  @Override
  public float getHeight()
  {
    return maxScore;
  }

  private long actionInterval = -1;

  @Override
  public long getTimestamp()
  {
    return actionInterval;
  }

  private boolean scoreRecorded = true;

  @Override
  public boolean isEnabled()
  {
    // Enabled only when scoringGroupItemId matches neither of the fixed ids checked by isReadOnly
    // and isValid and no ScoringGroupItem is found for it. The database lookup runs only after
    // both string checks have failed.
    return !isReadOnly() && !isValid() && getSubItem() == null;
  }
  
  @Override
  public void readFields(XmlTag kl)
  {
    scoringGroupId = kl.getAttributeValue("ScoringGroupId");
    minScore = kl.getFloat("MinScore");
    maxScore = kl.getFloat("MaxScore");
    actionInterval = kl.getLong("ActionInterval");
    scoringGroupItemId = kl.getAttributeValue("ScoringGroupItemId");
    deletedValue.loadDefault(kl, "deleted");
    ordinal = kl.getLong("Ordinal");
    msgText = kl.getAttributeValue("MsgText");
    scoreRecorded = kl.getBooleanAttr("ScoreRecorded");
    observationReasonNotRecorded = kl.getAttribute("ObservationReasonNotRecorded", "");
    teamUniqueId = kl.getAttribute("TeamUniqueId", "");
    escalationPathUid = kl.getAttribute("EscalationPathUid", "");
    // Optional attributes fall back when absent: colour and the two timing values to -1, Flags and
    // MsgType to 0, and the text fields to empty strings.
    colour = kl.getIntOr("colour", -1);
    flags = kl.getLongOr("Flags", 0);
    actionToPerform = PxIdentifier.fromXml(kl, "ActionToPerform");
    minsNextActionDue = kl.getLongOr("MinsNextActionDue", -1);
    frequency = kl.getLongOr("Frequency", -1);
    msgType = kl.getIntOr("MsgType", 0);
    msgExtra = kl.getAttribute("MsgExtra", "");
  }

  @Override
  public void writeFields(XmlTag kl, boolean flag)
  {
    kl.setAttribute("ScoringGroupId", scoringGroupId);
    kl.setFloat("MinScore", minScore);
    kl.setFloat("MaxScore", maxScore);
    kl.setLong("ActionInterval", actionInterval);
    kl.setAttribute("ScoringGroupItemId", scoringGroupItemId);
    deletedValue.saveWithPrefix(kl, "deleted");
    kl.setLong("Ordinal", ordinal);
    kl.setAttribute("MsgText", msgText);
    kl.setYesFlag("ScoreRecorded", scoreRecorded);
    kl.setAttribute("ObservationReasonNotRecorded", observationReasonNotRecorded);
    kl.setAttribute("TeamUniqueId", teamUniqueId);
    kl.setAttribute("EscalationPathUid", escalationPathUid);
    kl.setInt("colour", colour);
    kl.setInt("MsgType", msgType);
    kl.setLong("Flags", flags);
    actionToPerform.toXml(kl, "ActionToPerform");
    kl.setLong("MinsNextActionDue", minsNextActionDue);
    kl.setLong("Frequency", frequency);
    kl.setAttribute("MsgExtra", msgExtra);
  }

  public static void showDialogForOutcome(ScheduledItem qq)
  {
    // The owner of the scheduled item must be a ScoringGroupPerform. The dialog is keyed by the
    // reportable's unique id under the ScoringGroup type and shows the due date, the action time
    // for the current patient and the message of the perform.
    ScoringGroupPerform perform = (ScoringGroupPerform) qq.getOwner();
    ClinicalEntity entity = perform.getReportable();
    String result = perform.getMessage();
    String uniqueId = entity.getUniqueId();
    PxIdentifier identifier = new PxIdentifier(uniqueId,"ScoringGroup");
    String scoringGroupName = ScoringGroup.getNameOrDefault(uniqueId);
    AppFacade.showDialog(identifier,qq.getDtDue(),qq.getActionTime(Session.getCurrentPatient()),result,scoringGroupName,qq,null);
  }

  private void startSaveFlow(final ScheduledItem a)
  {
    // Showing the outcome dialog is handed to the save flow as a Runnable instead of being done
    // here.
    AppFacade.startSaveFlow((ScoringGroupPerform) a.getOwner(),a,new Runnable()
    {
      @Override
      public void run()
      {
        showDialogForOutcome(a);
      }
    },null);
  }

  @Override
  public void applyTo(ScheduledItem qq, ClinicalRecord nl)
  {
    Organisation org = AppState.getUserProfile();
    // The escalation save flow is used only when the outcome names a team and the user profile has
    // EnableEscalationsTasks; otherwise the dialog appears directly.
    if (!StringUtils.isBlank(teamUniqueId) && org.hasPreference("EnableEscalationsTasks"))
    {
      startSaveFlow(qq);
    }
    else
    {
      showDialogForOutcome(qq);
    }
  }

  private void amendScheduledObs(Patient patient, ScheduledObsAction action, DateTime due)
  {
    boolean amended = false;
    DateTime currentDue = action.getDueDate();
    // The due date only ever moves earlier, and only when MinsNextActionDue was set. A current due
    // time of 14:00 and a computed one of 13:30 give 13:30, while a computed 14:30 leaves 14:00.
    if (currentDue.isAfter(due) && minsNextActionDue != -1)
    {
      action.setDueDate(due);
      action.setDirty(true);
      amended = true;
    }
    // The action's current frequency is read through getTableId and can only be lowered: 240 with
    // a new frequency of 60 becomes 60, and a new frequency of -1 never changes it.
    long currentValue = action.getTableId();
    long newFrequency = frequency;
    if (currentValue > newFrequency && newFrequency != -1)
    {
      action.setFrequency(newFrequency);
      action.setDirty(true);
      amended = true;
    }
    if (amended)
    {
      // The reason is the code of the first mapping for this key, or an empty string when there is
      // no mapping.
      SmartList<CodeMapping> codes = CodeMapping.getMappings("KEY_PC_REASON_SUGGESTED_NEXT_OBS_TIME_AMENDED");
      String reason;
      CodeMapping mapping;
      if (!SmartList.isNullOrEmptyList(codes) && (mapping = codes.first()) != null)
      {
        reason = mapping.getCode();
      }
      else
      {
        reason = "";
      }
      // The amendment is created from the action after it has been changed, so the earlier due
      // date and frequency saved above are set on it explicitly.
      ScheduledActionAmendment amendment = ScheduledActionAmendment.createFrom(action);
      amendment.setReason(reason);
      amendment.setPreviouslyDue(currentDue);
      amendment.setFrequency(currentValue);
      patient.getAmendmentQueue().add(amendment);
    }
  }

  @Override
  public void attach(ClinicalRecord nl)
  {
    // Does nothing unless actionToPerform names a tag. The record passed in must be a Patient.
    if (actionToPerform.hasTagName())
    {
      String uniqueId = actionToPerform.getUniqueId();
      String tagName = actionToPerform.getTagName();
      Patient patient = (Patient) nl;
      ScheduledObsAction action = patient.findScheduledAction(tagName, uniqueId);
      // A MinsNextActionDue of -1 counts as 0 minutes for the due time, and the long is narrowed
      // to int.
      DateTime due = DateTime.fromMinutes((int) (minsNextActionDue == -1 ? 0 : minsNextActionDue), Calendar.MINUTE);
      if (action != null)
      {
        // Amended - the due time of the new one is earlier than it was previously
        amendScheduledObs(patient, action, due);
      }
      else
      {
        // No action matches the tag name and unique id, so a new scheduled observation is queued
        // with the computed due time and this outcome's frequency.
        ScheduledObsAction _action = ScheduledObsAction.createScheduled(patient.getUniqueId(), actionToPerform, due, frequency);
        patient.getScheduledQueue().add(_action);
      }
    }
  }

  private long minsNextActionDue = -1;
  private long frequency = -1;

  @Override
  public boolean matchesAll(SmartList<ManagedItem> al)
  {
    // Each element must be a ScoringGroupOutcome, and each one costs a database query. The result
    // is true as soon as any element has an override link whose overridden id equals this
    // outcome's unique id, and false for an empty list.
    for (int i = 0; i < al.size(); i++)
    {
      ScoringGroupOutcome item = (ScoringGroupOutcome) al.get(i);
      SmartList<ScoringGroupOutcomeOverrideLink> overrides = item.fetchOutcomeOverrides();
      if (!SmartList.isEmpty(SmartList.filterEquals(overrides, getUniqueId(), ScoringGroupOutcomeOverrideLink.OVERRIDDEN_UID_EXTRACTOR)))
      {
        return true;
      }
    }
    return false;
  }

  private SmartList<ScoringGroupOutcomeOverrideLink> fetchOutcomeOverrides()
  {
    return DatabaseService.getInstance().findEntities(108,getUniqueId());
  }

  @Override
  public SmartList<String> getSearchFields()
  {
    SmartList<String> al = new SmartList<String>();
    al.add(scoringGroupId);
    return al;
  }
  
  public ScoringGroup getScoringGroup()
  {
    return (ScoringGroup) DatabaseService.getInstance().findEntity(69,scoringGroupId);
  }
  @Override
  public ScoringGroupItem getSubItem()
  {
    return (ScoringGroupItem) DatabaseService.getInstance().findEntity(70,scoringGroupItemId);
  }
  @Override
  public boolean isValid()
  {
    return scoringGroupItemId.equals("dfffffffffffffff");
  }

  @Override
  public RecordSink getOwner()
  {
    HtmlText html = new HtmlText();
    // Blank message text gives an empty HtmlText. Type 0 sets plain details and type 1 sets
    // details in alert red; any other type is logged and leaves the HtmlText empty.
    if (!StringUtils.isBlank(msgText))
    {
      switch(msgType)
      {
        case 0:
        {
          html.setDetails(msgText,false,false,false,-1);
          break;
        }
        case 1:
        {
          html.setDetails(msgText,true,false,false,Colour.ALERT_RED.getValue());
          break;
        }
        default:
        {
          Logger.logWarning("Unhandled type " + msgType);
        }
      }
    }
    return html;
  }
  @Override
  public String getDisplayName()
  {
    // Falls back to an empty string when no choice name exists for the stored reason code.
    String s = PrunitChoice.getChoiceName(observationReasonNotRecorded);
    return(s == null ? "" : s);
  }

  @Override
  public long getId()
  {
    return ordinal;
  }

  @Override
  public String getStatusText()
  {
    return Localizer.translateSimple("Scoring Group Outcome");
  }

  @Override
  public int getStatus()
  {
    return colour;
  }

  @Override
  public boolean isSelectable()
  {
    return ObsMode.isObsEnabled();
  }

  @Override
    public boolean isReadOnly()
    {
        return scoringGroupItemId.equals("efffffffffffffff");
    }

  @Override
  public ScoringGroupOutcome newEmptyInstance()
  {
    return new ScoringGroupOutcome();
  }

  public String getEscalationPath()
  {
    return escalationPathUid;
  }

  public boolean hasFlag(long l)
  {
    return BitUtils.hasLongBits(flags,l);
  }
  /**
   * The reason why the observation was not recorded.
   */
  private String observationReasonNotRecorded = "";
  private String teamUniqueId = "";
  private String escalationPathUid = "";
  private int colour = -1;

  public String getMsgExtra()
  {
    return msgExtra;
  }

  private int msgType = 0;

  @Override
  public String getMessageText()
  {
    return msgText;
  }

  @Override
  public boolean hasPendingChanges()
  {
    // Reports pending changes while the deleted value has no date.
    return !deletedValue.hasDate();
  }

  public int getMsgType()
  {
    return msgType;
  }

  public String getTeamUniqueId()
  {
    return teamUniqueId;
  }

  @Override
  public boolean isLocked()
  {
    // Locked when the flags contain the bit value 1.
    return hasFlag(1);
  }

  private long flags = 0;
  private PxIdentifier actionToPerform = null;
  private String msgExtra = "";
  private String scoringGroupId = "";
  private String scoringGroupItemId = "";

  private long ordinal = -1;
  private ContextValue deletedValue = new ContextValue();
  @Override
  public int getVisibleCount()
  {
    return 6;
  }

  @Override
  public void handleResult(EntityReferenceScanner u)
  {
    // Registers the reason code as a key that the scanner ignores.
    u.addIgnoredKey(observationReasonNotRecorded);
  }

  @Override
  public String getTagName()
  {
    return "ScoringGroupOutcome";
  }

  private String msgText = "";

  @Override
  public boolean isOnline()
  {
    return false;
  }

  @Override
  public boolean isSynchronised()
  {
    return false;
  }

  @Override
  public int getValue()
  {
    return 451;
  }

  @Override
  public int getRevision()
  {
    return 79;
  }
}
