/*
 * Builds a Diagnosis from the current values of a ClinicalSession, attached to the patient's event
 * for the session date. findOrCreateEvent reuses the patient's current event when the dates agree,
 * and otherwise looks for a child event of that current event on the same date. If no such child
 * exists, it creates one and appends it to the patient's event list.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Builds {@link Diagnosis} records from cached data summaries.
 *
 */
public class AppointmentConverter {

    public static Diagnosis convertToAppointment(ClinicalSession source) {
        Patient patient = source.getPatient();
        Event event = findOrCreateEvent(patient, source.getCurrentDate());
        String authorId = source.getUserName();
        String summaryLabel = source.getDisplayName();
        String siteId = source.getSiteCode();
        long seqNo = source.getStartTime();
        long summaryType = source.getWardId();
        // A non-zero ward id sets this flag; for example, ward id 0 gives false and ward id 12
        // gives true.
        boolean isAcute = summaryType != 0L;
        boolean prevLocked = source.isLocked();

        long episodicity = source.getSessionLength();
        long severity = source.getExpiry();

        Diagnosis diagnosis = Diagnosis.createAndLink(summaryLabel, authorId, patient, event);
        diagnosis.setTemplateVersionId(siteId);
        diagnosis.setTemplateSequenceNumber(seqNo);
        // The summary type and flag are copied only for active sessions, and severity only for
        // offline ones; otherwise the new diagnosis keeps its own values for those fields.
        if (source.isActive()) {
            diagnosis.setSummaryType(summaryType);
            diagnosis.setFlagEight(isAcute);
        }
        diagnosis.setFlagOne(prevLocked);
        diagnosis.setEpisodicity(episodicity);
        if (source.isOffline()) {
            diagnosis.setSeverity(severity);
        }
        return diagnosis;
    }

    public static Event findOrCreateEvent(Patient patient, DateTime eventDate) {
        Event event = patient.getCurrentEventOrCreate();
        String currentEventId = event.getUniqueId();
        // A null date, or a date equal to the current event's date, returns the current event
        // unchanged.
        if (eventDate != null && !eventDate.equals(event.getDEvent())) {
            Event matchingEvent = null;

            ArrayList possibleParents = patient.getEventsList();
            for (int i = 0, count = possibleParents.size(); i < count; ++i) {
                Event possibleParent = (Event) possibleParents.get(i);
                DateTime parentDate = possibleParent.getDEvent();
                String parentParentId = possibleParent.getParentEventId();
                // A match must have the requested date and must also have the current event as its
                // parent, so same-date events under other parents are ignored.
                if (parentDate.equals(eventDate) && currentEventId.equals(parentParentId)) {
                    matchingEvent = possibleParent;
                    break;
                }
            }

            if (matchingEvent == null) {
                // The new event copies the date rather than sharing the caller's object, and it is
                // added to the list returned by getEventsList, so a later lookup can find it.
                event = Event.createForEpisode(patient, event);
                event.setDtEvent(DateTime.copyOf(eventDate));
                possibleParents.add(event);
            } else {
                event = matchingEvent;
            }
        }
        return event;
    }
}
