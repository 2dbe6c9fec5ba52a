/*
 * Represents a note attached to a clinical entity, holding either plain text or a structured
 * consultation XML tag; when both are present, the tag wins for output, serialization and display.
 * The create factories build a new note, link it to its target through addNote, and take the
 * patient and creation event id from an event. readFields and writeFields move the text or tag and
 * the creation event id to and from XML; writeFields adds the target's tag name and id only for
 * local persistence. Target entity and patient are held strongly or through weak references,
 * chosen by client feature flags on each set call.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ConsultationNote extends AbstractEventLink implements ItemDetail, Marker {
  private String text = "";

  /**
   * At most one of targetEntityRef and targetEntity is non-null. setTargetEntity clears both and
   * fills one according to a feature flag, and getTargetEntity reads the strong field first.
   */
  private WeakReference<AbstractEventLink> targetEntityRef = null;
  private AbstractEventLink targetEntity = null;

  /**
   * When non-null, this replaces text in writeFields, getFormattedText, getTextLines and
   * getNestedItems.
   */
  private XmlTag structuredTag = null;

  private String creationEventUniqueId = null;

  /**
   * Same scheme as the target pair: setPatient fills exactly one of these, and getPatient prefers
   * the strong field.
   */
  private WeakReference<Patient> patientRef = null;
  private Patient patient = null;

  /**
   * Creates instance linking new entity to patient note.
   *
   * @param text Text of the patient note
   * @param targetEntity Entity to link with.
   * @param event Event - only used to provide patient and uniqueId
   * @return instance of ConsultationNote
   */
  public static ConsultationNote create(String text, AbstractEventLink targetEntity,
                                        Event event) {
    ConsultationNote note = createAndLink(targetEntity, event);

    note.text = text;
    return note;
  }

  /**
   * Only the event's unique id and patient are kept. The event itself is not stored, and setEvent
   * only logs a message.
   */
  private static ConsultationNote createAndLink(AbstractEventLink targetEntity, Event event) {
    String eventUid = event.getUniqueId();
    Patient patient = event.getPatient();

    ConsultationNote note = new ConsultationNote();
    note.markNew();
    note.setTargetEntity(targetEntity);
    note.setCreationEventUniqueId(eventUid);
    note.setPatient(patient);

    // Registers the note on the target so the link runs both ways. A null target throws a
    // NullPointerException here.
    targetEntity.addNote(note);
    return note;
  }

  /**
   * Returns null if note text is blank otherwise returns new instance of ConsultationNote
   * containing text.
   *
   * @param noteText the note text.
   * @param targetEntity not null
   * @param event event to create the note against
   * @return null if noteText is blank or a new instance of ConsultationNote.
   */
  public static ConsultationNote createIfTextPresent(String noteText, AbstractEventLink targetEntity,
                                                     Event event) {
    // Blank text returns null before any note is created, so nothing is added to the target.
    if (StringUtils.isBlank(noteText)) {
      return null;
    }

    return create(noteText, targetEntity, event);
  }

  @Override
  public void readFields(XmlTag xml) {
    XmlTag structuredNoteRecord = xml.getSingleChildNamed("ConsultationNote");
    // A child ConsultationNote element marks a structured note. Its resolved tag is kept, and text
    // keeps whatever value it already had.
    if (structuredNoteRecord != null) {
      structuredTag = structuredNoteRecord.resolve();
    } else {
      text = xml.getValue();

      // The target must already be set, because it is read here. Only for a copyable target is
      // paragraph-form text parsed and re-rendered through HtmlRenderer. Any other text is kept
      // exactly as read.
      AbstractEventLink targetEntity = getTargetEntity();
      if ((targetEntity != null) && targetEntity.isCopyable()) {
        if (HtmlRenderer.isParagraph(text)) {
          XmlTag factoryTreeTag = FactoryProvider.getFactory().parse(text);

          StringBuilder builder = new StringBuilder();
          HtmlRenderer.appendElement(builder, factoryTreeTag, false, null, true);

          text = builder.toString();
        }
      }
    }

    // Read in both branches, so structured and plain notes both keep their creation event id.
    setCreationEventUniqueId(xml.getAttributeValue("CreationEventUniqueId"));
  }

  @Override
  public void substituteIds(HashMap<String, String> mappedIds) {
    super.substituteIds(mappedIds);

    // After the parent has remapped its own ids, the creation event id is remapped through
    // mappedIds under the 'Event' kind.
    creationEventUniqueId = ClinicalEntity.substituteUniqueId("Event", creationEventUniqueId, mappedIds);
  }


  @Override
  public SmartList<String> getItems(Patient patient) {
    SmartList<String> items = new SmartList<String>();
    // Holds one entry, whose content depends on whether the note is structured and on the app
    // mode.
    items.add(getFormattedText());
    return items;
  }

  @Override
  public void writeFields(XmlTag xmlNote, boolean forLocalPersist) {
    XmlTag structuredNoteTag = structuredTag;
    // Mirrors readFields: a structured note becomes a resolved child tag, and a plain note becomes
    // the element value.
    if (structuredNoteTag != null) {
      xmlNote.addChildTag(structuredNoteTag.resolve());
    } else {
      xmlNote.setValueUnflagged(text);
    }

    xmlNote.setAttribute("CreationEventUniqueId", getCreationEventUniqueId());


    // In local persistence getTargetEntity must be non-null. A cleared weak reference or a
    // released note would otherwise make getTagName throw.
    if (forLocalPersist) {
      ClinicalEntity targetEnt = getTargetEntity();
      String tagName = targetEnt.getTagName();
      String targetUniqueId = targetEnt.getUniqueId();

      xmlNote.setAttribute("TargetTagName", tagName);
      xmlNote.setAttribute("TargetUniqueId", targetUniqueId);
    }

  }

  @Override
  public SmartList<SmartList<String>> getNestedItems(Patient patient) {
    // Nested items are produced only in the patient app, and only for structured notes. Every
    // other case returns null.
    if (!AppState.isPatientApp()) {
      return null;
    }

    XmlTag structuredNoteTag = structuredTag;
    if (structuredNoteTag != null) {
      String formattedText = new ConsultationSummary(structuredNoteTag).toHtml();
      // The rendered HTML is wrapped as a one-item list inside a one-item list.
      return SmartList.singleton(SmartList.singleton(formattedText));
    }

    return null;
  }

  /**
   * Returns uniqueId of creation event.
   *
   * @return uniqueId of creation event.
   */
  public String getCreationEventUniqueId() {
    return creationEventUniqueId;
  }

  @Override
  public Event getEvent() {
    // Resolves the event by creation event id on each call. getPatient returns null after
    // releaseResources or once a weak referent has been collected.
    return getPatient().findEvent(creationEventUniqueId);
  }

  @Override
  public boolean isNoteOnly() {
    return true;
  }

  @Override
  protected SmartList<? extends AbstractEventLink> getSiblingItems() {
    return null;
  }

  @Override
  public short getIcon() {
    return 10;
  }

  public SmartList<String> getExtraSummaryWeightings() {
    // Gives the single weighting "1%" only for a structured note in the patient app; every other
    // case returns null.
    if (AppState.isPatientApp()) {
      if (structuredTag != null) {
        return SmartList.singleton("1%");
      }
    }

    return null;
  }

  public String getShortSummaryWeightings() {
    return "%1";
  }

  /**
   * In the patient app, a structured note shows a fixed translated label instead of the rendered
   * summary; in the clinical app it renders the full HTML.
   */
  public String getFormattedText() {
    if (structuredTag != null) {
      if (AppState.isPatientApp()) {
        return Localizer.translateSimple("Consultation notes");
      } else {
        ConsultationSummary summaryObjects = new ConsultationSummary(structuredTag);
        return summaryObjects.toHtml();
      }
    } else {
      return text;
    }
  }

  @Override
  public Patient getPatient() {
    // The strong reference wins. Otherwise the weak referent is returned, which is null once it
    // has been collected.
    if (patient != null) {
      return patient;
    }

    if (patientRef != null) {
      return patientRef.get();
    }
    return null;
  }

  @Override
  public boolean getShouldBeDisplayed() {
    return true;
  }

  public XmlTag getStructuredConsultationTag() {
    return structuredTag;
  }

  public AbstractEventLink getTargetEntity() {
    if (targetEntity != null) {
      return targetEntity;
    }

    if (targetEntityRef != null) {
      return targetEntityRef.get();
    }
    return null;
  }

  /**
   * Returns the plain note text.
   *
   * @return note text
   */
  public String getText() {
    return text;
  }

  public SmartList<String> getTextLines() {
    // A structured note yields the summary's entries. A plain note yields one line holding text,
    // which may be an empty string.
    XmlTag structuredNoteTag = structuredTag;
    SmartList<String> lines;
    if (structuredNoteTag != null) {
      ConsultationSummary summary = new ConsultationSummary(structuredNoteTag);
      lines = summary.buildEntries();
    } else {
      lines = new SmartList<String>();
      lines.add(text);
    }

    return lines;
  }

  @Override
  public String getTagName() {
    return "Note";
  }

  @Override
  public String getTypeDescription() {
    return "Consultation Note";
  }

  @Override
  public ClinicalEntity newEmptyInstance() {
    return new ConsultationNote();
  }

  @Override
  public void releaseResources() {
    super.releaseResources();

    // Both setters still go through the flag check, so with a flag set the note keeps a weak
    // reference whose referent is null.
    setTargetEntity(null);
    setPatient(null);
  }

  public void setCreationEventUniqueId(String val) {
    creationEventUniqueId = val;
  }

  @Override
  public void setEvent(Event event) {
    // Events are not stored; getEvent resolves one from creationEventUniqueId, so this call only
    // logs.
    AppLogger.reportMessage("Should not be calling setEvent on a PxNote.");
  }

  public void setPatient(Patient patient) {
    // Both holders are cleared first, so a flag change between calls cannot leave a stale
    // reference in the field that is no longer used.
    patientRef = null;
    this.patient = null;

    if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PATIENT_REFERENCE_IN_NOTE)) {
      patientRef = new WeakReference<Patient>(patient);
    } else {
      this.patient = patient;
    }
  }

  public void setStructuredConsultationTag(XmlTag structuredNoteTag) {
    structuredTag = structuredNoteTag;
  }

  public void setTargetEntity(AbstractEventLink targetEntity) {
    targetEntityRef = null;
    this.targetEntity = null;

    if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_TARGET_ENTITY_REFERENCE_IN_NOTE)) {
      targetEntityRef = new WeakReference<AbstractEventLink>(targetEntity);
    } else {
      this.targetEntity = targetEntity;
    }
  }

  public void setText(String val) {
    text = val;
  }
}
