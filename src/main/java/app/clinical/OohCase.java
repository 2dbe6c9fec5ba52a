/*
 * Maps an out-of-hours case to and from XML. readFields loads the case attributes, then a single
 * Name child into a PersonName2, then every location and event child, and writeFields writes the
 * same data back in that order. The events and patientLocations lists exist only after readFields
 * has run. So writing, adding or checking events and asking for the latest location all need a
 * prior read. getQuery wraps the case in a save request, and updateUniqueIds swaps event IDs using
 * a map keyed by tag name and current ID.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents an out-of-hours (OOH) case.
 */

public class OohCase extends BaseEntity
{
    private String patientId = null;
    private DateTime birthDate = null;
    private String gender = null;
    private PersonName2 name = null;
    private String caseUniqueId = null;
    private String type = null;
    private DateTime created = null;
    private String visitId = null;
    /**
     * Stays -1 until it is read from the CaseId attribute.
     */
    private long caseId = -1L;
    private SmartList<OohCaseEvent> events = null;
    private SmartList<OohCaseLocation> patientLocations = null;

    /**
     * Replaces the event list with one OohCaseEvent per OohCaseEvent child, in document order.
     * With no such children the list is empty, not null.
     */
    private void readEvents(XmlTag cursor)
    {
        ArrayList<XmlTag> list = cursor.getChildrenNamed("OohCaseEvent");
        int size = list.size();
        events = new SmartList<>(size);

        for (int i = 0; i < size; i++)
        {
            XmlTag child = list.get(i);

            ClinicalEntity obj = new OohCaseEvent();
            obj.processXml(child);

            events.add((OohCaseEvent) obj);
        }
    }

    /**
     * Replaces the location list in the same way, one entry per OohCasePatientLocation child.
     */
    private void readPatientLocations(XmlTag cursor)
    {
        ArrayList<XmlTag> list = cursor.getChildrenNamed("OohCasePatientLocation");
        int size = list.size();
        patientLocations = new SmartList<>(size);

        for (int i = 0; i < size; i++)
        {
            XmlTag child = list.get(i);

            ClinicalEntity obj = new OohCaseLocation();
            obj.processXml(child);

            patientLocations.add((OohCaseLocation) obj);
        }
    }

    /**
     * Appends one child tag per event, each built with the same onSave flag as the case.
     */
    private void writeEvents(XmlTag cursor, boolean onSave)
    {
        int size = events.size();
        for (int i = 0; i < size; i++)
        {
            OohCaseEvent entry = events.get(i);
            XmlTag child = entry.toRecord(onSave);
            cursor.addChildTag(child);
        }
    }

    private void writePatientLocations(XmlTag cursor, boolean onSave)
    {
        int size = patientLocations.size();
        for (int i = 0; i < size; i++)
        {
            OohCaseLocation entry = patientLocations.get(i);
            XmlTag child = entry.toRecord(onSave);
            cursor.addChildTag(child);
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void readFields(XmlTag cursor)
    {
        patientId = cursor.getAttributeValue("patientId");
        birthDate = cursor.getDateTimeAttrLegacy("birthDate");
        caseUniqueId = cursor.getAttributeValue("OohCaseDescUniqueId");
        type = cursor.getAttributeValue("type");
        created = cursor.getDateTimeAttrLegacy("Created");
        gender = cursor.getAttributeValue("Gender");
        visitId = cursor.getAttributeValue("VisitId");
        caseId = cursor.getLong("CaseId");

        // The name is always recreated, so any previous PersonName2 is discarded and writeFields
        // can rely on it being set.
        XmlTag child = cursor.getSingleChildNamed("Name");
        name = new PersonName2();
        name.processXml(child);

        // Locations are read before events, and writeFields keeps the same order.
        readPatientLocations(cursor);
        readEvents(cursor);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void writeFields(XmlTag cursor, boolean onSave)
    {
        cursor.setStringIfNotEmpty("patientId", patientId);
        cursor.setDateTimeAttr("birthDate", birthDate);
        cursor.setStringIfNotEmpty("OohCaseDescUniqueId", caseUniqueId);
        cursor.setStringIfNotEmpty("type", type);
        cursor.setDateTimeAttr("Created", created);
        // Gender and VisitId use setAttribute, unlike the other text attributes, which use
        // setStringIfNotEmpty.
        cursor.setAttribute("Gender", gender);
        cursor.setAttribute("VisitId", visitId);
        cursor.setLong("CaseId", caseId);

        XmlTag child = name.toRecord(onSave);
        cursor.addChildTag(child);

        writePatientLocations(cursor, onSave);
        writeEvents(cursor, onSave);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public SmartList<String> getSearchFields()
    {
        // Returns the patient ID, surname and first name in that order, falling back to "" for any
        // missing part.
        SmartList<String> list = new SmartList<>(3);

        String surname = name.getSurname();
        String firstName = name.getFirstName();

        list.addWithFallback(patientId, "");
        list.addWithFallback(surname, "");
        list.addWithFallback(firstName, "");

        return(list);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void applyData(XmlTag datum)
    {
        // Re-reads the whole case from the given tag, which replaces the name, locations and
        // events.
        processXml(datum);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public XmlTag getData()
    {
        // Builds the tag with onSave set to false.
        XmlTag root = toRecord(false);
        return(root);
    }

    /**
     * Requires the event list, which only readFields creates.
     */
    public void addEvent(OohCaseEvent event)
    {
        events.add(event);
    }

    @Override
    public CachedDataSummary getQuery()
    {
        return new SaveOohCaseRequest(this);
    }

    public long getCaseId()
    {
        return(caseId);
    }

    public OohCaseLocation getLatestPatientLocation()
    {
        // Sorts the stored list in place by its creation key and returns the last entry; the
        // stored list keeps the new order afterwards.
        Collections.sort(patientLocations, OohCaseLocation.createdKey);
        return(patientLocations.peekLast());
    }

    public PersonName2 getName()
    {
        return name;
    }

    public String getVisitId()
    {
        return(visitId);
    }

    public String getPatientUniqueId()
    {
        return(patientId);
    }

    /**
     * Compares the int code with each event's long code and ORs the results. It scans every event
     * even after a match, and an empty list gives false.
     */
    public boolean hasEvent(int eventCode)
    {
        boolean result = false;

        for (int i = 0; i < events.size(); i++)
        {
            long code = (events.get(i)).getEventCode();

            result = result | (eventCode == code);
        }

        return(result);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getRevision()
    {
        return(60);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new OohCase();
    }

    /**
     * Replaces the unique IDs of the events with the ones mapped to them.
     *
     * @param ids the new unique IDs, keyed by tag name and current unique ID
     */

    public void updateUniqueIds(MultiValueMap<Pair<String, String>, String> ids)
    {
        // Each event is looked up by the pair of its tag name and current unique ID. A hit sets
        // the new ID and clears the dirty flag, and events with no entry stay unchanged. For
        // example, an event with tag T and ID A, where (T, A) maps to B, ends with ID B and not
        // dirty.
        for (int i = 0; i < events.size(); i++)
        {
            OohCaseEvent event = events.get(i);

            String currentId = event.getUniqueId();
            String tag = event.getTagName();
            String newId = ids.get(new Pair<>(tag, currentId));

            if (newId != null)
            {
                event.setUniqueId(newId);
                event.setDirty(false);
            }
        }
    }

    @Override
    public String toString()
    {
        // Appends [CaseId=n] to the inherited text, for example [CaseId=42].
        String str = super.toString();

        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append("[CaseId=");
        sb.append(caseId);
        sb.append(']');
        str = sb.toString();

        return(str);
    }

    @Override
    public String getTagName()
    {
        return "OohCase";
    }
}
