/*
 * Records one performance of a scoring group for a patient. It holds links to the group and to a
 * diagnosis, the score and whether it was recorded, performed and created details, countersigning
 * and deletion state, and a colour value. Instances come from create or createForPatient and move
 * to and from XML through readFields and writeFields under the same attribute names. Setting or
 * resetting the score also pushes the value to the linked diagnosis. That diagnosis is resolved
 * from the current patient context, and only when that patient's unique id equals patientUniqueId.
 * The task-status and result-handler overrides map onto these fields; for example, getCount and
 * setProgress both use colour.
 */
package app.clinical;

import java.util.Comparator;
import java.util.HashMap;

public final class ScoringGroupPerform extends BaseEntity implements TaskStatusProvider, ResultHandler {

  private String patientUniqueId = "";

  private String scoringGroupUniqueId = "";

  /** Id of associated diagnosis. */
  private String diagnosisUniqueId = "";

  /**
   * User by whom the record was created.
   */
  private ContextValue created = ContextValue.ofNow();

  private DateTime dtPerformed = DateTime.now();

  /**
   * Meaningful only while scoreRecorded is true. readFields falls back to Float.MIN_VALUE when the
   * attribute is missing.
   */
  private float score = 0;

  private String pcScoreInvalidUid = "";

  private String scheduledActionUid = "";

  private boolean scoreRecorded = false;

  /**
   * Stays null until set, and writeFields calls toXml on it, so a null entry method makes writing
   * fail.
   */
  private PxIdentifier entryMethod = null;

  /**
   * Reference to contact place.
   */
  private String placeUniqueId = "";

  private ContextValue deletedState = new ContextValue();

  private String contextIdCountersigned = "";

  /**
   * Read by getCount and written by setProgress.
   */
  private int colour = ManagedItem.defaultValue;

  /**
   * Set only through setEnabled and never written by writeFields, so it does not survive
   * serialization.
   */
  private boolean countersigned = false;

  public ScoringGroupPerform() {
  }

  /**
   * Needs a non-null performed date on the left operand. readFields can leave dtPerformed null
   * after logging a warning.
   */
  public static final Comparator<ScoringGroupPerform> BY_PERFORMED_DATE = new Comparator<ScoringGroupPerform>() {
    @Override
    public int compare(ScoringGroupPerform o1, ScoringGroupPerform o2) {
      return o1.getDtPerformed().compareTo(o2.getDtPerformed());
    }
  };

  /**
   * getDiagnosis returns null when the current patient does not match or the diagnosis is missing.
   * keyOf then throws a NullPointerException.
   */
  public static final KeyExtractor<Event, ScoringGroupPerform> EVENT_OF_RECORD = new KeyExtractor<Event, ScoringGroupPerform>() {
    @Override
    public Event keyOf(ScoringGroupPerform p) {
      return p.getDiagnosis().getEvent();
    }
  };

  public static ScoringGroupPerform create() {
    ScoringGroupPerform perf = new ScoringGroupPerform();
    // markNew flags the record as new. The other fields keep their initial values: created is set
    // to now, dtPerformed to now, and the score to 0 and not recorded.
    perf.markNew();
    return perf;
  }

  public static ScoringGroupPerform createForPatient(ScoringGroup scoringGroup, Diagnosis diagnosis,
                                                     Patient patient, String schedActionUid, PxIdentifier entryMethod) {
    String scoringUid = scoringGroup.getUniqueId();

    String diagnosisUid = diagnosis.getUniqueId();
    String patientUid = patient.getUniqueId();
    // The performed date comes from the event returned by getCurrentEventOrCreate, not from the
    // current time.
    DateTime dtPerformed = patient.getCurrentEventOrCreate().getDtEvent();

    ScoringGroupPerform perf = ScoringGroupPerform.create();
    perf.setPatientUniqueId(patientUid);
    perf.setScoringGroupUniqueId(scoringUid);
    perf.setDiagnosisUniqueId(diagnosisUid);
    perf.setCreated(ContextValue.ofCurrentUser());
    perf.setDtPerformed(dtPerformed);
    perf.setScheduledActionUid(schedActionUid);
    perf.setEntryMethod(entryMethod);

    PatientIdentity pxIdentity = ObservationUtil.findMatchingItems(patientUid).first();
    perf.setPlaceUniqueId(pxIdentity != null ? pxIdentity.getPatientSurname() : "");

    return perf;
  }

  /**
   * Feeds toString; entryMethod, deletedState, colour and countersigned are left out.
   */
  private String describeFields() {
    StringBuilder builder = new StringBuilder();
    appendField(builder, "PatientUniqueId", patientUniqueId);
    appendField(builder, "ScoringGroupUniqueId", scoringGroupUniqueId);
    appendField(builder, "DiagnosisUniqueId", diagnosisUniqueId);
    appendField(builder, "Created", created);
    appendField(builder, "DtPerformed", dtPerformed);
    appendField(builder, "Score", score);
    appendField(builder, "PcScoreInvalidUid", pcScoreInvalidUid);
    appendField(builder, "ScheduledActionUid", scheduledActionUid);
    appendField(builder, "ScoreRecorded", scoreRecorded);
    appendField(builder, "PlaceUniqueId", placeUniqueId);
    appendField(builder, "ContextIdCountersigned", contextIdCountersigned);
    return builder.toString();
  }

  private Patient getPatientOrNull() {
    // Only the current context patient is used. The method returns null with a warning when no
    // patient is current or its unique id differs, so lookups never read another patient's
    // records.
    Patient patient = PatientContext.getCurrentPatient();
    if (patient == null) {
      Logger.logWarning("Expected Patient " + patientUniqueId + " but found none for ScoringGroupPerform " + getUniqueId());
      return null;
    }

    String thisPatientUniqueId = patient.getUniqueId();
    if (!thisPatientUniqueId.equals(patientUniqueId)) {
      Logger.logWarning("Expected Patient " + patientUniqueId + " but found " + thisPatientUniqueId + " for ScoringGroupPerform " + getUniqueId());
      return null;
    }

    return patient;
  }

  public static MultiValueMap<String, SmartList<ScoringGroupPerform>> indexByScoringGroup(SmartList<ScoringGroupPerform> performs) {
    // Each scoring group unique id maps to the list of performs that share it.
    return MultiValueMap.groupBy(performs, new KeyExtractor<String, ScoringGroupPerform>() {
      @Override
      public String keyOf(ScoringGroupPerform item) {
        return item.getScoringGroupUniqueId();
      }
    });
  }

  public boolean isCountersigned() {
    return countersigned;
  }

  @Override
  public void setProgress(int colour) {
    this.colour = colour;
  }

  @Override
  public void readFields(XmlTag xml) {
    patientUniqueId = xml.getAttributeValue("patientId");
    scoringGroupUniqueId = xml.getAttributeValue("ScoringGroupId");
    diagnosisUniqueId = xml.getAttributeValue("diagnosisId");

    created = new ContextValue();
    created.loadDefault(xml, "Created");

    dtPerformed = xml.getDateTimeAttrLegacy("DtLastPerformed");
    // A missing date is logged but kept as null. writeFields, getStartTime and BY_PERFORMED_DATE
    // then receive null.
    if (dtPerformed == null) {
      Logger.logWarning("Null DtPerformed for ScoringGroupPerform. patient: " + patientUniqueId + ". id: " + getUniqueId());
    }
    score = xml.getFloatOr("Score", Float.MIN_VALUE);
    pcScoreInvalidUid = xml.getAttribute("ScoreInvalidPcUid", "");
    scheduledActionUid = xml.getAttribute("ScheduledActionUid", "");

    scoreRecorded = xml.getBooleanAttr("ScoreRecorded");

    entryMethod = PxIdentifier.fromXml(xml, "EntryMethod");

    placeUniqueId = xml.getAttribute("PlaceId", "");

    contextIdCountersigned = xml.getAttribute("ContextIdCountersigned", "");

    deletedState = new ContextValue();
    // A missing deletion value defaults to an empty date, so isStopped is false.
    deletedState.loadDefaulted(xml, "deleted", DateTime.empty());

    colour = xml.getIntOr("colour", ManagedItem.defaultValue);
  }

  @Override
  public void reset() {
    // Clears the score and sends Float.MIN_VALUE to the diagnosis, the same value readFields uses
    // for a missing score. If the diagnosis does not resolve, applyValue throws on null after the
    // fields are already cleared.
    score = 0.0F;
    scoreRecorded = false;
    Diagnosis diagnosis = getDiagnosis();
    diagnosis.applyValue(Float.MIN_VALUE);
  }

  @Override
  public void substituteIds(HashMap<String, String> mappedIds) {
    super.substituteIds(mappedIds);

    // After the parent's remapping, the diagnosis id is remapped under the 'CTV3' kind.
    diagnosisUniqueId = ClinicalEntity.substituteUniqueId("CTV3", diagnosisUniqueId, mappedIds);
  }

  @Override
  public void setRatio(float score) {
    // The score and recorded flag are set before the diagnosis lookup. If that lookup fails, these
    // fields are already changed when the call on null throws.
    this.score = score;
    scoreRecorded = true;
    getDiagnosis().applyValue(score);
  }

  @Override
  public boolean isRunning() {
    // Depends only on the global countersigning requirement, not on this record.
    return Escalation.isCountersigningRequired();
  }

  /**
   * Returns the display text of the result.
   *
   * @return result text
   */
  @Override
  public String getMessage() {
    return getResult().getDisplayText();
  }

  @Override
  public void writeFields(XmlTag xml, boolean forLocalPersist) {
    xml.setAttribute("patientId", patientUniqueId);
    xml.setAttribute("ScoringGroupId", scoringGroupUniqueId);
    xml.setAttribute("diagnosisId", diagnosisUniqueId);

    created.saveWithPrefix(xml, "Created");

    xml.setDateTimeAttr("DtLastPerformed", dtPerformed);
    xml.setFloat("Score", score);
    xml.setAttribute("ScoreInvalidPcUid", pcScoreInvalidUid);
    xml.setAttribute("ScheduledActionUid", scheduledActionUid);
    xml.setYesNo("ScoreRecorded", scoreRecorded);

    entryMethod.toXml(xml, "EntryMethod");

    xml.setAttribute("PlaceId", placeUniqueId);

    xml.setAttribute("ContextIdCountersigned", contextIdCountersigned);

    deletedState.saveWithPrefix(xml, "deleted");

    xml.setInt("colour", colour);
  }

  @Override
  public SmartList<String> getSearchFields() {
    SmartList<String> items = new SmartList<String>();
    // Only the patient unique id is offered for searching.
    items.add(patientUniqueId);
    return items;
  }

  @Override
  public int getCount() {
    return colour;
  }

  @Override
  public void applyData(XmlTag element) {
    processXml(element);
  }

  @Override
  public DateTime getEndTime() {
    // The end time is the deletion date. isStopped is true exactly when that state holds a date.
    return deletedState.getDate();
  }

  @Override
  public XmlTag getData() {
    return toRecord(false);
  }

  @Override
  public boolean isStopped() {
    return deletedState.hasDate();
  }

  @Override
  public ScoringGroupPerform newEmptyInstance() {
    return new ScoringGroupPerform();
  }

  public Diagnosis getDiagnosis() {
    Patient patient = getPatientOrNull();
    if (patient == null) {
      return null;
    }
    SmartList<ClinicalEntity> entities = patient.getEntities();
    // Searches the patient's entities by diagnosisUniqueId. A matching entity that is not a
    // Diagnosis throws ClassCastException at the cast.
    Diagnosis diagnosis = (Diagnosis)ClinicalEntity.findByUniqueId(diagnosisUniqueId, entities);
    if (diagnosis == null) {
      Logger.logWarning("Failed to find Diagnosis for ScoringGroupPerform: " + this);
      return null;
    }
    return diagnosis;
  }

  @Override
  public Score getResult() {
    // Builds a fresh TextOutcome on each call from score, recorded flag, colour and invalid-score
    // uid; nothing is cached.
    return new TextOutcome(score, scoreRecorded, colour, pcScoreInvalidUid);
  }

  @Override
  public void setEnabled(boolean countersigned) {
    this.countersigned = countersigned;
  }

  public String getDiagnosisUniqueId() {
    return diagnosisUniqueId;
  }

  public DateTime getDtPerformed() {
    return dtPerformed;
  }

  @Override
  public ScoringGroup getReportable() {
    return ScoringGroup.findByUniqueId(scoringGroupUniqueId);
  }

  @Override
  public SmartList<ScoringGroupPerformItem> getSections() {
    Patient patient = getPatientOrNull();
    if (patient == null) {
      return new SmartList<ScoringGroupPerformItem>();
    }
    // Groups every record of the patient by perform id on each call, then takes this perform's
    // list. With no matching patient or no items, an empty list is returned.
    MultiValueMap<String, SmartList<ScoringGroupPerformItem>> relatedItemsMap =
            ScoringGroupPerformItem.groupByScoringGroupPerform(patient.getAllRecords());
    SmartList<ScoringGroupPerformItem> result = relatedItemsMap.get(getUniqueId());

    if (result != null) {
      return result;
    } else {
      return new SmartList<ScoringGroupPerformItem>();
    }
  }

  @Override
  public DateTime getStartTime() {
    return getDtPerformed();
  }

  public String getScoringGroupUniqueId() {
    return scoringGroupUniqueId;
  }

  public void setCountersigningContext(String contextIdCountersigned) {
    this.contextIdCountersigned = contextIdCountersigned;
  }

  public void setCreated(ContextValue created) {
    this.created = created;
  }

  public void setDiagnosisUniqueId(String diagnosisUniqueId) {
    this.diagnosisUniqueId = diagnosisUniqueId;
  }

  public void setDtPerformed(DateTime dtPerformed) {
    this.dtPerformed = dtPerformed;
  }

  public void setEntryMethod(PxIdentifier entryMethod) {
    this.entryMethod = entryMethod;
  }

  public void setPatientUniqueId(String patientUniqueId) {
    this.patientUniqueId = patientUniqueId;
  }

  public void setPcScoreInvalidUid(String pcScoreInvalidUid) {
    this.pcScoreInvalidUid = pcScoreInvalidUid;
  }

  public void setPlaceUniqueId(String placeUniqueId) {
    this.placeUniqueId = placeUniqueId;
  }

  public void setScheduledActionUid(String scheduledActionUid) {
    this.scheduledActionUid = scheduledActionUid;
  }

  public void setScoringGroupUniqueId(String scoringGroupUniqueId) {
    this.scoringGroupUniqueId = scoringGroupUniqueId;
  }

  public void showEscalationGuidance() {
    getReportable().showEscalationGuidance();
  }

  @Override
  public String toString() {
    return super.toString() + ", " + describeFields();
  }

  @Override
  public void handleResult(EntityReferenceScanner refScan) {
    // Has the scanner ignore the invalid-score uid as a key.
    refScan.addIgnoredKey(pcScoreInvalidUid);
  }

  @Override
  public boolean isComplete() {
    ScoringGroup scoringGroup = getReportable();
    // With no validator the method logs and passes. A recorded score outside the range shows a
    // dialog and fails; for example, a recorded 12 against a range without 12 returns false. An
    // unrecorded score always passes.
    NumberValidator validator = scoringGroup.getCodeValue();
    if (validator == null) {
      Logger.logWarning("Couldn't find number validator for ScoringGroup " + scoringGroup.getName() + " with CTV3 code " + scoringGroup.getCode());
      return true;
    }
    Score scoringGroupDiagnosis = getResult();
    if (scoringGroupDiagnosis.isRecorded() && (!validator.isInRange(scoringGroupDiagnosis.getValue()))) {
      Dialogs.showLegacyFormattedKeyed("The total score for this scoring group is out of range. You recorded a score of {0}, the score range for this group must satisfy {1}.\n\nPlease ensure that you have not entered conflicting information.\n\nIf this problem persists, log into a SystmOne client, and confirm that this scoring group is correctly set up.",
              new String[]{scoringGroupDiagnosis.getDisplayText(),
              validator.getRangeText()});
      return false;
    }
    return true;
  }

  @Override
  public CachedDataSummary getQuery() {
    return null;
  }

  @Override
  public int getRevision() {
    return 78;
  }

  @Override
  public String getTagName() {
    return "ScoringGroupPerform";
  }
}
