/*
 * Holds a care plan note that is read from and written to XML attributes and linked by unique ids
 * to a care plan, an optional instruction and an event. A client feature flag decides whether the
 * patient node is kept strongly or through a weak reference, and resolvePatient hides which of the
 * two is in use. getEvent finds the linked event lazily by scanning the patient's events list for
 * the stored event id, then caches the match through setEvent. substituteIds rewrites the three
 * ids through the shared id map.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class CarePlanNote extends ClinicalEntry {
    private static String eventIdKey = "EventId";
    private static String dNoteExpKey = "DNoteExp";
    private static String noteTypeKey = "NoteType";
    private static String carePlanIdKey = "CPId";
    private static String carePlanInstIdKey = "CPInstId";

    private String carePlanId = "";
    private String carePlanInstructionId = null;
    private String eventUniqueId = "";
    private DateTime dNoteExp = null;
    private short noteType = (short) 0x0;

    /**
     * Only used if {@link FeatureKey#USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_NOTE} is set.
     */
    private WeakReference<ClinicalNode> patientWeakRef = null;

    private ClinicalNode patient = null;

    public CarePlanNote(ClinicalNode patient) {
        this.storePatient(patient);
    }

    /**
     * The strong field wins; with the weak reference the result is null once the patient has been
     * collected.
     */
    private ClinicalNode resolvePatient() {
        if (null != this.patient)
            return this.patient;
        if (null != this.patientWeakRef)
            return this.patientWeakRef.get();
        return null;
    }

    /**
     * Both fields are cleared first, so exactly one of them holds the patient afterwards, as the
     * flag decides at the time of the call.
     */
    private void storePatient(ClinicalNode patient) {
        this.patientWeakRef = null;
        this.patient = null;
        if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_NOTE))
            this.patientWeakRef = new WeakReference<ClinicalNode>(patient);
        else
            this.patient = patient;
    }


    @Override
    public void readFields(XmlTag xr) {
        this.carePlanId = xr.getAttribute(carePlanIdKey);
        this.carePlanInstructionId = xr.getAttribute(carePlanInstIdKey);
        this.eventUniqueId = xr.getAttribute(eventIdKey);
        this.dNoteExp = xr.getDateTime(dNoteExpKey);
        this.noteType = xr.getShortOrDefault(noteTypeKey, (short) 0x0);
    }

    @Override
    public void substituteIds(HashMap<String, String> ids) {
        super.substituteIds(ids);
        // Each id is remapped under its own entity type name, so one map can hold ids of several
        // kinds.
        this.carePlanId =
                ClinicalEntity.substituteUniqueId("CarePlan", this.carePlanId, ids);
        this.carePlanInstructionId =
                ClinicalEntity.substituteUniqueId("CarePlanInstruction", this.carePlanInstructionId, ids);
        this.eventUniqueId =
                ClinicalEntity.substituteUniqueId("Event", this.eventUniqueId, ids);
    }

    @Override
    public void writeFields(XmlTag xw, boolean isLongForm) {
        xw.setAttribute(carePlanIdKey, this.carePlanId);
        // The instruction id and the expiry date are optional and their attributes are only
        // written when set; the care plan id, event id and note type are always written.
        if (null != this.carePlanInstructionId)
            xw.setAttribute(carePlanInstIdKey, this.carePlanInstructionId);
        xw.setAttribute(eventIdKey, this.eventUniqueId);
        if (null != this.dNoteExp)
            xw.setDateTimeAttr(dNoteExpKey, this.dNoteExp);
        xw.setShort(CarePlanNote.noteTypeKey, this.noteType);
    }

    @Override
    public String getTagName() {
        return "CarePlanNote";
    }

    @Override
    public boolean isSaveable() {
        return false;
    }

    @Override
    public boolean isCopyable() {
        return true;
    }

    @Override
    public Event getEvent() {
        // The scan runs only while no event is cached; if no event matches, null is cached and the
        // next call scans again.
        if (super.getEvent() == null) {
            final ClinicalNode patient = resolvePatient();
            final ArrayList fetchEvents = patient.getEventsList();
            Event matchedEvent = null;
            // The loop stops at the first event whose unique id equals the stored one.
            for (int eventIndex = 0, eventListSize = fetchEvents.size(); eventIndex < eventListSize
                    && matchedEvent == null; eventIndex++) {
                final Event event = (Event) fetchEvents.get(eventIndex);
                if (event.getUniqueId().equals(this.eventUniqueId))
                    matchedEvent = event;
            }
            this.setEvent(matchedEvent);
        }
        return super.getEvent();
    }

    @Override
    public String getEventUniqueId() {
        return this.eventUniqueId;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        // The new instance shares this note's patient.
        return new CarePlanNote(this.resolvePatient());
    }
}
