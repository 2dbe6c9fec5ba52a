/*
 * Base for clinical entities attached to a patient Event: date, patient, organisation and
 * ownership questions are answered through that Event, and it also keeps consultation notes and
 * linked problem items. loadFromElement reads the base fields, then Note children, then
 * ProblemItem children, merging each problem with any matching one already in the patient's list.
 * toElementWithNotes writes notes and problems back as child tags. markDirtyForSave records the
 * patient's current event as the update event, which toElement writes for existing dirty entities.
 * releaseResources cascades release to notes and problem items, then nulls the event, notes,
 * update id and both problem lists.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractEventLink extends ClinicalEntity implements Comparable<AbstractEventLink>, EventView, ConsultationRecord
{
    /**
     * Orders links by event date-time; the comparator below orders by the event's creation time
     * instead.
     */
    public static final SortKeyComparator<AbstractEventLink> DT_EVENT_SORT_KEY = new SortKeyComparator<>() { @Override public DateTime primaryKey(AbstractEventLink e) { return e.getDtEvent(); }};
    public static final SortKeyComparator<AbstractEventLink> DT_EVENT_CREATION_SORT_KEY = new SortKeyComparator<>() { @Override public DateTime primaryKey(AbstractEventLink e) { return e.getDtEventCreation(); }};
    /**
     * Key extractors for grouping or indexing links by event date-time and by owning organisation.
     */
    public static final KeyExtractor<DateTime,AbstractEventLink> DT_EVENT_KEY_FUNCTION = new KeyExtractor<>() { @Override public DateTime keyOf(AbstractEventLink p) { return p.getDtEvent(); }};
    public static final KeyExtractor<Organisation,AbstractEventLink> OWNING_ORGANISATION_KEY_FUNCTION = new KeyExtractor<>() { @Override public Organisation keyOf(AbstractEventLink p) { return p.getOwningOrganisation(); }};
    /**
     * Sorts by the CRLF-joined text of all notes, as built by getNoteText.
     */
    public static final SortKeyComparator<AbstractEventLink> NOTE_TEXT_SORT_KEY = new SortKeyComparator<>() { @Override public Comparable primaryKey(AbstractEventLink t) { return t.getNoteText(); }};

    /**
     * Most getters go through this event, so it must be set with setEvent before they are called.
     */
    private Event event = null;
    private SmartList<ConsultationNote> notes = new SmartList<>();
    /**
     * Id of the event an amendment is saved under; set by markDirtyForSave, read from the
     * UpdateEventUniqueId attribute, and used by getSaveEvent when not in insert mode.
     */
    private String updateEventUniqueId = null;
    
    // Problem items are held either weakly or strongly, depending on a feature flag.
    private SmartList<WeakReference<ProblemItem>> weakProblemItems = new SmartList<>();
    /**
     * Strongly held problem items, filled when the weak-reference flag is off.
     */
    private SmartList<ProblemItem> problemItems = new SmartList<>();

    /**
     * Each item goes into exactly one of the two lists, chosen by the flag at the time of the
     * call; getProblemItems reads the weak list when it has entries and otherwise the strong one.
     */
    private void addProblemItem(ProblemItem problemItem)
    {
        if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PROBLEM_ITEM_REFERENCES_IN_ABSTRACT_EVENT_LINK_ENTITY))
        {
            weakProblemItems.add(new WeakReference<>(problemItem));
        }
        else
        {
            problemItems.add(problemItem);
        }
    }

    /**
     * Returns a new list of the entries whose event date-time isBetween the bounds, in source
     * order; the source is not changed and an empty source gives an empty list.
     */
    public static <E extends AbstractEventLink> SmartList<E> filterByDtEventRange(SmartList<E> source, DateTime fromDate, DateTime toDate)
    {
        SmartList<E> result = new SmartList<>();

        for (int loop = 0; loop < source.size(); loop++)
        {
            E entry = source.get(loop);

            if (entry.getDtEvent().isBetween(fromDate, toDate))
            {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Linear search of the patient's zones list for an item with the same unique id; each element
     * is cast to ProblemItem, and null is returned when none match.
     */
    private ProblemItem findMatchingProblemItem(ProblemItem probItem, Patient patient)
    {
        ProblemItem result = null;
        String probIdUniqueId = probItem.getUniqueId();
        ArrayList potentialMatches = patient.getZones();

        for (int loop = 0, count = potentialMatches.size(); loop < count; loop++)
        {
            ProblemItem pi = (ProblemItem)potentialMatches.get(loop);

            if (pi.getUniqueId().equals(probIdUniqueId))
            {
                result = pi;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the strong list itself when the weak list is empty; otherwise builds a fresh list of
     * the weak referents. Returns null once releaseResources has nulled the weak list.
     */
    private SmartList<ProblemItem> getProblemItems()
    {
        SmartList<ProblemItem> result = null;

        if (weakProblemItems != null)
        {
            if (SmartList.isNullOrEmpty(weakProblemItems))
            {
                result = problemItems;
            }
            else
            {
                result = new SmartList<>();
                
                for (int i=0; i < weakProblemItems.size(); i++)
                {
                	WeakReference<ProblemItem> nPI = weakProblemItems.get(i);
                    // A referent that has been garbage-collected comes back as null and is added
                    // as null.
                    result.add(nPI.get());
                }                
            }
        }

        return result;
    }

    @Override
    public void substituteIds(HashMap<String,String> lookup)
    {
        super.substituteIds(lookup);
        if (!CollectionUtils.isNullOrEmpty(notes))
        {
            for (int loop = 0, count = notes.size(); loop < count; loop++)
            {
                ConsultationNote note = notes.get(loop);
                note.substituteIds(lookup);
            }
        }
    }

    public void addNote(ConsultationNote note)
    {
        notes.add(note);
    }

    /**
     * Appends one single-element list per note, holding that note's formatted text; two notes add
     * two one-item lists to the caller's list.
     */
    public void getNoteTextLists(SmartList<SmartList<String>> fullTemplateTexts)
    {
        for (int loop = 0, count = notes.size(); loop < count; loop++)
        {
            ConsultationNote note = notes.get(loop);
            SmartList<String> thisTemplateText = new SmartList<>();
            thisTemplateText.add(note.getFormattedText());
            fullTemplateTexts.add(thisTemplateText);
        }
    }

    @Override
    public int compareTo(AbstractEventLink other)
    {
        DateTime otherDate = other.getDtEvent();
        int result = this.getDtEvent().compareTo(otherDate);

        return result;
    }

    /**
     * Returns the first note whose unique id equals id, or null; each note's unique id must be
     * non-null, since equals is called on it.
     */
    public ConsultationNote findNoteByUniqueId(String id)
    {
        ConsultationNote result = null;

        for (int loop = 0, count = notes.size(); loop < count; loop++)
        {
            ConsultationNote note = notes.get(loop);

            if (note.getUniqueId().equals(id))
            {
                result = note;
                break;
            }
        }

        return result;
    }

    /**
     * The default logs a warning and returns null, which removeFromPatientList treats as nothing
     * to remove.
     */
    protected SmartList<? extends AbstractEventLink> getSiblingItems()
    {
        Logger.logWarning("Not implemented.");

        return null;
    }

    @Override
    public DateTime getEventAs(boolean _bCaseExists)
    {
        return getDtEvent();
    }

    public boolean isEventArchived()
    {
        return getEvent().isEventArchived();
    }

    /**
     * Read-only exactly when the event is not editable by the user.
     */
    public boolean isEventReadOnly()
    {
        return !event.isEditableByUser();
    }

    public boolean isOwnedByCurrentUser()
    {
        return isOwnedBy(AppState.getOrganisationUniqueId());
    }

    /**
     * Compares the organisation id of the event's care episode with the given id; equals is called
     * on the episode's id, so that id must be non-null.
     */
    public boolean isOwnedBy(String organisationId)
    {
    	boolean result;

        result = event.getCareEpisode().getOrganisationId().equals(organisationId);

        return result;
    }

    public boolean isEventRemoved()
    {
        return event.isEventRemoved();
    } // End of isEventRemoved.


    /**
     * Marks this entity dirty and, unless it is being inserted, records the patient's current
     * event, created if needed, as the update event. A warning is logged when the patient is
     * already flagged dirty, but the id is still set.
     */
    public void markDirtyForSave()
    {
        setDirty(true);

        if (!getInsertMode())
        {
            Patient patient = getPatient();

            if (patient.isDirtyFlag())
            {
                Logger.logWarning("Trying to modify the read only patient, you probably need to call PxDataPatient.getTheBackgroundPatientAsCurrentForSaving");
            }

            setUpdateEventUniqueId(patient.getCurrentEventOrCreate().getUniqueId());
        }
    }

    /**
     * Reads base fields via processXml, then the update event id, then one ConsultationNote per
     * Note child targeting this entity, then one ProblemItem per ProblemItem child.
     */
    public void loadFromElement(XmlTag parent, Patient patient)
    {
        processXml(parent);

        updateEventUniqueId = parent.getAttributeValue("UpdateEventUniqueId");
        ArrayList els = parent.getChildrenNamed("Note");

        for (int loop = 0, count = els.size(); loop < count; loop++)
        {
            XmlTag note = (XmlTag)els.get(loop);
            ConsultationNote cn = new ConsultationNote();

            cn.setTargetEntity(this);
            cn.loadFromElement(note, patient);
            cn.setPatient(patient);

            notes.add(cn);
        }

        els = parent.getChildrenNamed("ProblemItem");

        // Put the problems in the patient's correct list also.
        for (int loop = 0, count = els.size(); loop < count; loop++)
        {
            XmlTag problemTag = (XmlTag)els.get(loop);
            ProblemItem pi = new ProblemItem();

            pi.loadFromElement(problemTag, patient);

            // When the patient already holds an item with the same unique id, that existing item
            // is kept and the freshly parsed one is dropped, so links accumulate on one shared
            // object.
            ProblemItem oldPI = findMatchingProblemItem(pi, patient);

            if (oldPI != null)
            {
                pi = oldPI;
            }

            pi.addItem(this);

            ArrayList allPis = patient.getZones();

            // An existing item is removed and re-added, moving it to the end of the patient's list
            // rather than duplicating it; a new item is simply appended.
            if (oldPI != null)
            {
                allPis.remove(oldPI);
            }

            allPis.add(pi);
            addProblemItem(pi);
        }
    } // End of loadFromElement.

    @Override
    public DateTime getConDateTimeUdk()
    {
        return getDtEvent();
    }

    public DateTime getConDateUdk()
    {
        return getDEvent();
    }

    @Override
    public AnnouncementSource getConsultationI()
    {
        return getEvent();
    }

    /**
     * The event date-time reduced to its date part by DateTime.dateOnly.
     */
    public DateTime getDEvent()
    {
        return DateTime.dateOnly(getDtEvent());
    }

    public DateTime getDtEvent()
    {
        return getEvent().getDtEvent();
    }

    public DateTime getDtEventCreation()
    {
        return getEvent().getDtEventCreation();
    }

    public Event getEvent()
    {
        return event;
    }

    public String getEventUniqueId()
    {
    	String result;
    	        
        result = event.getUniqueId();

        return result;
    }
    
    /**
     * Like getEventUniqueId but tolerates a missing event, returning the literal placeholder text
     * instead.
     */
    public String getEventUniqueIdHandleNull()
    {
    	String result;
    	        
    	ClinicalEntity event = getEvent();
        
    	if (event != null)
        {
            result = event.getUniqueId();
        }
        else
        {
        	result = "<Event null>";
        }

        return result;
    }
    
    /**
     * Access function to return whether the entity's event is, or has as its parent, the patient's current event.
     */
    public boolean getInsertModeCreatedThisSave()
    {
        ClinicalEntity current = getPatient().getCurrentEvent();

        // No current event means the event cannot match, so the answer is false.
        if (current == null)
        {
        	return false;
        }

        Event e = getEvent();
        String ueui = e.getUniqueId();
        String peui = e.getParentEventId();
        String curUeui = current.getUniqueId();
        boolean matchesOwnId = curUeui.equals(ueui);
        // equals simply yields false when the event has no parent id.
        boolean matchesParentId = curUeui.equals(peui);

        return (matchesOwnId || matchesParentId);
    } // End of getInsertModeCreatedThisSave.    

    /**
     * Numeric key parsed from the event's unique id; getKeyTable does the same for this entity's
     * own id.
     */
    @Override
    public long getKeyConsultation()
    {
        return StringUtils.parseKey(getEventUniqueId());
    }

    @Override
    public long getKeyTable()
    {
        return StringUtils.parseKey(getUniqueId());
    }

    /**
     * Joins each note's formatted text with CRLF between and none trailing; notes "a" and "b" give
     * "a\r\nb", and no notes give an empty string.
     */
    public String getNoteText()
    {
        StringBuilder result = new StringBuilder();

        for (int loop = 0, count = notes.size(); loop < count; loop++)
        {
            ConsultationNote note = notes.get(loop);

            if (loop > 0)
            {
                result.append("\r\n");
            }

            result.append(note.getFormattedText());
        }

        return result.toString();
    }

    public SmartList<ConsultationNote> getNotes()
    {
        return notes;
    }

    public Organisation getOwningOrganisation()
    {
        return event.getCareEpisode().getOwningOrganisation();
    }

    public Patient getPatient()
    {
        return event.getPatient();
    }

    public String getPatientUniqueId()
    {
    	String result;
    	
        result = getPatient().getUniqueId();

        return result;
    }

    /**
     * In insert mode the entity's own event; otherwise whatever the patient's findEvent returns
     * for the id recorded by markDirtyForSave.
     */
    public Event getSaveEvent()
    {
        Event result;
        
        // First call getEvent()
        result = getEvent();

        if (!getInsertMode())
        {
            result = getPatient().findEvent(updateEventUniqueId);
        }

        return result;
    }

    /**
     * Returns the owning organisation's id only for third-party entities that have an owning
     * organisation; otherwise null.
     */
    public String getThirdPartyOrganisationUid()
    {
        String result = null;
            
        if (isFromThirdParty())
        {
            ClinicalEntity tpo = getOwningOrganisation();

            if (tpo != null)
            {
                result = tpo.getUniqueId();
            }
        }
        return result;
    }

    public String getUpdateEventUniqueId()
    {
    	String result;

        result = updateEventUniqueId;

        return result;
    }

    /**
     * Every field is nulled at the end; weak entries whose referent was collected are skipped
     * during the release cascade.
     */
    public void releaseResources()
    {
        event = null;

        if (notes != null)
        {
            for (int loop = 0, count = notes.size(); loop < count; loop++)
            {
                ConsultationNote note = notes.get(loop);
                note.releaseResources();
            }
        }
        notes = null;
        updateEventUniqueId = null;

        if (!SmartList.isNullOrEmpty(weakProblemItems))
        {
            for (int loop = 0, count = weakProblemItems.size(); loop < count; loop++)
            {
                ProblemItem pi = weakProblemItems.get(loop).get();

                if (pi != null)
                {
                    pi.releaseResources();
                }
            }
        }
        weakProblemItems = null;

        if (!SmartList.isNullOrEmpty(problemItems))
        {
            for (int loop = 0, count = problemItems.size(); loop < count; loop++)
            {
                problemItems.get(loop).releaseResources();
            }
        }
        problemItems = null;
    } // End of releaseResources.

    /**
     * Removes this entity from the list given by getSiblingItems and logs the new size; with the
     * default null list nothing happens.
     */
    public void removeFromPatientList()
    {
        SmartList<? extends AbstractEventLink> patientList = getSiblingItems();

        if (patientList != null)
        {
            patientList.remove(this);
            Logger.log("Removed " + this + " from patient vector. Size is now " + patientList.size());
        }
    }
    
    public ConsultationNote createNote(String s, Event et)
    {
        return ConsultationNote.create(s, this, et);
    }
	
    /**
     * With notes present, only the first note is overwritten, and only when the joined text of all
     * notes differs from value; notes "a" and "b" against "a" differ, so the first becomes "a" and
     * the second stays. With no notes, a note is created on the current event unless value is
     * blank.
     */
    public void setNoteTextValue(String value, Patient patient)
    {
        SmartList<ConsultationNote> allNotes = getNotes();

        if (!CollectionUtils.isNullOrEmpty(allNotes))
        {
            // A (real) note exists
            if (!getNoteText().equals(value))
            {
                ConsultationNote note = allNotes.first();

                note.setText(value);
                note.markDirtyForSave();
            }
        }
        else
        {
            // Create a note with the given text
        	
            if (!StringUtils.isBlank(value))
            {
                ConsultationNote note = createNote(value, patient.getCurrentEventOrCreate());
                
                note.markDirtyForSave();
            }
        }
    } // End of setNoteTextValue.
    
    /**
     * For a non-diagnostic write of an existing dirty entity, adds UpdateEventUniqueId, first
     * reporting a message if markDirtyForSave never set it; the attribute is written even when
     * empty.
     */
    public XmlTag toElement(boolean isForDiagnostics)
    { 
        XmlTag result = buildElement(isForDiagnostics);

        if (!isForDiagnostics && !getInsertMode() && getDirty())
        {
            if (StringUtils.isNullOrEmpty(updateEventUniqueId))
            {
                AppLogger.reportMessage("Unset UpdateEventUniqueId for " + this + " - uniqueId = " + getUniqueId() + " - you probably need to call makeDirtyForSave() in order to amend your entity");
            }
            
            result.setAttribute("UpdateEventUniqueId", updateEventUniqueId);
        }

        return result;
    } // End of toElement.        

    /**
     * Child tags are added after toElement's attributes: one per note, then one per problem item.
     */
    public XmlTag toElementWithNotes(boolean isForDiagnostics)
    {
        XmlTag result = toElement(isForDiagnostics);

        int count = notes.size();

        for (int loop = 0; loop < count; loop++)
        {
            ConsultationNote note = notes.get(loop);

            XmlTag noteEl = note.toElement(isForDiagnostics);
            result.addChildTag(noteEl);
        }
        
        // Read through getProblemItems so items in either the weak or the strong list are written.
        SmartList<ProblemItem> problemItems = getProblemItems();

        count = problemItems.size();

        for (int loop = 0; loop < count; loop++)
        {
        	ProblemItem pi = problemItems.get(loop);

        	XmlTag probsEl = pi.toElement(isForDiagnostics);
            result.addChildTag(probsEl);
        }
        
        return result;
    }
    
    public void setEvent(Event e)
    {
        event = e;
    }

    /**
     * Both links then share the same Event object.
     */
    public void setEventFromOtherLinkEntity(AbstractEventLink other)
    {
        setEvent(other.getEvent());
    }

    public void setUpdateEventUniqueId(String s)
    {
        updateEventUniqueId = s;
    }

	public void acceptVisitor(PropertyNotifier visitor)
    {
    	// Does nothing by default.
    }

    /**
     * Default capability answers for subclasses to override: not note-only, every value rejected
     * as invalid, saveable, not copyable.
     */
    public boolean isNoteOnly()
    {
    	boolean result;
    	        
        result = false;

        return result;
    }    
    
    public boolean isValidValue(String name, Object value)
    {
    	boolean result;
    	        
        result = false;

        return result;
    }

	public boolean isSaveable()
    {
    	boolean result;
    			
        result = true;

        return result;
    }

	public boolean isCopyable()
    {
    	boolean result;
    	        
        result = false;

        return result;
    }
    
}
