package app.clinical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A patient's record: the demographics, the care episodes, the events and the entries recorded
 * under them, and the organisations, roles and teams the record refers to.
 *
 * The record is one &lt;Patient&gt; element. Demographics are its attributes plus a Name and an
 * Address child. Every other child is an entity named by its tag: an Event carries the entries
 * recorded in it as its own children, and the other entities (care episodes, organisations,
 * roles, tasks...) stand directly under the patient. Entries are kept in one list per entity
 * class, in the order they were read or added.
 */
public abstract class ClinicalNode extends BaseEntity implements ResultHandler, RecordQuery
{
    /** Identifier types, as passed to setIdentifier and setRecordIdentity. */
    public static final short ID_TYPE_PASSPORT = 22;
    public static final short ID_TYPE_NATIONAL_ID = 28;

    /** Item kinds asked for by getItemsForAction. */
    private static final short ITEMS_ALL = 0;
    private static final short ITEMS_CONDITIONS = 1;
    private static final short ITEMS_ALLERGIES = 2;
    private static final short ITEMS_MEDICATION = 3;
    private static final short ITEMS_VACCINATIONS = 12;

    /** Prototype of every entity a record can hold, by tag name; built on first use. */
    private static HashMap<String, ClinicalEntity> recordTypes = null;

    /*************************************************/
    /** Persistent members                          **/
    /*************************************************/

    private PersonName2 name = new PersonName2();
    private AddressDetails address = new AddressDetails();
    private DateTime birthDate = null;
    private String gender = "";
    private String customGender = "";
    private String nhsNumber = "";
    private String nationalId = "";
    private String passportNumber = "";
    private String hospitalNumber = "";
    private short hospitalNumberType = -1;
    private String email = "";
    private boolean emailVerified = true;
    private String mobile = "";
    private String telephone = "";
    private String pharmCode = "";
    private String imageId = "";
    private String guid = "";
    private String airmidStaffId = "";
    private String blobReference = "";
    private int gestationWeeks = 40;
    private int agreedVersion = 0;
    private boolean deceased = false;
    private boolean newRegistration = false;
    private boolean deducted = false;
    private boolean onlineAccessEnabled = false;
    private boolean pfsEnabled = false;
    private boolean sharingEnabled = false;
    private boolean linkedOrgsEnabled = false;
    private boolean markedForDeletion = false;
    private boolean readOnly = false;
    private boolean pendingSave = false;
    private DateTime careEndDate = null;
    private DateTime pendingCareEndDate = null;
    private String lockWarning = "";
    private SmartList<String> accessibleReports = new SmartList<String>();
    private SmartList<DeviceContext> devices = new SmartList<DeviceContext>();

    /** Display texts sent with the record for the ids its entries hold (staff, organisations, codes). */
    private HashMap<String, String> lookups = new HashMap<String, String>();
    /** Free text recorded against read codes that allow it. */
    private HashMap<String, String> codeTexts = new HashMap<String, String>();

    /** Entities of the record, one list per class. */
    private final LinkedHashMap<Class<?>, SmartList<?>> entries = new LinkedHashMap<Class<?>, SmartList<?>>();

    /*************************************************/
    /** Session state (not persisted)               **/
    /*************************************************/

    private Event currentEvent = null;
    private Template template = null;
    private boolean fromServer = false;
    private boolean localRecord = true;
    private boolean modified = false;
    private boolean dataReady = false;
    private boolean saveable = true;
    private boolean current = false;
    private boolean unlinked = false;
    private Integer saveCounter = null;
    private SmartList<AbstractEventLink> confirmedAppointments = new SmartList<AbstractEventLink>();
    private SmartList<ProblemItem> zones = new SmartList<ProblemItem>();
    private SmartList<Object> actionAmendments = new SmartList<Object>();
    private SmartList<Object> amendments = new SmartList<Object>();
    private SmartList<Object> amendmentQueue = new SmartList<Object>();
    private HashSet<ClinicalTask> taskQueue = new HashSet<ClinicalTask>();
    private HashMap<String, Object> extraData = new HashMap<String, Object>();
    private HashMap<String, SmartList<CentileSeries>> centileCache = new HashMap<String, SmartList<CentileSeries>>();
    private SmartList<EncounterCondition> pendingChecks = new SmartList<EncounterCondition>();
    private SmartList<Runnable> loadedCallbacks = new SmartList<Runnable>();
    /** Results of report definitions already run against this record, by definition and date. */
    private HashMap<ItemKey, ResultContext> resultCache = new HashMap<ItemKey, ResultContext>();

    /*************************************************/
    /** Loading                                     **/
    /*************************************************/

    /**
     * The entity types a record can hold. A child whose tag is not among them is skipped when
     * the record is read.
     */
    private static synchronized HashMap<String, ClinicalEntity> getRecordTypes()
    {
        if (recordTypes == null)
        {
            ClinicalEntity[] types = {new CareEpisode(), new Organisation(), new StaffRole(), new Team(),
                    new Diagnosis(), new Drug(), new DrugTemplate(), new DrugEndReason(), new DrugSensitivity(), new Vaccination(),
                    new VaccinationConsent(), new ConsultationNote(), new QualifiedDiagnosis(), new ProblemItem(), new Referral(),
                    new ReferOut(), new ReferralAllocation(), new Communication(), new Attachment(), new PathologyReport(),
                    new Questionnaire2(), new Goal(), new GoalMethod(), new GoalMethodPerform(), new CarePlan(),
                    new CarePlanInstruction(), new CarePlanSchedule(), new CarePlanReview(), new ChildDevelopmentalFirst(),
                    new Reminder(), new PatientAppMessage(), new PatientRelationship(), new School(), new CallRecall(),
                    new MedicalDrawing(), new TemplateLink(), new MedicationChangeRequest(), new HospitalMedication(),
                    new HospitalAdmission(), new HospitalAdmission2(), new FluidBalanceEntry(), new FluidBalanceTarget(), new BloodPressureReading(),
                    new PatientNumericBounds(), new ScoringGroupPerform(), new ScoringGroupPerformItem(), new DiagnosisScore(),
                    new PatientScoringGroupItem(), new PatientScoringGroupItemScore(), new CTV3ScoredAssessmentLink(),
                    new ScheduledObsAction(), new Escalation(), new EscalationStepStatus(), new TaskNotificationSubscription(),
                    new ClinicalTask(), new OnlinePatientAccess(), new IncorrectDataFlag(), new EventActivity(), new OohCase(),
                    new OohContact(), new SpecialNote(), new WardStay(), new AppointmentEvent(), new PatientAccount(),
                    new PricingScheme(), new Prescription(), new HospitalNumber(), new Message(), new LabourOutcome(), new SharingConsent()};

            recordTypes = new HashMap<String, ClinicalEntity>();
            for (int i = 0; i < types.length; i++)
            {
                ClinicalEntity type = types[i];
                recordTypes.put(type.getTagName(), type);
            }
        }
        return recordTypes;
    }

    /** Read the whole record from a &lt;Patient&gt; element. */
    public void loadFromXml(XmlTag patientTag)
    {
        processXml(patientTag);
    }

    /** Read the whole record from a &lt;Patient&gt; element. */
    public void loadRecord(XmlTag patientTag)
    {
        processXml(patientTag);
    }

    @Override
    public void readFields(XmlTag xml)
    {
        readDemographics(xml);

        nhsNumber = xml.getAttributeOrEmpty("NhsNumber");
        imageId = xml.getAttributeOrEmpty("PatientImageId");
        guid = xml.getAttributeOrEmpty("Guid");
        airmidStaffId = xml.getAttributeOrEmpty("AirmidStaffId");
        blobReference = xml.getAttributeOrEmpty("BlobReference");
        gestationWeeks = xml.getIntOr("GestationWeeks", 40);
        agreedVersion = xml.getIntOr("AgreedVersion", 0);
        deceased = xml.getBooleanAttr("Deceased");
        newRegistration = xml.getBooleanAttr("NewRegistration");
        deducted = xml.getBooleanAttr("Deducted");
        onlineAccessEnabled = xml.getBooleanAttr("OnlineAccess");
        pfsEnabled = xml.getBooleanAttr("PfsEnabled");
        sharingEnabled = xml.getBooleanAttr("SharingEnabled");
        linkedOrgsEnabled = xml.getBooleanAttr("LinkedOrgsEnabled");
        markedForDeletion = xml.getBooleanAttr("MarkedForDeletion");
        readOnly = xml.getBooleanAttr("ReadOnly");
        pendingSave = xml.getBooleanAttr("PendingSave");
        setDtCached(xml.getDateTimeOrDefault("DtCached", super.getDtCached()));
        setDtLastActivity(xml.getDateTimeOrDefault("DtLastActivity", getDtLastActivity()));
        careEndDate = xml.getDateTimeOrDefault("CareEndDate", null);
        pendingCareEndDate = xml.getDateTimeOrDefault("PendingCareEndDate", null);
        lockWarning = xml.getAttributeOrEmpty("LockWarning");
        accessibleReports = xml.getValues("Report");

        lookups.clear();
        readPairs(xml.getChildrenNamed("Lookup"), lookups);
        codeTexts.clear();
        readPairs(xml.getChildrenNamed("CodeText"), codeTexts);
        devices.clear();
        SmartList<XmlTag> deviceTags = xml.getChildrenNamed("DevCx");
        for (int i = 0; i < deviceTags.size(); i++)
        {
            devices.add(DeviceContext.read(deviceTags.get(i)));
        }

        entries.clear();
        currentEvent = null;
        zones.clear();

        SmartList<XmlTag> children = xml.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            XmlTag child = children.get(i);
            String tag = child.getName();
            if (tag.equals("Event"))
            {
                readEvent(child);
            }
            else if (getRecordTypes().containsKey(tag))
            {
                readEntry(child, null);
            }
        }

        linkEpisodes();
        setDataReady(true);
    }

    /** The name, gender, birth date, identifiers and contact details. */
    private void readDemographics(XmlTag xml)
    {
        XmlTag nameTag = xml.getSingleChildNamed("Name");
        name = new PersonName2();
        if (nameTag != null)
        {
            name.processXml(nameTag);
        }

        XmlTag addressTag = xml.getSingleChildNamed("Address");
        address = new AddressDetails();
        if (addressTag != null)
        {
            address.processXml(addressTag);
        }

        birthDate = xml.getDateTimeOrDefault("birthDate", null);
        gender = xml.getAttributeOrEmpty("Gender");
        customGender = xml.getAttributeOrEmpty("CustomGender");
        nationalId = xml.getAttributeOrEmpty("NhsNumber");
        passportNumber = xml.getAttributeOrEmpty("PassportNumber");
        hospitalNumber = xml.getAttributeOrEmpty("HospitalNumber");
        hospitalNumberType = xml.getShortOrDefault("HospitalNumberType", (short) -1);
        email = xml.getAttributeOrEmpty("Email");
        emailVerified = xml.getBooleanOr("EmailVerified", true);
        mobile = xml.getAttributeOrEmpty("Mobile");
        telephone = xml.getAttributeOrEmpty("Telephone");
        pharmCode = xml.getAttributeOrEmpty("PharmCode");
    }

    private static void readPairs(SmartList<XmlTag> tags, HashMap<String, String> into)
    {
        for (int i = 0; i < tags.size(); i++)
        {
            XmlTag tag = tags.get(i);
            into.put(tag.getAttributeOrEmpty("Key"), tag.getAttributeOrEmpty("Text"));
        }
    }

    /** An Event and, under it, the entries recorded in it. */
    private void readEvent(XmlTag eventTag)
    {
        Event event = new Event((Patient) this, true);
        event.processXml(eventTag);
        addEntry(event);

        SmartList<XmlTag> children = eventTag.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            XmlTag child = children.get(i);
            if (getRecordTypes().containsKey(child.getName()))
            {
                readEntry(child, event);
            }
        }
    }

    private void readEntry(XmlTag tag, Event event)
    {
        ClinicalEntity entity = createEntity(tag.getName());
        if (entity instanceof AbstractEventLink)
        {
            AbstractEventLink link = (AbstractEventLink) entity;
            link.setEvent(event);
            // A note under an event is a note on it, and finds it through the patient
            // (ConsultationNote.getEvent), as the notes nested in an entry do.
            if (link instanceof ConsultationNote)
            {
                ((ConsultationNote) link).setTargetEntity(event);
                ((ConsultationNote) link).setPatient((Patient) this);
            }
            // Reads the entry, its notes and its problem items (which go on the zones list).
            link.loadFromElement(tag, (Patient) this);
        }
        else
        {
            entity.processXml(tag);
        }
        addEntry(entity);
    }

    private static ClinicalEntity createEntity(String tag)
    {
        ClinicalEntity prototype = getRecordTypes().get(tag);
        return prototype.newEmptyInstance();
    }

    /** Attaches each event to its care episode and each episode to its organisation. */
    private void linkEpisodes()
    {
        SmartList<CareEpisode> episodes = getCareEpisodes();
        for (int i = 0; i < episodes.size(); i++)
        {
            CareEpisode episode = episodes.get(i);
            Organisation organisation = findOrganisationByUid(episode.getOrganisationId());
            episode.setOrganisation(organisation);
            episode.setOwningOrganisation(organisation);
        }

        SmartList<Event> events = getEventsList();
        for (int i = 0; i < events.size(); i++)
        {
            Event event = events.get(i);
            CareEpisode episode = ClinicalEntity.findByUniqueId(event.getCarEpId(), episodes);
            event.setCareEpisode(episode != null ? episode : getCareEpisode());
        }
    }

    /**
     * Read the demographic fields of a reply (sign-up, amended details) into this patient. The
     * record's entries are left as they are.
     */
    public void parseDemographics(XmlTag xml)
    {
        readDemographics(xml);
        if (xml.hasAttribute("NhsNumber"))
        {
            nhsNumber = xml.getAttributeOrEmpty("NhsNumber");
        }
    }

    /**
     * Read one event sent back by the server, with its entries, and add it to the record. Entries
     * already in the record are replaced; entitiesByKey receives every entry read, by unique id.
     */
    public void parseEvent(XmlTag eventTag, MultiValueMap<String, ClinicalEntity> entitiesByKey)
    {
        if (eventTag == null)
        {
            return;
        }

        Set<ClinicalEntity> before = Collections.newSetFromMap(new IdentityHashMap<ClinicalEntity, Boolean>());
        SmartList<ClinicalEntity> existing = getEntities();
        for (int i = 0; i < existing.size(); i++)
        {
            before.add(existing.get(i));
        }
        readEvent(eventTag);
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            ClinicalEntity entity = all.get(i);
            if (entitiesByKey != null && !before.contains(entity))
            {
                entitiesByKey.put(entity.getUniqueId(), entity);
            }
        }
        linkEpisodes();
    }

    /*************************************************/
    /** Writing                                     **/
    /*************************************************/

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.addChildTag(name.toRecord(forSave));
        xml.addChildTag(address.toRecord(forSave));
        xml.setDateTimeIfNotNull("birthDate", birthDate);
        xml.setStringIfNotEmpty("Gender", gender);
        xml.setStringIfNotEmpty("CustomGender", customGender);
        xml.setStringIfNotEmpty("NhsNumber", nhsNumber);
        xml.setStringIfNotEmpty("NhsNumber", nationalId);
        xml.setStringIfNotEmpty("PassportNumber", passportNumber);
        xml.setStringIfNotEmpty("HospitalNumber", hospitalNumber);
        xml.setShort("HospitalNumberType", hospitalNumberType);
        xml.setStringIfNotEmpty("Email", email);
        xml.setYesFlag("EmailVerified", emailVerified);
        xml.setStringIfNotEmpty("Mobile", mobile);
        xml.setStringIfNotEmpty("Telephone", telephone);
        xml.setStringIfNotEmpty("PharmCode", pharmCode);
        xml.setStringIfNotEmpty("PatientImageId", imageId);
        xml.setStringIfNotEmpty("Guid", guid);
        xml.setStringIfNotEmpty("AirmidStaffId", airmidStaffId);
        xml.setStringIfNotEmpty("BlobReference", blobReference);
        xml.setInt("GestationWeeks", gestationWeeks);
        xml.setInt("AgreedVersion", agreedVersion);
        xml.setYesFlag("Deceased", deceased);
        xml.setYesFlag("NewRegistration", newRegistration);
        xml.setYesFlag("Deducted", deducted);
        xml.setYesFlag("OnlineAccess", onlineAccessEnabled);
        xml.setYesFlag("PfsEnabled", pfsEnabled);
        xml.setYesFlag("SharingEnabled", sharingEnabled);
        xml.setYesFlag("LinkedOrgsEnabled", linkedOrgsEnabled);

        // The remaining fields describe the local copy and are not sent in a save.
        if (!forSave)
        {
            xml.setYesFlag("MarkedForDeletion", markedForDeletion);
            xml.setYesFlag("ReadOnly", readOnly);
            xml.setYesFlag("PendingSave", pendingSave);
            xml.setDateTimeIfNotNull("DtCached", super.getDtCached());
            xml.setDateTimeIfNotNull("DtLastActivity", getDtLastActivity());
            xml.setDateTimeIfNotNull("CareEndDate", careEndDate);
            xml.setDateTimeIfNotNull("PendingCareEndDate", pendingCareEndDate);
            xml.setStringIfNotEmpty("LockWarning", lockWarning);
            xml.addChildValues("Report", accessibleReports);
            writePairs(xml, "Lookup", lookups);
            writePairs(xml, "CodeText", codeTexts);
        }
        for (int i = 0; i < devices.size(); i++)
        {
            xml.addChildTag(devices.get(i).toPayload());
        }

        // Entities that belong to an event are written under it; the rest under the patient. An
        // event is written as an entry, with the notes recorded against it (AddNoteScreen).
        HashMap<Event, SmartList<AbstractEventLink>> byEvent = getChildEventMap();
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            ClinicalEntity entity = all.get(i);
            if (entity instanceof Event)
            {
                Event event = (Event) entity;
                XmlTag eventTag = toEntryElement(event, forSave);
                SmartList<AbstractEventLink> children = byEvent.get(event);
                for (int k = 0; children != null && k < children.size(); k++)
                {
                    eventTag.addChildTag(toEntryElement(children.get(k), forSave));
                }
                xml.addChildTag(eventTag);
            }
            else if (!(entity instanceof AbstractEventLink) || ((AbstractEventLink) entity).getEvent() == null)
            {
                xml.addChildTag(entity instanceof AbstractEventLink
                        ? toEntryElement((AbstractEventLink) entity, forSave)
                        : entity.toRecord(forSave));
            }
        }
    }

    /**
     * An entry with its notes and problem items. The stored form keeps the dirty flag and the
     * update event, so a record read back can still be saved.
     */
    private static XmlTag toEntryElement(AbstractEventLink entry, boolean forSave)
    {
        if (forSave)
        {
            return entry.toElementWithNotes(false);
        }
        XmlTag tag = entry.toElementWithNotes(true);
        tag.setStringIfNotEmpty("UpdateEventUniqueId", entry.getUpdateEventUniqueId());
        return tag;
    }

    private static void writePairs(XmlTag xml, String tagName, HashMap<String, String> pairs)
    {
        SmartList<String> keys = SmartList.keysOf(pairs);
        for (int i = 0; i < keys.size(); i++)
        {
            XmlTag tag = xml.addEmptyChild(tagName);
            tag.setAttribute("Key", keys.get(i));
            tag.setAttribute("Text", pairs.get(keys.get(i)));
        }
    }

    /** The whole record as a &lt;Patient&gt; element, in the form it is stored and read back. */
    public XmlTag toXmlElement()
    {
        return toRecord(false);
    }

    /*************************************************/
    /** Storage                                     **/
    /*************************************************/

    @Override
    public String getTagName()
    {
        return "Patient";
    }

    @Override
    public int getRevision()
    {
        return 0;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new Patient();
    }

    @Override
    public SmartList<String> getSearchFields()
    {
        SmartList<String> fields = new SmartList<String>();
        fields.addNonBlank(name.getFirstName());
        fields.addNonBlank(name.getSurname());
        fields.addNonBlank(nhsNumber);
        fields.addNonBlank(hospitalNumber);
        return fields;
    }

    /** The search fields joined with ';', as held in the search index. */
    public String getSearchString()
    {
        return SmartList.join(getSearchFields(), ";");
    }

    @Override
    public void applyData(XmlTag data)
    {
        processXml(data);
    }

    @Override
    public XmlTag getData()
    {
        return toRecord(false);
    }

    /** The message that sends the record's changes to the server. */
    @Override
    public CachedDataSummary getQuery()
    {
        return new SavePatientRequest((Patient) this);
    }

    public static <T extends ClinicalNode> SmartList<T> loadAll()
    {
        return DatabaseService.getInstance().loadAllEntities(0);
    }

    /** The stored patient, or the one already open in the session. */
    public static <T extends ClinicalNode> T loadByUid(String uniqueId)
    {
        return (T) Session.getPatientById(uniqueId);
    }

    /** The stored patient as it is in the database, even if the session has it open. */
    public static Patient loadByUidNoCache(String uniqueId)
    {
        return (Patient) DatabaseService.getInstance().findEntity(0, uniqueId);
    }

    public static final Comparator<Patient> nameKeyProvider = new Comparator<Patient>()
    {
        @Override
        public int compare(Patient first, Patient second)
        {
            return first.getPoObject().getSortName().compareToIgnoreCase(second.getPoObject().getSortName());
        }
    };

    /** Gender codes and their display texts, for a picker. */
    public static SmartList<KeyValueItem<String, String>> genderOptions()
    {
        SmartList<KeyValueItem<String, String>> options = new SmartList<KeyValueItem<String, String>>();
        options.add(new KeyValueItem<String, String>("M", Localizer.translateSimple("Male")));
        options.add(new KeyValueItem<String, String>("F", Localizer.translateSimple("Female")));
        options.add(new KeyValueItem<String, String>("I", Localizer.translateSimple("Indeterminate")));
        options.add(new KeyValueItem<String, String>("O", Localizer.translateSimple("Other")));
        return options;
    }

    /** Saves the record if it changed, then deletes it from the device and runs onDeleted. */
    public void deleteAndRun(Runnable onDeleted)
    {
        markedForDeletion = false;
        deletePatient();
        if (onDeleted != null)
        {
            onDeleted.run();
        }
    }

    /** Deletes the stored record and its cached details from the device. */
    public void deletePatient()
    {
        DatabaseService.getInstance().deleteStorable(this);
        DatabaseService.getInstance().deleteInBatches(SmartList.singleton(getUniqueId()), 74);
        doUnlink();
    }

    /** Asks the user before deleting the record; onDeleted runs once it is gone. */
    public void confirmDelete(final Runnable onDeleted)
    {
        if (getDirty())
        {
            Dialogs.showConfirmMessage(Localizer.translateSimple("This record has changes which have not been sent. Delete it anyway?"),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deleteAndRun(onDeleted);
                        }
                    });
        }
        else
        {
            deleteAndRun(onDeleted);
        }
    }

    /*************************************************/
    /** Entries                                     **/
    /*************************************************/

    /** The list this record keeps for the given entity class, created empty when first asked for. */
    public <T> SmartList<T> getEntitiesOfType(Class<T> type)
    {
        SmartList<T> list = (SmartList<T>) entries.get(type);
        if (list == null)
        {
            list = new SmartList<T>();
            entries.put(type, list);
        }
        return list;
    }

    private void addEntry(ClinicalEntity entity)
    {
        SmartList list = getEntitiesOfType(entity.getClass());
        list.upsert(entity);
    }

    /** Every entity of the record, class by class. */
    public SmartList<ClinicalEntity> getEntities()
    {
        SmartList<ClinicalEntity> all = new SmartList<ClinicalEntity>();
        ArrayList<SmartList<?>> lists = new ArrayList<SmartList<?>>(entries.values());
        for (int i = 0; i < lists.size(); i++)
        {
            all.addAll((SmartList<ClinicalEntity>) lists.get(i));
        }
        return all;
    }

    public SmartList<ClinicalEntity> getEntries()
    {
        return getEntities();
    }

    public <T> SmartList<T> getAllRecords()
    {
        return (SmartList<T>) getEntities();
    }

    public int getItemCount()
    {
        return getEntities().size();
    }

    /** Runs the consumer on each list the record holds. */
    public void forEachEntities(Consumer<SmartList<?>> consumer)
    {
        ArrayList<SmartList<?>> lists = new ArrayList<SmartList<?>>(entries.values());
        for (int i = 0; i < lists.size(); i++)
        {
            consumer.accept(lists.get(i));
        }
    }

    /** The event-linked entries grouped by the event they were recorded in. */
    public HashMap<Event, SmartList<AbstractEventLink>> getChildEventMap()
    {
        HashMap<Event, SmartList<AbstractEventLink>> map = new HashMap<Event, SmartList<AbstractEventLink>>();
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            ClinicalEntity entity = all.get(i);
            if (entity instanceof AbstractEventLink && !(entity instanceof Event))
            {
                AbstractEventLink link = (AbstractEventLink) entity;
                if (link.getEvent() != null)
                {
                    MultiValueMap.addToList(map, link.getEvent(), link);
                }
            }
        }
        return map;
    }

    public SmartList<AbstractEventLink> getDirtyEntities()
    {
        SmartList<AbstractEventLink> dirty = new SmartList<AbstractEventLink>();
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            ClinicalEntity entity = all.get(i);
            if (entity instanceof AbstractEventLink && entity.needsSendingToServer())
            {
                dirty.add((AbstractEventLink) entity);
            }
        }
        return dirty;
    }

    public SmartList<Event> getDirtyEvents()
    {
        SmartList<Event> dirty = new SmartList<Event>();
        SmartList<Event> events = getEventsList();
        for (int i = 0; i < events.size(); i++)
        {
            if (events.get(i).needsSendingToServer())
            {
                dirty.add(events.get(i));
            }
        }
        return dirty;
    }

    /**
     * Puts the ids the server assigned in a save in place of the temporary ones, and marks every
     * entity as saved. Keys are "Tag~tempId".
     */
    public void applyValues(MultiValueMap<String, String> assignedIds)
    {
        HashMap<String, String> changedIds = new HashMap<String, String>(assignedIds);
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            ClinicalEntity entity = all.get(i);
            entity.substituteIds(changedIds);
            entity.setDirty(false);
        }
    }

    /** Drops the events marked in error that no entry refers to any more. */
    public void removeDeadEvents()
    {
        HashMap<Event, SmartList<AbstractEventLink>> byEvent = getChildEventMap();
        SmartList<Event> events = getEventsList();
        for (int i = events.size() - 1; i >= 0; i--)
        {
            Event event = events.get(i);
            if (event.isMarkInError() && !event.getDirty() && byEvent.get(event) == null)
            {
                events.remove(i);
            }
        }
    }

    /**
     * Items the action of the given kind lists: everything, conditions, allergies (drug
     * sensitivities and the entries coded as allergies, which Add Allergy saves), medication or
     * vaccinations (the Vaccinations tab).
     */
    public <T> SmartList<T> getItemsForAction(short kind)
    {
        SmartList items = new SmartList();
        if (kind == ITEMS_CONDITIONS)
        {
            items.addAll(getProblems());
        }
        else if (kind == ITEMS_ALLERGIES)
        {
            items.addAll(getEntitiesOfType(DrugSensitivity.class));
            SmartList<Diagnosis> diagnoses = getDiagnoses();
            for (int i = 0; i < diagnoses.size(); i++)
            {
                if (diagnoses.get(i).isAllergy())
                {
                    items.add(diagnoses.get(i));
                }
            }
        }
        else if (kind == ITEMS_MEDICATION)
        {
            items.addAll(getDrugsList());
        }
        else if (kind == ITEMS_VACCINATIONS)
        {
            items.addAll(getVaccinations());
        }
        else if (kind == ITEMS_ALL)
        {
            SmartList<ClinicalEntity> all = getEntities();
            for (int i = 0; i < all.size(); i++)
            {
                if (all.get(i) instanceof ItemDetail)
                {
                    items.add(all.get(i));
                }
            }
        }
        return items;
    }

    /** getItemsForAction grouped by event. */
    public SmartList<EventGroup> getItemsForActionSingle(short kind)
    {
        return EventGroup.groupByEvent(this.<ItemDetail>getItemsForAction(kind));
    }

    /** The current medication (the Medication tab's Current: locked), for the summary page. */
    public SmartList<Drug> getPriorityItems()
    {
        SmartList<Drug> drugs = getDrugsList();
        SmartList<Drug> current = new SmartList<Drug>();
        for (int i = 0; i < drugs.size(); i++)
        {
            if (drugs.get(i).isLocked())
            {
                current.add(drugs.get(i));
            }
        }
        return current;
    }

    /** The conditions, for the summary page. */
    public SmartList<Diagnosis> getPriorityItemsList()
    {
        return getProblems();
    }

    /** The latest numeric readings, newest first, at most count of them. */
    public SmartList<Diagnosis> getTopEntries(int count)
    {
        SmartList<Diagnosis> readings = new SmartList<Diagnosis>();
        SmartList<Diagnosis> diagnoses = getDiagnoses();
        for (int i = 0; i < diagnoses.size(); i++)
        {
            Diagnosis diagnosis = diagnoses.get(i);
            if (diagnosis.getNumberValidator() != null)
            {
                readings.add(diagnosis);
            }
        }
        readings.sortBy(Collections.reverseOrder(AbstractEventLink.DT_EVENT_SORT_KEY));
        return readings.head(count);
    }

    /** The readings recorded through templates, indexed per template, to show beside the record's events. */
    public SmartList<EventIndex> getSummaryValues()
    {
        LinkedHashMap<String, EventIndex> byTemplate = new LinkedHashMap<String, EventIndex>();
        SmartList<Diagnosis> diagnoses = getDiagnoses();
        for (int i = 0; i < diagnoses.size(); i++)
        {
            Diagnosis reading = diagnoses.get(i);
            Template template = StringUtils.isNullOrEmpty(reading.getTemplateVersionId()) ? null
                    : Template.findByUniqueId(reading.getTemplateVersionId());
            if (template != null)
            {
                EventIndex index = byTemplate.get(template.getUniqueId());
                if (index == null)
                {
                    index = new EventIndex(template.getUniqueId());
                    byTemplate.put(template.getUniqueId(), index);
                }
                index.addReading(reading, template);
            }
        }
        return new SmartList<EventIndex>(byTemplate.values());
    }

    /** The summary notes entry: the questionnaire recorded from the summary template, if there is one. */
    public AbstractEventLink getPatientRecordSummary()
    {
        Template summary = Template.getSummaryTemplate();
        SmartList<Questionnaire2> questionnaires = getQuestionnaires();
        for (int i = questionnaires.size() - 1; summary != null && i >= 0; i--)
        {
            if (StringUtils.areEqual(questionnaires.get(i).getTemplateId(), summary.getUniqueId()))
            {
                return questionnaires.get(i);
            }
        }
        return null;
    }

    /*************************************************/
    /** Events and episodes                         **/
    /*************************************************/

    public SmartList<Event> getEventsList()
    {
        return getEntitiesOfType(Event.class);
    }

    public SmartList<Event> getEvents()
    {
        return getEventsList();
    }

    public Event findEvent(String uniqueId)
    {
        if (StringUtils.isNullOrEmpty(uniqueId))
        {
            return null;
        }
        return ClinicalEntity.findByUniqueId(uniqueId, getEventsList());
    }

    /** The event this session records into, or null if nothing has been recorded yet. */
    public Event getCurrentEvent()
    {
        return currentEvent;
    }

    public Event getEvent()
    {
        return getCurrentEventOrCreate();
    }

    /** The event this session records into, created on the current care episode when first needed. */
    public Event getCurrentEventOrCreate()
    {
        if (currentEvent == null)
        {
            currentEvent = Event.createForEpisode((Patient) this, null);
            addEntry(currentEvent);
        }
        return currentEvent;
    }

    /** The current event; when create is false and there is none, null. */
    public Event getOrCreateEvent(boolean create)
    {
        return create ? getCurrentEventOrCreate() : currentEvent;
    }

    /** The notes recorded in the event, one per line. */
    public String getEventNotes(Event event)
    {
        SmartList<String> texts = new SmartList<String>();
        SmartList<ConsultationNote> notes = getEntitiesOfType(ConsultationNote.class);
        for (int i = 0; i < notes.size(); i++)
        {
            ConsultationNote note = notes.get(i);
            if (note.getEvent() == event)
            {
                texts.add(note.getFormattedText());
            }
        }
        return SmartList.join(texts, "\r\n");
    }

    /** Entries removed from their lists by marking their event in error, until the next save. */
    public SmartList<AbstractEventLink> getConfirmedAppointments()
    {
        return confirmedAppointments;
    }

    public SmartList<CareEpisode> getCareEpisodes()
    {
        return getEntitiesOfType(CareEpisode.class);
    }

    public SmartList<CareEpisode> getEpisodes()
    {
        return getCareEpisodes();
    }

    public SmartList<CareEpisode> getConsentsList()
    {
        return getCareEpisodes();
    }

    public void addCareEpisode(CareEpisode episode)
    {
        addEntry(episode);
    }

    /** The current care episode, or the latest one if none is marked current. */
    public CareEpisode getCareEpisode()
    {
        SmartList<CareEpisode> episodes = getCareEpisodes();
        for (int i = 0; i < episodes.size(); i++)
        {
            if (episodes.get(i).isCurrent())
            {
                return episodes.get(i);
            }
        }
        return episodes.isEmpty() ? null : episodes.get(episodes.size() - 1);
    }

    /** The episodes still open. Those of patient-app organisations are left out unless includeApp is set. */
    public SmartList<CareEpisode> getActiveCareEpisodesFiltered(boolean includeApp)
    {
        SmartList<CareEpisode> result = new SmartList<CareEpisode>();
        SmartList<CareEpisode> episodes = getCareEpisodes();
        for (int i = 0; i < episodes.size(); i++)
        {
            CareEpisode episode = episodes.get(i);
            Organisation organisation = episode.getOrganisation();
            boolean isApp = organisation != null && organisation.isPatientApp();
            if (episode.isOpenEnded() && (includeApp || !isApp))
            {
                result.add(episode);
            }
        }
        return result;
    }

    /** The organisations of the open episodes, as picked by getActiveCareEpisodesFiltered. */
    public SmartList<Organisation> getOrganisationsByStatus(boolean includeApp)
    {
        SmartList<Organisation> result = new SmartList<Organisation>();
        SmartList<CareEpisode> episodes = getActiveCareEpisodesFiltered(includeApp);
        for (int i = 0; i < episodes.size(); i++)
        {
            Organisation organisation = episodes.get(i).getOrganisation();
            if (organisation != null)
            {
                result.add(organisation);
            }
        }
        return result;
    }

    public CareEpisode findCareEpisodeFor(Organisation organisation)
    {
        SmartList<CareEpisode> episodes = getCareEpisodes();
        for (int i = 0; i < episodes.size(); i++)
        {
            if (StringUtils.areEqual(episodes.get(i).getOrganisationId(), organisation.getUniqueId()))
            {
                return episodes.get(i);
            }
        }
        return null;
    }

    /** True if the patient has an open care episode at the organisation. */
    public boolean isRegisteredAt(Organisation organisation)
    {
        CareEpisode episode = findCareEpisodeFor(organisation);
        return episode != null && episode.isOpenEnded();
    }

    /**
     * True once the patient's identity is verified: the record is not one the patient registered
     * themselves (a new registration). Its callers let only a verified patient message and request
     * medication, and let an unverified one change the identity numbers given at sign-up.
     */
    public boolean isMultiUnitPatient()
    {
        return !newRegistration;
    }

    public DateTime getCareEndDate()
    {
        return careEndDate != null ? careEndDate : DateTime.getEmptyDate();
    }

    public DateTime getPendingCareEndDate()
    {
        return pendingCareEndDate != null ? pendingCareEndDate : DateTime.nullDate();
    }

    /*************************************************/
    /** Clinical entries                            **/
    /*************************************************/

    public SmartList<Diagnosis> getDiagnoses()
    {
        return getEntitiesOfType(Diagnosis.class);
    }

    public SmartList<Diagnosis> getRelevantEntries()
    {
        return getDiagnoses();
    }

    public SmartList<Diagnosis> getReports()
    {
        return getDiagnoses();
    }

    public SmartList<Diagnosis> getSections()
    {
        return getDiagnoses();
    }

    public SmartList<Vaccination> getTasks()
    {
        return getVaccinations();
    }

    public SmartList<Drug> getProcedures()
    {
        return getDrugsList();
    }

    public SmartList<DrugSensitivity> getAlerts()
    {
        return getEntitiesOfType(DrugSensitivity.class);
    }

    public SmartList<BloodPressureReading> getMedications()
    {
        return getBloodPressureReadings();
    }

    public SmartList<HospitalAdmission> getLinkedRecords()
    {
        return getHospitalAdmissions();
    }

    /** The labour outcomes (the only orders a record holds; the flag picks nothing else). */
    public SmartList<LabourOutcome> getOrders(boolean referrals)
    {
        return getEntitiesOfType(LabourOutcome.class);
    }

    public SmartList<EthnicityItem> getEthnicityItems()
    {
        return getEntitiesOfType(EthnicityItem.class);
    }

    public ResultContext findEntry(ItemKey entryId)
    {
        return resultCache.get(entryId);
    }

    public void putEntry(ItemKey entryId, ResultContext item)
    {
        resultCache.put(entryId, item);
    }

    /** The diagnoses that are disorders or symptoms (the conditions), in record order. */
    public SmartList<Diagnosis> getProblems()
    {
        SmartList<Diagnosis> problems = new SmartList<Diagnosis>();
        SmartList<Diagnosis> diagnoses = getDiagnoses();
        for (int i = 0; i < diagnoses.size(); i++)
        {
            if (diagnoses.get(i).isDisorderSymptom())
            {
                problems.add(diagnoses.get(i));
            }
        }
        return problems;
    }

    /** The diagnoses recorded with the code, or with any code mapped under that mapping id. */
    public SmartList<Diagnosis> getReadCodeEvents(String codeOrMapping)
    {
        HashSet<String> codes = CodeMapping.getCodeStrings(codeOrMapping);
        codes.add(codeOrMapping);
        SmartList<Diagnosis> result = new SmartList<Diagnosis>();
        SmartList<Diagnosis> diagnoses = getDiagnoses();
        for (int i = 0; i < diagnoses.size(); i++)
        {
            if (codes.contains(diagnoses.get(i).getReadCode()))
            {
                result.add(diagnoses.get(i));
            }
        }
        return result;
    }

    /**
     * The diagnoses recorded under any of the code mappings (or codes) given, as getReadCodeEvents
     * finds them for one, earliest first.
     */
    public SmartList<Diagnosis> getReadCodeEventsAll(SmartList<String> codesOrMappings)
    {
        SmartList<Diagnosis> result = new SmartList<Diagnosis>();
        for (int k = 0; k < codesOrMappings.size(); k++)
        {
            result.addAll(getReadCodeEvents(codesOrMappings.get(k)));
        }
        result.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);
        return result;
    }

    /** The text recorded against a read code that allows free text, or null. */
    public String getCodeText(String readCode)
    {
        return codeTexts.get(readCode);
    }

    public SmartList<QualifiedDiagnosis> getQualifiedDiagnoses()
    {
        return getEntitiesOfType(QualifiedDiagnosis.class);
    }

    public SmartList<QualifiedDiagnosis> getAllergyCodes()
    {
        return getQualifiedDiagnoses();
    }

    public SmartList<CTV3ScoredAssessmentLink> getScoredAssessmentLinks(String diagnosisId)
    {
        return SmartList.filterEquals(getEntitiesOfType(CTV3ScoredAssessmentLink.class), diagnosisId,
                new KeyExtractor<String, CTV3ScoredAssessmentLink>()
                {
                    @Override
                    public String keyOf(CTV3ScoredAssessmentLink link)
                    {
                        return link.getDiagId();
                    }
                });
    }

    public void addTeam(CTV3ScoredAssessmentLink link)
    {
        addEntry(link);
    }

    public PatientNumericBounds findNumericBound(String readCode)
    {
        SmartList<PatientNumericBounds> bounds = getEntitiesOfType(PatientNumericBounds.class);
        for (int i = 0; i < bounds.size(); i++)
        {
            if (StringUtils.areEqual(bounds.get(i).getCode(), readCode))
            {
                return bounds.get(i);
            }
        }
        return null;
    }

    public SmartList<BloodPressureReading> getBloodPressureReadings()
    {
        return getEntitiesOfType(BloodPressureReading.class);
    }

    public SmartList<Drug> getDrugsList()
    {
        return getEntitiesOfType(Drug.class);
    }

    public Drug findDrug(String uniqueId)
    {
        return ClinicalEntity.findByUniqueId(uniqueId, getDrugsList());
    }

    public SmartList<DrugTemplate> getDrugTemplates()
    {
        return getEntitiesOfType(DrugTemplate.class);
    }

    public DrugTemplate findDrugTemplate(String uniqueId)
    {
        return ClinicalEntity.findByUniqueId(uniqueId, getDrugTemplates());
    }

    public SmartList<DrugEndReason> getDrugEndReasons()
    {
        return getEntitiesOfType(DrugEndReason.class);
    }

    public SmartList<MedicationChangeRequest> getCarePlanAgreementsPrimary()
    {
        return getEntitiesOfType(MedicationChangeRequest.class);
    }

    public SmartList<Vaccination> getVaccinations()
    {
        return getEntitiesOfType(Vaccination.class);
    }

    public SmartList<Referral> getReferrals()
    {
        return getEntitiesOfType(Referral.class);
    }

    public SmartList<ReferOut> getReferOuts()
    {
        return getEntitiesOfType(ReferOut.class);
    }

    public SmartList<ReferralAllocationStaff> getAppointments()
    {
        return getEntitiesOfType(ReferralAllocationStaff.class);
    }

    public SmartList<Communication> getCommunications()
    {
        return getEntitiesOfType(Communication.class);
    }

    public SmartList<Attachment> getGoalsFromCare()
    {
        return getEntitiesOfType(Attachment.class);
    }

    public SmartList<Questionnaire2> getQuestionnaires()
    {
        return getEntitiesOfType(Questionnaire2.class);
    }

    public SmartList<Goal> getGoals()
    {
        return getEntitiesOfType(Goal.class);
    }

    public SmartList<GoalMethod> getGoalMethods()
    {
        return getEntitiesOfType(GoalMethod.class);
    }

    public SmartList<GoalMethodPerform> getGoalMethodPerforms()
    {
        return getEntitiesOfType(GoalMethodPerform.class);
    }

    public SmartList<CarePlan> getCarePlans()
    {
        return getEntitiesOfType(CarePlan.class);
    }

    public SmartList<CarePlanInstruction> getCarePlanInstructions()
    {
        return getEntitiesOfType(CarePlanInstruction.class);
    }

    public SmartList<CarePlanSchedule> getCarePlanSchedules()
    {
        return getEntitiesOfType(CarePlanSchedule.class);
    }

    public SmartList<CarePlanNote> getCarePlanItems()
    {
        return getEntitiesOfType(CarePlanNote.class);
    }

    public SmartList<ChildDevelopmentalFirst> getChildDevelopmentalFirst()
    {
        return getEntitiesOfType(ChildDevelopmentalFirst.class);
    }

    public SmartList<CallRecall> getCallRecalls()
    {
        return getEntitiesOfType(CallRecall.class);
    }

    public SmartList<MedicalDrawing> getMedicalDrawings()
    {
        return getEntitiesOfType(MedicalDrawing.class);
    }

    public SmartList<TemplateLink> getTemplateLinks()
    {
        return getEntitiesOfType(TemplateLink.class);
    }

    public SmartList<ProblemItem> getZones()
    {
        return zones;
    }

    public SmartList<IncorrectDataFlag> getOnlineEntries()
    {
        return getEntitiesOfType(IncorrectDataFlag.class);
    }

    public SmartList<FluidBalanceEntry> getFluidBalanceEntries()
    {
        return getEntitiesOfType(FluidBalanceEntry.class);
    }

    public SmartList<FluidBalanceEntry> getFluidEntries()
    {
        return getFluidBalanceEntries();
    }

    public SmartList<FluidBalanceTarget> getFluidTargets()
    {
        return getEntitiesOfType(FluidBalanceTarget.class);
    }

    public SmartList<HospitalAdmission> getHospitalAdmissions()
    {
        return getEntitiesOfType(HospitalAdmission.class);
    }

    public SmartList<HospitalAdmission2> getUnlinkedValues()
    {
        return getEntitiesOfType(HospitalAdmission2.class);
    }

    /** The patient's devices, as sent with the record. */
    public SmartList<DeviceContext> getCarePlanAgreements()
    {
        return devices;
    }

    /** The devices that can receive notifications for this patient. */
    public SmartList<DeviceContext> getFilteredCarePlanAgreements()
    {
        SmartList<DeviceContext> result = new SmartList<DeviceContext>();
        SmartList<DeviceContext> devices = getCarePlanAgreements();
        for (int i = 0; i < devices.size(); i++)
        {
            if (devices.get(i).isPushNotificationEnabled())
            {
                result.add(devices.get(i));
            }
        }
        return result;
    }

    public SmartList<HospitalNumber> getCustomItems()
    {
        return getEntitiesOfType(HospitalNumber.class);
    }

    public SmartList<Message> getMessagesOfType(int type)
    {
        SmartList<Message> result = new SmartList<Message>();
        SmartList<Message> messages = getEntitiesOfType(Message.class);
        for (int i = 0; i < messages.size(); i++)
        {
            if (messages.get(i).getType() == type)
            {
                result.add(messages.get(i));
            }
        }
        return result;
    }

    /** The sharing consent of the given type, or null if none was recorded. */
    public SharingConsent getEntryByType(long type)
    {
        SmartList<SharingConsent> consents = getEntitiesOfType(SharingConsent.class);
        for (int i = 0; i < consents.size(); i++)
        {
            if (consents.get(i).getType() == type)
            {
                return consents.get(i);
            }
        }
        return null;
    }

    public OohCase getPatientSession()
    {
        return getEntitiesOfType(OohCase.class).first();
    }

    public SmartList<AppointmentEvent> getMobileTasks()
    {
        return getEntitiesOfType(AppointmentEvent.class);
    }

    public SmartList<AppointmentEvent> getDrugList()
    {
        return getMobileTasks();
    }

    public AppointmentEvent findMedicalDrawing(String uniqueId)
    {
        return ClinicalEntity.findByUniqueId(uniqueId, getMobileTasks());
    }

    /*************************************************/
    /** Observations and scoring                    **/
    /*************************************************/

    public SmartList<ScoringGroupPerform> getScoringGroupPerforms()
    {
        return getEntitiesOfType(ScoringGroupPerform.class);
    }

    public SmartList<ScoringGroupPerform> nameKeyProvider()
    {
        return getScoringGroupPerforms();
    }

    public SmartList<ScoringGroupPerform> getKqs()
    {
        return getScoringGroupPerforms();
    }

    public SmartList<ScoringGroupPerform> getPerforms()
    {
        return getScoringGroupPerforms();
    }

    public SmartList<ScoringGroupPerform> getScoringGroupPerformsFor(String scoringGroupUid)
    {
        return SmartList.filterEquals(getScoringGroupPerforms(), scoringGroupUid, new KeyExtractor<String, ScoringGroupPerform>()
        {
            @Override
            public String keyOf(ScoringGroupPerform perform)
            {
                return perform.getScoringGroupUniqueId();
            }
        });
    }

    public SmartList<ScoringGroupPerformItem> getScoringGroupItems()
    {
        return getEntitiesOfType(ScoringGroupPerformItem.class);
    }

    public SmartList<ScoringGroupPerformItem> getPerformItems()
    {
        return getScoringGroupItems();
    }

    public SmartList<ScoringGroupPerformItem> getScoringPerformItems()
    {
        return getScoringGroupItems();
    }

    public SmartList<ScoringGroupPerformItem> getScoringGroupPerformItems()
    {
        return getScoringGroupItems();
    }

    public SmartList<DiagnosisScore> getRiskItems()
    {
        return getEntitiesOfType(DiagnosisScore.class);
    }

    /** The scores of the items of the given performs whose event falls between start and end. */
    public SmartList<DiagnosisScore> findCyclesBetween(DateTime start, DateTime end, SmartList<ScoringGroupPerform> performs)
    {
        HashSet<String> performIds = new HashSet<String>(ClinicalEntity.uniqueIdsOf(performs));
        HashSet<String> itemIds = new HashSet<String>();
        SmartList<ScoringGroupPerformItem> items = getScoringGroupItems();
        for (int i = 0; i < items.size(); i++)
        {
            if (performIds.contains(items.get(i).getScoringGroupPerformId()))
            {
                itemIds.add(items.get(i).getUniqueId());
            }
        }
        SmartList<DiagnosisScore> result = new SmartList<DiagnosisScore>();
        SmartList<DiagnosisScore> scores = getRiskItems();
        for (int i = 0; i < scores.size(); i++)
        {
            DiagnosisScore score = scores.get(i);
            if (itemIds.contains(score.getScoringPerformItemId()) && score.getDtEvent().isBetween(start, end))
            {
                result.add(score);
            }
        }
        return result;
    }

    public SmartList<PatientScoringGroupItem> getScoringItems()
    {
        return getEntitiesOfType(PatientScoringGroupItem.class);
    }

    public SmartList<PatientScoringGroupItem> getPatientScoringItems()
    {
        return getScoringItems();
    }

    /** The patient's items of the scoring group; deleted ones only when includeDeleted is set. */
    public SmartList<PatientScoringGroupItem> getScoringItemsByName(String scoringGroupId, boolean includeDeleted)
    {
        SmartList<PatientScoringGroupItem> result = new SmartList<PatientScoringGroupItem>();
        SmartList<PatientScoringGroupItem> items = getScoringItems();
        for (int i = 0; i < items.size(); i++)
        {
            PatientScoringGroupItem item = items.get(i);
            if (StringUtils.areEqual(item.getScoringGroupId(), scoringGroupId) && (includeDeleted || !item.isDeleted()))
            {
                result.add(item);
            }
        }
        return result;
    }

    public SmartList<PatientScoringGroupItem> queryItems(Reportable group, boolean includeDeleted)
    {
        return getScoringItemsByName(((ScoringGroup) group).getUniqueId(), includeDeleted);
    }

    /** The scores recorded against the item; when requireTimed is set, deleted scores are left out. */
    public SmartList<PatientScoringGroupItemScore> getFilteredItems(RecordItem item, boolean requireTimed)
    {
        SmartList<PatientScoringGroupItemScore> result = new SmartList<PatientScoringGroupItemScore>();
        SmartList<PatientScoringGroupItemScore> scores = getEntitiesOfType(PatientScoringGroupItemScore.class);
        for (int i = 0; i < scores.size(); i++)
        {
            PatientScoringGroupItemScore score = scores.get(i);
            if (StringUtils.areEqual(score.getScoringGroupItemId(), item.getUniqueId()) && !(requireTimed && score.isScoreDeleted()))
            {
                result.add(score);
            }
        }
        return result;
    }

    public SmartList<ScoringGroupPerform> getTimedRecords()
    {
        return getScoringGroupPerforms();
    }

    public SmartList<ScoringGroupPerformItem> getChecks()
    {
        return getScoringGroupPerformItems();
    }

    /** The scores recorded against the given items. */
    public <T> SmartList<T> filterScoringItems(SmartList<PatientScoringGroupItem> items)
    {
        HashSet<String> itemIds = new HashSet<String>(ClinicalEntity.uniqueIdsOf(items));
        SmartList result = new SmartList();
        SmartList<PatientScoringGroupItemScore> scores = getEntitiesOfType(PatientScoringGroupItemScore.class);
        for (int i = 0; i < scores.size(); i++)
        {
            if (itemIds.contains(scores.get(i).getScoringGroupItemId()))
            {
                result.add(scores.get(i));
            }
        }
        return result;
    }

    public SmartList<ScheduledObsAction> getScheduledActions()
    {
        return getEntitiesOfType(ScheduledObsAction.class);
    }

    public SmartList<ScheduledObsAction> getScheduledObsActions()
    {
        return getScheduledActions();
    }

    public SmartList<ScheduledObsAction> getScheduledQueue()
    {
        return getScheduledActions();
    }

    /** The scheduled actions not yet completed or deleted. */
    public SmartList<ScheduledObsAction> getActiveScheduledActions()
    {
        SmartList<ScheduledObsAction> result = new SmartList<ScheduledObsAction>();
        SmartList<ScheduledObsAction> actions = getScheduledActions();
        for (int i = 0; i < actions.size(); i++)
        {
            if (actions.get(i).isOutstanding())
            {
                result.add(actions.get(i));
            }
        }
        return result;
    }

    /** The outstanding scheduled actions that perform the given action. */
    public SmartList<ScheduledObsAction> getScheduledActionsFor(PxIdentifier action)
    {
        SmartList<ScheduledObsAction> result = new SmartList<ScheduledObsAction>();
        SmartList<ScheduledObsAction> actions = getActiveScheduledActions();
        for (int i = 0; i < actions.size(); i++)
        {
            if (action.equals(actions.get(i).getActionToPerform()))
            {
                result.add(actions.get(i));
            }
        }
        return result;
    }

    public void addScheduledAction(ScheduledObsAction action)
    {
        addEntry(action);
    }

    public ScheduledObsAction findScheduledAction(String uniqueId)
    {
        return ClinicalEntity.findByUniqueId(uniqueId, getScheduledActions());
    }

    /** The outstanding scheduled action that performs the entity with this tag and id. */
    public ScheduledObsAction findScheduledAction(String tagName, String uniqueId)
    {
        return getScheduledActionsFor(new PxIdentifier(uniqueId, tagName)).first();
    }

    public SmartList<Object> getActionAmendments()
    {
        return actionAmendments;
    }

    public SmartList<Object> getAmendments()
    {
        return amendments;
    }

    public SmartList<Object> getAmendmentQueue()
    {
        return amendmentQueue;
    }

    public SmartList<Escalation> getEscalations()
    {
        return getEntitiesOfType(Escalation.class);
    }

    /** The escalations recorded in this record, including those not yet saved. */
    public SmartList<Escalation> getEscalationsWithStatus()
    {
        return getEscalations();
    }

    public void addEscalation(Escalation escalation)
    {
        addEntry(escalation);
    }

    public void addEscalationWithTask(Pair<Escalation, ClinicalTask> escalation)
    {
        addEscalation(escalation.getFirst());
        addTask(escalation.getSecond());
    }

    public void addActivity(EscalationStepStatus status)
    {
        addEntry(status);
    }

    /*************************************************/
    /** Tasks                                       **/
    /*************************************************/

    public SmartList<ClinicalTask> getTasks2()
    {
        return getEntitiesOfType(ClinicalTask.class);
    }

    public SmartList<ClinicalTask> getTaskList()
    {
        return getTasks2();
    }

    public void addTask(ClinicalTask task)
    {
        addEntry(task);
    }

    public ClinicalTask findTask(String uniqueId)
    {
        return ClinicalEntity.findByUniqueId(uniqueId, getTasks2());
    }

    /** The open tasks, or when archived is set the completed and deleted ones. */
    public SmartList<ClinicalTask> getActiveTasks(boolean archived)
    {
        SmartList<ClinicalTask> result = new SmartList<ClinicalTask>();
        SmartList<ClinicalTask> tasks = getTasks2();
        for (int i = 0; i < tasks.size(); i++)
        {
            ClinicalTask task = tasks.get(i);
            boolean closed = task.isComplete() || task.isMarkedDeleted();
            if (closed == archived)
            {
                result.add(task);
            }
        }
        return result;
    }

    public void addTaskNotification(TaskNotificationSubscription subscription)
    {
        addEntry(subscription);
    }

    /** Tasks changed in this session that still have to go out with the next save. */
    public HashSet<ClinicalTask> getTaskQueue()
    {
        return taskQueue;
    }

    public void addTaskToQueue(ClinicalTask task)
    {
        taskQueue.add(task);
    }

    /** The roles and teams a task about this patient can be sent to. */
    public SmartList<StaffRole> getTaskRecipients()
    {
        return getEntitiesOfType(StaffRole.class);
    }

    /** The role that owns telephone tasks: the patient's usual GP, else the first role. */
    public StaffRole getTelecomTaskOwner()
    {
        CareEpisode episode = getCareEpisode();
        StaffRole role = episode != null ? findRole(episode.getUsualGpRoleUniqueId()) : null;
        return role != null ? role : getTaskRecipients().first();
    }

    /** Appends "name (role)" of each role a task can be sent to, one per line. */
    public void writeValidTaskRecipients(StringBuilder text)
    {
        SmartList<StaffRole> roles = getTaskRecipients();
        for (int i = 0; i < roles.size(); i++)
        {
            text.append("\n").append(roles.get(i).getNameWithDescription());
        }
    }

    /*************************************************/
    /** Organisations, roles and teams              **/
    /*************************************************/

    public SmartList<Organisation> getOrganisations()
    {
        return getEntitiesOfType(Organisation.class);
    }

    public void addOrganisation(Organisation organisation)
    {
        addEntry(organisation);
    }

    public Organisation findOrganisationByUid(String uniqueId)
    {
        if (StringUtils.isNullOrEmpty(uniqueId))
        {
            return null;
        }
        return ClinicalEntity.findByUniqueId(uniqueId, getOrganisations());
    }

    /** The organisation with this ODS code, or failing that this unique id. */
    public Organisation findOrganisation(String orgId)
    {
        SmartList<Organisation> organisations = getOrganisations();
        for (int i = 0; i < organisations.size(); i++)
        {
            if (StringUtils.areEqual(organisations.get(i).getOdsId(), orgId))
            {
                return organisations.get(i);
            }
        }
        return findOrganisationByUid(orgId);
    }

    /** The organisations named in the list, by ODS code (as the roles name them) or unique id. */
    public SmartList<Organisation> getOrganisationsFor(SmartList<String> orgIds)
    {
        SmartList<Organisation> result = new SmartList<Organisation>();
        SmartList<Organisation> organisations = getOrganisations();
        for (int i = 0; i < organisations.size(); i++)
        {
            Organisation organisation = organisations.get(i);
            if (orgIds.contains(organisation.getOdsId()) || orgIds.contains(organisation.getUniqueId()))
            {
                result.add(organisation);
            }
        }
        return result;
    }

    /** The organisation of the current care episode. */
    public Organisation getPrimaryOrganisation()
    {
        CareEpisode episode = getCareEpisode();
        return episode != null ? findOrganisationByUid(episode.getOrganisationId()) : null;
    }

    /** The roles of the organisation that provide services to this patient. */
    public SmartList<StaffRole> getProvidersFor(Organisation organisation)
    {
        SmartList<StaffRole> result = new SmartList<StaffRole>();
        SmartList<StaffRole> roles = getTaskRecipients();
        for (int i = 0; i < roles.size(); i++)
        {
            if (organisation != null && StringUtils.areEqual(roles.get(i).getOrgId(), organisation.getOdsId()))
            {
                result.add(roles.get(i));
            }
        }
        return result;
    }

    public void addRole(StaffRole role)
    {
        addEntry(role);
    }

    public StaffRole findRole(String uniqueId)
    {
        if (StringUtils.isNullOrEmpty(uniqueId))
        {
            return null;
        }
        return ClinicalEntity.findByUniqueId(uniqueId, getTaskRecipients());
    }

    public SmartList<Team> getTeams()
    {
        return getEntitiesOfType(Team.class);
    }

    public Team findTeam(String uniqueId)
    {
        if (StringUtils.isNullOrEmpty(uniqueId))
        {
            return null;
        }
        return ClinicalEntity.findByUniqueId(uniqueId, getTeams());
    }

    /**
     * The display text for an id the record's entries hold: the text sent with the record, else
     * the name of the organisation, role or team with that id, else null.
     */
    public String getNoteSummary(String key)
    {
        if (StringUtils.isNullOrEmpty(key))
        {
            return null;
        }
        if (lookups.containsKey(key))
        {
            return lookups.get(key);
        }
        Organisation organisation = findOrganisationByUid(key);
        if (organisation != null)
        {
            return organisation.getName();
        }
        StaffRole role = findRole(key);
        if (role != null)
        {
            return role.getSurname();
        }
        Team team = findTeam(key);
        return team != null ? team.getName() : null;
    }

    public SmartList<OnlinePatientAccess> getOnlineAccess()
    {
        return getEntitiesOfType(OnlinePatientAccess.class);
    }

    /** This patient's online access at the organisation. */
    public OnlinePatientAccess findOnlineAccess(Organisation organisation)
    {
        SmartList<OnlinePatientAccess> accesses = getOnlineAccess();
        for (int i = 0; i < accesses.size(); i++)
        {
            OnlinePatientAccess access = accesses.get(i);
            if (organisation != null && StringUtils.areEqual(access.getOrganisationUid(), organisation.getUniqueId()))
            {
                return access;
            }
        }
        return null;
    }

    /** The online access this patient holds to another patient's record. */
    public OnlinePatientAccess getOnlineAccessFor(String patientUniqueId)
    {
        SmartList<OnlinePatientAccess> accesses = getOnlineAccess();
        for (int i = 0; i < accesses.size(); i++)
        {
            if (StringUtils.areEqual(accesses.get(i).getPatientUniqueId(), patientUniqueId))
            {
                return accesses.get(i);
            }
        }
        return null;
    }

    public SmartList<PatientAccount> getAccounts()
    {
        return getEntitiesOfType(PatientAccount.class);
    }

    public SmartList<PatientAccount> getSharedJournals()
    {
        return getAccounts();
    }

    /** The active accounts, sorted by organisation. */
    public SmartList<PatientAccount> getOpenAccountsSorted()
    {
        SmartList<PatientAccount> open = new SmartList<PatientAccount>();
        SmartList<PatientAccount> accounts = getAccounts();
        for (int i = 0; i < accounts.size(); i++)
        {
            if (accounts.get(i).isActive())
            {
                open.add(accounts.get(i));
            }
        }
        open.sortBy(new Comparator<PatientAccount>()
        {
            @Override
            public int compare(PatientAccount first, PatientAccount second)
            {
                return first.getOrg().compareTo(second.getOrg());
            }
        });
        return open;
    }

    /** The pricing schemes of the record, grouped by the account they belong to. */
    public HashMap<PatientAccount, PackableList<PricingScheme>> groupSchemesByAccount()
    {
        HashMap<PatientAccount, PackableList<PricingScheme>> groups = new HashMap<PatientAccount, PackableList<PricingScheme>>();
        SmartList<PatientAccount> accounts = getAccounts();
        SmartList<PricingScheme> schemes = getEntitiesOfType(PricingScheme.class);
        for (int i = 0; i < accounts.size(); i++)
        {
            PatientAccount account = accounts.get(i);
            PackableList<PricingScheme> list = new PackableList<PricingScheme>();
            for (int k = 0; k < schemes.size(); k++)
            {
                if (StringUtils.areEqual(schemes.get(k).getAccountUid(), account.getUniqueId()))
                {
                    list.add(schemes.get(k));
                }
            }
            groups.put(account, list);
        }
        return groups;
    }

    /** True if the report may be shown to this patient. */
    public boolean canAccessReport(String reportUniqueId)
    {
        return accessibleReports.contains(reportUniqueId);
    }

    /*************************************************/
    /** "Nothing to record" criteria                **/
    /*************************************************/

    /** True if a diagnosis with the code, or a code mapped under it, is recorded. */
    private boolean hasCode(String codeOrMapping)
    {
        return !getReadCodeEvents(codeOrMapping).isEmpty();
    }

    public boolean hasNoKnownAllergy()
    {
        return !getEntitiesOfType(DrugSensitivity.class).isEmpty() || hasCode("NO_KNOWN_ALLERGY");
    }

    public boolean hasNoConditions()
    {
        return !getProblems().isEmpty() || hasCode("NO_CONDITIONS_TO_RECORD");
    }

    public boolean hasNoDocuments()
    {
        return !getGoalsFromCare().isEmpty() || hasCode("NO_DOCUMENTS_TO_RECORD");
    }

    public boolean hasNoMedication()
    {
        return !getDrugsList().isEmpty() || hasCode("NOT_ON_MEDICATION");
    }

    public boolean hasNoProcedures()
    {
        return hasCode("NO_PROCEDURES_TO_RECORD");
    }

    public boolean hasNoVaccinations()
    {
        return !getVaccinations().isEmpty() || hasCode("NO_VACCINATIONS_TO_RECORD");
    }

    /** True if the summary template has been filled in (or there is no summary template). */
    public boolean hasNoSummaryTemplate(Template summary)
    {
        return summary == null || getPatientRecordSummary() != null;
    }

    /*************************************************/
    /** Demographics                                **/
    /*************************************************/

    public PersonName2 getPoObject()
    {
        return name;
    }

    public PersonName2 getPersonName()
    {
        return name;
    }

    public void setPatientName(PersonName2 name)
    {
        this.name = name;
    }

    public String getFirstName()
    {
        return name.getFirstName();
    }

    public String getNameValue()
    {
        return name.getFullName();
    }

    /** The name with title, as on a letter. */
    public String getCorrespondenceName()
    {
        return name.getTitledName();
    }

    /** The name shown in headers and messages about this patient. */
    public String getRegisteredGpRoleId()
    {
        return name.getFullName();
    }

    public String getStaffId()
    {
        return name.getFullName();
    }

    /** The person whose account the record belongs to. */
    public PersonName2 getOwnerStaff()
    {
        return name;
    }

    public DateTime getBirthDate()
    {
        return birthDate;
    }

    public DateTime getDateOfBirth()
    {
        return birthDate;
    }

    /** The birth date, from which report age criteria are measured. */
    public TreeNode getPatientInfo()
    {
        return birthDate;
    }

    /** The age in days today. */
    public long getVersion()
    {
        return DateTime.daysBetween(birthDate, DateTime.now());
    }

    /** The code report criteria match against: the gender code. */
    public String getDescription()
    {
        return getGenderCode();
    }

    /** The NHS number, the id reported under type -2. */
    public String getTitle()
    {
        return getNhsNumber();
    }

    /** The number of the given id type among the patient's other numbers, or "". */
    public String getLabel(short idType)
    {
        SmartList<HospitalNumber> numbers = getCustomItems();
        for (int i = 0; i < numbers.size(); i++)
        {
            if (numbers.get(i).getIdType() == idType)
            {
                return numbers.get(i).getNumber();
            }
        }
        return "";
    }

    public String getKeyTableUniqueId()
    {
        return getUniqueId();
    }

    /** The time escalation due times count from: that of the current event, else now. */
    public DateTime getStartTime()
    {
        return currentEvent != null ? currentEvent.getDtEvent() : DateTime.now();
    }

    /** The latest admission, from which lists with no items of their own are searched; null if none. */
    public HospitalAdmission getRootNode()
    {
        SmartList<HospitalAdmission> admissions = getHospitalAdmissions();
        return admissions.isEmpty() ? null : Collections.max(admissions, HospitalAdmission.dateComparator);
    }

    public boolean isActive()
    {
        return isEnabled();
    }

    public boolean isLocked()
    {
        return readOnly;
    }

    /** Marks the record changed once the escalation status of the entry with this id is updated. */
    public void setStatus(String value)
    {
        modified = true;
    }

    public void setDateOfBirth(DateTime birthDate)
    {
        this.birthDate = birthDate;
    }

    public String getDobString()
    {
        return DateTime.toDisplayStringOrEmpty(birthDate);
    }

    public String getDobFormatted()
    {
        return getDobString();
    }

    /** The age now, for example "42y". */
    public String getDobRange()
    {
        return birthDate == null ? "" : DateTime.formatAgeBetween(birthDate, DateTime.now());
    }

    /** The age on the given date. */
    public String getAgeText(DateTime at)
    {
        return birthDate == null ? "" : DateTime.ageAt(birthDate, at);
    }

    public int getGestationWeeks()
    {
        return gestationWeeks;
    }

    public String getGenderCode()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public void setCustomGender(String customGender)
    {
        this.customGender = customGender;
    }

    /** The text for the gender code, or the patient's own description of it. */
    public String getGenderDisplay()
    {
        if (!StringUtils.isNullOrEmpty(customGender))
        {
            return customGender;
        }
        SmartList<KeyValueItem<String, String>> options = genderOptions();
        for (int i = 0; i < options.size(); i++)
        {
            if (options.get(i).getKey().equals(gender))
            {
                return options.get(i).getValue();
            }
        }
        return gender;
    }

    public String getNhsNumber()
    {
        return nhsNumber;
    }

    public void setNhsNumber(String nhsNumber)
    {
        this.nhsNumber = nhsNumber;
    }

    /** The NHS number in groups of three, three and four digits. */
    public String getFormattedNhsNumber()
    {
        if (nhsNumber.length() != 10)
        {
            return nhsNumber;
        }
        return nhsNumber.substring(0, 3) + " " + nhsNumber.substring(3, 6) + " " + nhsNumber.substring(6);
    }

    public void setNationalId(String nationalId)
    {
        this.nationalId = nationalId;
    }

    public void setPassportNumber(String passportNumber)
    {
        this.passportNumber = passportNumber;
    }

    /** Sets the national id (type 28) or the passport number (type 22). */
    public void setIdentifier(String value, short type)
    {
        if (type == ID_TYPE_PASSPORT)
        {
            passportNumber = value;
        }
        else if (type == ID_TYPE_NATIONAL_ID)
        {
            nationalId = value;
        }
        else
        {
            hospitalNumber = value;
            hospitalNumberType = type;
        }
    }

    public void setRecordIdentity(String value, short type)
    {
        setIdentifier(value, type);
    }

    /** The national id, shown and edited as the patient's id number. */
    public String getHospitalNumberForDisplay()
    {
        return nationalId;
    }

    public String getHospitalNumberForMatching()
    {
        return passportNumber;
    }

    public String getHospNumberForMatching()
    {
        return hospitalNumber;
    }

    public String getHospitalNumber()
    {
        return hospitalNumber;
    }

    /** The id type of the hospital number, or -1 if there is none. */
    public short getWard()
    {
        return hospitalNumberType;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getEmailDisplay()
    {
        return StringUtils.defaultIfEmpty(email, Localizer.translateSimple("No email address"));
    }

    public boolean isEmailUnverified()
    {
        return !StringUtils.isNullOrEmpty(email) && !emailVerified;
    }

    /** The mobile number. */
    public String getCoreValue()
    {
        return mobile;
    }

    public void setCoreValue(String mobile)
    {
        this.mobile = mobile;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    /** The number to call: the telephone, else the mobile. */
    public String getPreferredTelecom()
    {
        return StringUtils.defaultIfEmpty(telephone, mobile);
    }

    public void setSearchValue(String telephone)
    {
        this.telephone = telephone;
    }

    public AddressDetails getAddressDetails()
    {
        return address;
    }

    public AddressDetails getAddressOrEmpty()
    {
        return address != null ? address : new AddressDetails();
    }

    public AddressDetails getEmailObject()
    {
        return getAddressOrEmpty();
    }

    public void setAddress(AddressDetails address)
    {
        this.address = address;
    }

    public String getAddressHtml()
    {
        return HtmlEntities.encodeHtml(getAddressOrEmpty().getMultiLine()).replace("\n", "<br>");
    }

    public String getPharmCode()
    {
        return pharmCode;
    }

    public void setPharmCode(String pharmCode)
    {
        this.pharmCode = pharmCode;
    }

    /** The id of the patient's photo. */
    public String getImageData()
    {
        return imageId;
    }

    /** Shows the patient's photo in the widget once it is downloaded; without a photo the widget keeps its default. */
    public void bindPhotoWidget(final IconWidget widget)
    {
        if (StringUtils.isNullOrEmpty(imageId))
        {
            return;
        }
        CachedData2.loadCached(imageId, new Consumer<CachedData2>()
        {
            @Override
            public void accept(CachedData2 photo)
            {
                if (photo != null)
                {
                    widget.setImage(photo.readBytes(0));
                }
            }
        });
    }

    public void bindIcon(IconWidget widget)
    {
        bindPhotoWidget(widget);
    }

    public void bindImage(IconWidget widget)
    {
        bindPhotoWidget(widget);
    }

    public void loadPhotoInto(IconWidget widget)
    {
        bindPhotoWidget(widget);
    }

    /** Shows name, birth date and NHS number on the card. */
    public void bindPatientDetails(CardPanel card)
    {
        card.setTitleText(getCorrespondenceName());
        card.setCaptionText(StringUtils.joinLines(getDobString(), getFormattedNhsNumber(), "\r\n"));
    }

    public String getGuid()
    {
        return guid;
    }

    public String getAirmidStaffId()
    {
        return airmidStaffId;
    }

    public void setBlobReference(String blobReference)
    {
        this.blobReference = blobReference;
    }

    /** The version of the terms in force, which the patient agrees to (SaveAgreementsRequest sends it). */
    public int getDobLength()
    {
        return AppState.getIntSetting("AgreementVersion");
    }

    /** True if the patient agreed to the terms currently in force. */
    public boolean isAgreementCurrent()
    {
        return agreedVersion >= AppState.getIntSetting("AgreementVersion");
    }

    public boolean isDeceased()
    {
        return deceased;
    }

    public void setDeducted(boolean deducted)
    {
        this.deducted = deducted;
    }

    public void setNewRegistration(boolean newRegistration)
    {
        this.newRegistration = newRegistration;
    }

    public boolean isOnlineAccessEnabled()
    {
        return onlineAccessEnabled;
    }

    public boolean isPfsEnabled()
    {
        return pfsEnabled;
    }

    public boolean isSharingEnabled()
    {
        return sharingEnabled;
    }

    public boolean isLinkedOrgsEnabled()
    {
        return linkedOrgsEnabled;
    }

    /** A patient is enabled while registered somewhere and not removed from the list. */
    public boolean isEnabled()
    {
        return !deducted && !deceased;
    }

    /** The demographics in the form the details cache keeps. */
    public PatientInfo toUserGroup()
    {
        PatientInfo info = PatientInfo.of(getUniqueId());
        info.setTitle(name.getTitle());
        info.setFirstName(name.getFirstName());
        info.setMiddleNames(name.getMiddleNames());
        info.setSurname(name.getSurname());
        info.setBirthDate(birthDate);
        info.setGender(gender);
        info.setNhsNumber(nhsNumber);
        info.setPatientImageId(imageId);
        return info;
    }

    /** Name, id and NHS number, for audits and logs. */
    public String getSummaryText()
    {
        return name.getFullName() + " [" + getUniqueId() + "] " + getFormattedNhsNumber();
    }

    /** Appends the patient's name and birth date to a message about them. */
    public void appendDetails(StringBuilder text)
    {
        text.append("\n").append(getCorrespondenceName());
        text.append(" (").append(getDobString()).append(")");
        if (!StringUtils.isNullOrEmpty(nhsNumber))
        {
            text.append(" ").append(getFormattedNhsNumber());
        }
    }

    /*************************************************/
    /** Session state                               **/
    /*************************************************/

    /** When the record was last fetched from the server; the earliest date if it never was. */
    @Override
    public DateTime getDtCached()
    {
        DateTime dtCached = super.getDtCached();
        return dtCached != null ? dtCached : DateTime.minDate();
    }

    /** Marks the record as fetched from the server now. */
    public void markAsFromServer(boolean fromServer)
    {
        this.fromServer = fromServer;
        if (fromServer)
        {
            setDtCached(DateTime.now());
        }
    }

    public void setFromServer(boolean fromServer)
    {
        markAsFromServer(fromServer);
    }

    public void setLocalRecord(boolean localRecord)
    {
        this.localRecord = localRecord;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public void markDirty(boolean dirty)
    {
        setDirty(dirty);
    }

    public void markSaved()
    {
        setDirty(false);
        pendingSave = false;
    }

    /** True while the record is open read-only, when it must not be changed or saved. */
    public boolean isDirtyFlag()
    {
        return readOnly;
    }

    public boolean isDirtyOrSaving()
    {
        return getDirty() || pendingSave || !getDirtyEvents().isEmpty();
    }

    public void setPendingSave(boolean pendingSave)
    {
        this.pendingSave = pendingSave;
    }

    /** Counts the saves sent for the record since it was last clean; null resets it. */
    public void setSaveCounter(Integer saveCounter)
    {
        this.saveCounter = saveCounter;
    }

    public void setSaveable(boolean saveable)
    {
        this.saveable = saveable;
    }

    public boolean isMarkedForDeletion()
    {
        return markedForDeletion;
    }

    public String getPatientLockWarning()
    {
        return lockWarning;
    }

    public void markAsCurrent(boolean current)
    {
        this.current = current;
    }

    /** The record open in the session: this one. */
    public Patient getCurrentPatient()
    {
        return (Patient) this;
    }

    /** A stub holds only the demographics, sent with a task or an appointment, not a whole record. */
    public boolean isStub()
    {
        return !dataReady;
    }

    public void setDataReady(boolean dataReady)
    {
        this.dataReady = dataReady;
        if (dataReady)
        {
            runLoadedCallbacks();
        }
    }

    public boolean isLoaded()
    {
        return dataReady && !unlinked;
    }

    /** Runs the callback once the whole record has been read; straight away if it already has. */
    public void runWhenLoaded(Runnable callback)
    {
        if (callback == null)
        {
            return;
        }
        if (dataReady)
        {
            callback.run();
        }
        else
        {
            loadedCallbacks.add(callback);
        }
    }

    private void runLoadedCallbacks()
    {
        SmartList<Runnable> callbacks = new SmartList<Runnable>(loadedCallbacks);
        loadedCallbacks.clear();
        for (int i = 0; i < callbacks.size(); i++)
        {
            callbacks.get(i).run();
        }
    }

    public void putExtraData(HashMap<String, Object> data)
    {
        if (data != null)
        {
            extraData.putAll(data);
        }
    }

    /** Throws away what was worked out from the record, so it is worked out again when next asked for. */
    public void rebuildFilters()
    {
        centileCache.clear();
    }

    public void resetSummaryCache()
    {
        centileCache.clear();
    }

    public void setTemplate(Template template)
    {
        this.template = template;
    }

    public SmartList<CentileSeries> getWithKey(String key)
    {
        return centileCache.get(key);
    }

    public void putWithKey(String key, SmartList<CentileSeries> series)
    {
        centileCache.put(key, series);
    }

    /** The checks run before the record is saved or discarded, in the order they were added. */
    public SmartList<EncounterCondition> getPendingChecks()
    {
        return pendingChecks;
    }

    /** The pending check of the given class, added to the pending checks when first asked for. */
    public <T extends EncounterCondition> T getComponent(Class<T> type)
    {
        for (int i = 0; i < pendingChecks.size(); i++)
        {
            if (type.isInstance(pendingChecks.get(i)))
            {
                return type.cast(pendingChecks.get(i));
            }
        }
        try
        {
            T check = type.newInstance();
            pendingChecks.add(check);
            return check;
        }
        catch (Exception e)
        {
            Logger.logError(e);
            return null;
        }
    }

    /** Passes the record's entries to the scanner, which collects the reference data they point at. */
    @Override
    public void handleResult(EntityReferenceScanner scanner)
    {
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            if (all.get(i) instanceof ResultHandler)
            {
                ((ResultHandler) all.get(i)).handleResult(scanner);
            }
        }
    }

    public boolean isUnlinked()
    {
        return unlinked;
    }

    /** Releases the record's entries and the links between them once the record is closed. */
    public void doUnlink()
    {
        if (unlinked)
        {
            return;
        }
        unlinked = true;
        current = false;
        SmartList<ClinicalEntity> all = getEntities();
        for (int i = 0; i < all.size(); i++)
        {
            if (all.get(i) instanceof AbstractEventLink)
            {
                ((AbstractEventLink) all.get(i)).releaseResources();
            }
        }
        entries.clear();
        zones.clear();
        confirmedAppointments.clear();
        taskQueue.clear();
        pendingChecks.clear();
        currentEvent = null;
    }

    public void unlink()
    {
        doUnlink();
    }
}
