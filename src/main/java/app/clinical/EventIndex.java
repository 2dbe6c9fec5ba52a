/*
 * Indexes readings and drawings by the event they belong to, with child events folded into their
 * parent. It also records which template version numbers each event was seen under. addReading and
 * addNote both resolve the event and update the shared version maps before filling their own
 * per-event set, and the getters read these maps. Two indexes are equal exactly when their keys
 * are equal.
 */
package app.clinical;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EventIndex {
    /**
     * The only field used by equals and hashCode, so indexes with the same key match as map keys
     * whatever they contain.
     */
    private String key;
    private DateTime source;
    /**
     * Keyed by template version number and kept in step with datesByEvent, so the event–version
     * link can be read in both directions.
     */
    private HashMap<Long, HashSet<Event>> eventsByDate;
    private HashMap<Event, HashSet<Long>> datesByEvent;
    private HashMap<Event, HashSet<Diagnosis>> readingsByEvent;
    /**
     * Holds the linked-item list each reading had when last added; re-adding the same reading
     * replaces its entry.
     */
    private HashMap<Diagnosis, SmartList<QualifiedDiagnosis>> attributesByReading;
    private HashMap<Event, HashSet<MedicalDrawing>> notesByEvent;
    public EventIndex(String key) {
        super();
        this.key = null;
        this.source = null;
        this.eventsByDate = new HashMap<>();
        this.datesByEvent = new HashMap<>();
        this.readingsByEvent = new HashMap<>();
        this.attributesByReading = new HashMap<>();
        this.notesByEvent = new HashMap<>();
        this.key = key;
    }

    private void indexDate(Template template, Event event) {
        long version = template.getVersionNumber();
        HashSet<Event> events = this.eventsByDate.get(version);
        if (events == null) {
            events = new HashSet<>();
            this.eventsByDate.put(version, events);
        }

        events.add(event);
        HashSet<Long> dates = this.datesByEvent.get(event);
        if (dates == null) {
            dates = new HashSet<>();
            this.datesByEvent.put(event, dates);
        }

        dates.add(version);
    }

    /**
     * An event with a non-blank parent id is replaced by its parent, so readings from sub-events
     * group under one event. A null result makes addReading and addNote do nothing.
     */
    private Event eventOf(AbstractEventLink link) {
        Event result;
        Event event = link.getEvent();
        String parentEventId = event.getParentEventId();
        if (!(StringUtils.isNullOrBlank(parentEventId))) {
            result = event.getParentEvent();
        } else {
            result = event;
        }

        return result;
    }

    public void addReading(Diagnosis reading, Template template) {
        Event event = this.eventOf(reading);
        if (event == null) {
            return;
        }

        this.indexDate(template, event);
        HashSet<Diagnosis> readings = this.readingsByEvent.get(event);
        if (readings == null) {
            readings = new HashSet<>();
            this.readingsByEvent.put(event, readings);
        }

        // Set storage makes adding the same reading twice leave the set unchanged.
        readings.add(reading);
        SmartList<QualifiedDiagnosis> attributes = reading.getLinkedItems();
        this.attributesByReading.put(reading, attributes);
    }

    public void addNote(MedicalDrawing note, Template template) {
        Event event = this.eventOf(note);
        if (event == null) {
            return;
        }
        this.indexDate(template, event);
        HashSet<MedicalDrawing> notes = this.notesByEvent.get(event);
        if (notes == null) {
            notes = new HashSet<>();
            this.notesByEvent.put(event, notes);
        }

        notes.add(note);
    }

    /**
     * Returns null for an unknown event, whereas getReadingsForFilter returns an empty list.
     */
    public SmartList<Diagnosis> getReadings(Event event) {
        SmartList result;
        HashSet readings = this.readingsByEvent.get(event);
        if (readings == null) {
            result = null;
        } else {
            result = new SmartList(readings);
        }
        return result;
    }

    public SmartList<Diagnosis> getReadingsForFilter(Event event, ProtocolNode filter) {
        SmartList<Diagnosis> result = new SmartList<>();
        HashSet readings = this.readingsByEvent.get(event);
        if (readings == null) {
            return result;
        }
        SmartList candidates = new SmartList(readings);
        int count = candidates.size();
        for (int idx = 0; idx < count; ++idx) {
            Diagnosis reading = (Diagnosis) candidates.get(idx);
            if (reading.matches(filter)) {
                result.add(reading);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (EventIndex.class != other.getClass()) {
            return false;
        }
        EventIndex otherIndex = (EventIndex) other;
        if (this.key == null) {
            if (otherIndex.key != null) {
                return false;
            }
        } else if (!this.key.equals(otherIndex.key)) {
            return false;
        }
        return true;
    }

    /**
     * Events with readings, notes or both, each listed once, sorted by the event sort key and then
     * reversed.
     */
    public SmartList<Event> getEvents() {
        Set readingEvents = this.readingsByEvent.keySet();
        Set noteEvents = this.notesByEvent.keySet();
        HashSet merged = new HashSet(readingEvents);
        merged.addAll(noteEvents);
        SmartList result = new SmartList(merged);
        result.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);
        result.reverse();
        return result;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (this.key != null) {
            result = this.key.hashCode();
        }
        // A null key hashes to 31, in line with equals treating two null keys as equal.
        return 31 + result;
    }

    /**
     * Version numbers in ascending order; an event never indexed gets an empty list.
     */
    public SmartList<Long> getDates(Event event) {
        HashSet<Long> values = datesByEvent.get(event);
        if (values == null) {
            return new SmartList();
        }
        SmartList sorted = new SmartList(values);
        Collections.sort(sorted);
        return sorted;
    }
}
