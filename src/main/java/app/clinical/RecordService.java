/*
 * Process-wide storage service: a static instance, installed by setInstance, tracks opened
 * database entries, maps numeric entity ids to record objects and tag names, and sends change
 * notifications. Subclasses do the storage work through the abstract methods, and the shared code
 * here chains them into flows such as load, save or delete and then notify. Entity listeners are
 * stored per entity id; those stored under -1 are merged into every type's list. Both listener
 * maps are created only in setInstance, so an instance must be installed before any listener or
 * notification call. pauseNotifications and shutdown set flags that later calls and queued
 * notifications check.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RecordService
{
    /**
     * The current service. getInstance casts it to DatabaseService, and it stays null until
     * setInstance is first called.
     */
    private static RecordService instance;
    public static final Object lock = new Object();

    /**
     * Built once when the class loads. buildTagMap calls entityForId for each listed id, so class
     * initialisation creates one empty object of each record class. Read only through
     * lookupEntityId.
     */
    private static final MultiValueMap<String, Integer> entityIdByTag = buildTagMap();

    /**
     * Name of the file, inside getReferenceDirectory(), that readReferenceVersion parses and
     * writeReferenceVersion rewrites. It is public and mutable, so both methods use whatever value
     * it holds when they run.
     */
    public static String versionFileName = "current.version";

    /**
     * True while notifications are delivered. Each notification runnable reads this when it
     * actually runs, not when it is created. Pausing therefore also silences runnables already
     * posted to the UI thread but not yet run.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Entries opened through openDatabaseInternal and removed by uninitialiseDatabase. Adding,
     * removing and copying happen under synchronized(databases), and getDatabases hands out a
     * copy.
     */
    private SmartList<DatabaseEntry> databases = new SmartList<DatabaseEntry>();
    /**
     * Cache of database types that hasDatabaseId has already seen in the entry list.
     * uninitialiseDatabase removes a type from it when its entry is released.
     */
    private HashSet<Integer> knownDatabaseIds = new HashSet<Integer>();

    /**
     * Listeners per entity id, with -1 holding listeners for every type. It is null until
     * setInstance, and every access synchronises on the map object itself.
     */
    private ConcurrentHashMap<Integer, SmartList<StorableListener>> entityListeners = null;
    /**
     * Set by shutdown and not cleared in this class. While it is set, hasDatabases and
     * hasDatabaseId report false; resetAll gets round this by installing a fresh instance whose
     * flag starts false.
     */
    private AtomicBoolean uninitialised = new AtomicBoolean(false);

    /**
     * Listeners per preference type, created in setInstance. Entries may be WeakObserverRef
     * wrappers, which removeDeadPreferenceListeners drops once their referent is cleared.
     */
    private ConcurrentHashMap<Long, SmartList<Selectable>> preferenceListeners = null;

    /**
     * resetAll calls this on the outgoing instance to build its replacement.
     */
    public abstract DatabaseService createInstance();

    public abstract <T extends Storable> SmartList<T> loadAllEntities(int entityId);

    public abstract <T extends Storable> SmartList<T> loadEntitiesWithLimit(int entityId, int limit);

    public abstract DatabaseTableTask getTable(int entityId);

    public abstract DataStore openStore(int entityId) throws Exception;

    public abstract long getEntityCount(int entityId);

    public abstract HashMap<String, SmartList<String>> getEntityValueMap(int entityId);

    public abstract String getEntityTableName(int entityId);

    public abstract Boolean findEntityTag(int vaccineEntity, String tag);

    public abstract DateTime getFieldDateTime(BaseEntity patient, String tag);

    /**
     * Returns a new, empty object for an entity id. Ids without a case here (35, 43, 46, 112, 116
     * and any value outside 0 to 119) reach the default branch, which reports the id and returns
     * null. Callers such as getTagNameById treat that null as a non-clinical entity.
     */
    public static Storable entityForId(int entityId)
    {
        switch (entityId)
        {
            case 0:
                return new Patient();
            case 1:
                return new Visit();
            case 2:
                return new CurrentUser();
            case 3:
                return new CachedData2();
            case 4:
                return new Template();
            case 5:
                return new ClinicalTask();
            case 6:
                return new PrunitChoice();
            case 7:
                return new ReadCode();
            case 8:
                return new MultiLexDrug();
            case 9:
                return new CarePlanTemplate();
            case 10:
                return new CodeRelation();
            case 11:
                return new Preference2();
            case 12:
                return new Organisation();
            case 13:
                return new StaffRole();
            case 14:
                return new UnsavedKey();
            case 15:
                return new NumberValidator();
            case 16:
                return new ClinicalSetCriteria();
            case 17:
                return new SafetyMessage();
            case 18:
                return new Ingredient2();
            case 19:
                return new InteractionIds();
            case 20:
                return new InteractionMessageRecord();
            case 21:
                return new ProductAction();
            case 22:
                return new ProductIngredient();
            case 23:
                return new ProductIngredient2();
            case 24:
                return new ProductInteraction();
            case 25:
                return new MessageRule();
            case 26:
                return new ProductMessage();
            case 27:
                return new OrderableMedEntry();
            case 28:
                return new OrderableMedRoute();
            case 29:
                return new ReadCodeCondition();
            case 30:
                return new Ingredient();
            case 31:
                return new ActionRule();
            case 32:
                return new EntityVersion();
            case 33:
                return new AppointmentEvent();
            case 34:
                return new AccessRight();
            case 36:
                return new JobQueueItem();
            case 37:
                return new Notification2();
            case 38:
                return new RefreshableRecord();
            case 39:
                return new AuditKeyEvent();
            case 40:
                return new LookupFrequency();
            case 41:
                return new StoredObject();
            case 42:
                return new StaffRoleDetails();
            case 44:
                return new VaccineLookup();
            case 45:
                return new VaccPartLookup();
            case 47:
                return new LoginResponse();
            case 48:
                return new MiscellaneousRecord();
            case 49:
                return new FlashMessage();
            case 50:
                return new CachedData();
            case 51:
                return new Triage();
            case 52:
                return new DeviceRecord();
            case 53:
                return new DatabaseVersion();
            case 54:
                return new AlertTemplateLink();
            case 55:
                return new PatientStatusMarkers();
            case 56:
                return new Responsibility();
            case 57:
                return new Location();
            case 58:
                return new TravelTime();
            case 59:
                return new LocationMove();
            case 60:
                return new OohCase();
            case 61:
                return new Vehicle();
            case 62:
                return new OohCasePriority();
            case 63:
                return new AuditMessage();
            case 64:
                return new CodeMapping();
            case 65:
                return new LoginAttempt();
            case 66:
                return new GraphPreset();
            case 67:
                return new LocationDataPoint();
            case 68:
                return new Shift();
            case 69:
                return new ScoringGroup();
            case 70:
                return new ScoringGroupItem();
            case 71:
                return new ScoringGroupItemScore();
            case 72:
                return new WardStay();
            case 73:
                return new ScheduledObsAction();
            case 74:
                return new PatientDetails();
            case 75:
                return new Escalation();
            case 76:
                return new ShiftPreset();
            case 77:
                return new PracticeTaskGroupEntry();
            case 78:
                return new ScoringGroupPerform();
            case 79:
                return new ScoringGroupOutcome();
            case 80:
                return new HospitalBedOccupancy();
            case 81:
                return new HospitalBed();
            case 82:
                return new HospitalAdmission2();
            case 83:
                return new DoseShortcut();
            case 84:
                return new VitalObservation();
            case 85:
                return new WardAttender();
            case 86:
                return new HospitalBedPlaceLink();
            case 87:
                return new MembershipTemplate();
            case 88:
                return new UserKeyPreference();
            case 89:
                return new Report();
            case 90:
                return new ReportVersionRecord();
            case 91:
                return new ReportDefinition();
            case 92:
                return new ReportJoin();
            case 93:
                return new NameSuffix();
            case 94:
                return new Team();
            case 95:
                return new TeamMember();
            case 96:
                return new PatientLocationLink();
            case 97:
                return new OfflineLogin();
            case 98:
                return new CallRecallType();
            case 99:
                return new EscalationPath();
            case 100:
                return new EscalationStep();
            case 101:
                return new DayTimePattern();
            case 102:
                return new DayTimePatternGroup();
            case 103:
                return new PublicHolidayEvent();
            case 104:
                return new ShiftDetail();
            case 105:
                return new CallRecallTypeSubscription();
            case 106:
                return new HospitalAdmissionStatus();
            case 107:
                return new OcrMappingRule();
            case 108:
                return new ScoringGroupOutcomeOverrideLink();
            case 109:
                return new Ctv3Code();
            case 110:
                return new Precaution();
            case 111:
                return new ClinicalAlertRule();
            case 113:
                return new VaccinationPending();
            case 114:
                return new TaskNotificationSubscription();
            case 115:
                return new EscalationStepStatus();
            case 117:
                return new DetailItem();
            case 118:
                return new ActiveStaffMember();
            case 119:
                return new ReferenceData2();
            default:
            {
                // Unknown ids are reported rather than thrown, so callers must handle the null
                // that follows.
                AppLogger.reportMessage("Unhandled entity id " + entityId);

                return null;
            }
        }
    }

    /**
     * Maps each clinical entity's tag name to its id by walking allEntityIds in list order. Ids
     * whose object is not a ClinicalEntity, including a null from entityForId, are left out, so
     * lookupEntityId returns -1 for their tags.
     */
    private static MultiValueMap<String, Integer> buildTagMap()
    {
        MultiValueMap<String, Integer> map = new MultiValueMap<String, Integer>();
        SmartList<Integer> ids = allEntityIds();
        for (int i = 0; i < ids.size(); i++)
        {
            int entityId = ids.intAt(i);
            // Ids 3 and 50 are skipped, so their objects are never created here and their tag
            // names are not entered from them.
            if (entityId == 3 || entityId == 50)
                continue;
            Storable entity = entityForId(entityId);
            if (entity instanceof ClinicalEntity)
            {
                ClinicalEntity casted = (ClinicalEntity) entity;
                map.putUnique(casted.getTagName(), entityId, "EntityId");
            }
        }
        return map;
    }

    /**
     * Loads every record of the type through searchEntities, which searches the "SearchString"
     * field with an empty term. SmartList.batches splits the result with a size of 200, and each
     * chunk goes to deleteAll, which marks the chunk's entities deleted and notifies listeners
     * when its table check passes.
     */
    public static void deleteAllOfEntity(int entityId)
    {
        SmartList<Storable> entities = getInstance().searchEntities(entityId);
        ArrayList<SmartList<Storable>> buckets = SmartList.batches(entities, 200);
        for (int i = 0; i < buckets.size(); i++)
        {
            SmartList<Storable> chunk = buckets.get(i);
            getInstance().deleteAll(chunk);
        }
    }

    /**
     * Only sets the in-memory deleted flag on each entity. Nothing is saved and no listener is
     * told; deleteEntities calls this just before notifyUpdated.
     */
    public static void markAllDeleted(SmartList<? extends Storable> entities)
    {
        int size = entities.size();
        for (int i = 0; i < size; i++)
        {
            entities.get(i).setDeletedFlag(true);
        }
    }

    /**
     * The ordered list of ids that buildTagMap walks. The order is not numeric: 117 follows 38, 56
     * and 57 precede 53, and 94 and 95 precede 93. Ids 35, 43, 46, 49, 112 and 116 are absent; of
     * these, only 49 has a case in entityForId. Each listed id falls into group 0 or group 1 in
     * isKnownEntity.
     */
    public static SmartList<Integer> allEntityIds()
    {
        SmartList<Integer> array = new SmartList<Integer>();
        array.add(0);
        array.add(1);
        array.add(2);
        array.add(3);
        array.add(4);
        array.add(5);
        array.add(6);
        array.add(7);
        array.add(8);
        array.add(9);
        array.add(10);
        array.add(11);
        array.add(12);
        array.add(13);
        array.add(14);
        array.add(15);
        array.add(16);
        array.add(17);
        array.add(18);
        array.add(19);
        array.add(20);
        array.add(21);
        array.add(22);
        array.add(23);
        array.add(24);
        array.add(25);
        array.add(26);
        array.add(27);
        array.add(28);
        array.add(29);
        array.add(30);
        array.add(31);
        array.add(32);
        array.add(33);
        array.add(34);
        array.add(36);
        array.add(37);
        array.add(38);
        array.add(117);
        array.add(39);
        array.add(40);
        array.add(41);
        array.add(42);
        array.add(44);
        array.add(45);
        array.add(47);
        array.add(48);
        array.add(50);
        array.add(51);
        array.add(52);
        array.add(56);
        array.add(57);
        array.add(53);
        array.add(54);
        array.add(55);
        array.add(59);
        array.add(58);
        array.add(60);
        array.add(61);
        array.add(62);
        array.add(63);
        array.add(64);
        array.add(65);
        array.add(66);
        array.add(67);
        array.add(68);
        array.add(69);
        array.add(70);
        array.add(71);
        array.add(72);
        array.add(73);
        array.add(74);
        array.add(75);
        array.add(76);
        array.add(77);
        array.add(78);
        array.add(79);
        array.add(80);
        array.add(81);
        array.add(82);
        array.add(83);
        array.add(84);
        array.add(85);
        array.add(86);
        array.add(87);
        array.add(88);
        array.add(89);
        array.add(90);
        array.add(91);
        array.add(92);
        array.add(94);
        array.add(95);
        array.add(93);
        array.add(96);
        array.add(97);
        array.add(98);
        array.add(99);
        array.add(100);
        array.add(101);
        array.add(102);
        array.add(103);
        array.add(104);
        array.add(105);
        array.add(106);
        array.add(107);
        array.add(108);
        array.add(109);
        array.add(110);
        array.add(111);
        array.add(113);
        array.add(114);
        array.add(115);
        array.add(118);
        array.add(119);

        return array;
    }

    /**
     * Drops cleared weak wrappers for one preference type and removes the key once its list is
     * empty. Callers already hold the map's lock, and Java monitors are reentrant, so the nested
     * synchronized block does not block them.
     */
    private void removeDeadPreferenceListeners(long preferenceType)
    {
        synchronized (preferenceListeners)
        {
            SmartList<Selectable> listeners = preferenceListeners.get(preferenceType);
            if (listeners == null)
                return;

            // Walking backwards lets remove(i) shift only entries that have already been checked.
            for (int i = listeners.size() - 1; i >= 0; i--)
            {
                Selectable listener = listeners.get(i);
                if (listener instanceof WeakObserverRef)
                {
                    WeakObserverRef ref = (WeakObserverRef) listener;
                    if (ref.isCleared() == true)
                    {
                        listeners.remove(i);
                    }
                }
            }

            if (listeners.isEmpty() == true)
            {
                preferenceListeners.remove(preferenceType);
            }
        }
    }

    /**
     * Reads the attribute's text and resolves it through the tag map, giving -1 when the tag is
     * not mapped.
     */
    public static int getEntityIdForTag(XmlTag xml, String attributeName)
    {
        String value = xml.getAttributeValue(attributeName);
        return lookupEntityId(value);
    }

    public static DatabaseService getInstance()
    {
        return (DatabaseService) instance;
    }

    /**
     * Thin wrapper that turns the resolved private path into a File.
     */
    public static File getDatabaseFile(String tag, String userPath)
    {
        String path = getDatabasePath(tag, userPath);

        return new File(path);
    }

    /**
     * Joins userPath with tag + ".data" through the file store, then maps the result to the
     * platform's private location and returns its absolute path. For example, tag "T" and user
     * path "U" give the private form of U joined with "T.data".
     */
    private static String getDatabasePath(String tag, String userPath)
    {
        String joined = FileUtils2.getFileStore().joinPath(userPath, tag + ".data");
        File file = new File(joined);
        return FileStore2.getInstance().toPrivateFile(file).getAbsolutePath();
    }

    /**
     * Uses the entry's display name as the file tag and its label as the user path, the same
     * pairing that readKeyFile and getKeyFile pass to getEntityFilePath.
     */
    public static String getFilePath(DatabaseEntry entry)
    {
        String userName = entry.getLabel();
        return getDatabasePath(entry.getDisplayName(), userName);
    }

    /**
     * Linear scan that returns the first entry whose type equals the argument, or null. Only
     * uninitialiseDatabase uses it.
     */
    private DatabaseEntry findDatabaseById(int entityId)
    {
        int size = databases.size();
        for (int i = 0; i < size; i++)
        {
            DatabaseEntry entry = databases.get(i);
            if (entry.getType() == entityId)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Installs the service and gives it new, empty listener maps. Listeners registered on an
     * earlier instance therefore do not carry over. A null value fails with a NullPointerException
     * on the next line, before the session is reset.
     */
    public static void setInstance(RecordService value)
    {
        instance = value;

        instance.entityListeners = new ConcurrentHashMap<Integer, SmartList<StorableListener>>();
        instance.preferenceListeners = new ConcurrentHashMap<Long, SmartList<Selectable>>();

        SessionManager.resetSession();
    }

    /**
     * Clears entity listeners, pauses notifications so that runnables already queued return early,
     * clears preference listeners, and shuts the old instance down with threaded set to false.
     * Only then does the old instance build its replacement. The new object starts with running
     * true and uninitialised false.
     */
    public static void resetAll()
    {
        getInstance().clearEntityListeners();
        getInstance().pauseNotifications();
        getInstance().clearPreferenceListeners();
        getInstance().shutdown(false);
        setInstance(instance.createInstance());
    }

    public static boolean isDeviceIdZero()
    {
        return AppState.getClock().getId() == 0;
    }

    /**
     * Decrypts the key file of the type-0 entry with dbPassword and checks that it matches the
     * entry's tag. A missing file or a failed read gives a null key, and verifyKey rejects it.
     */
    private boolean checkKey(char[] dbPassword)
    {
        DatabaseEntry entry = DatabaseEntry.getByType(0);
        byte[] key = readKeyFile(entry, dbPassword);
        return verifyKey(entry, key);
    }

    /**
     * Returns -1 when the map holds no id for the tag, which is also the value putEntityId skips.
     */
    public static int lookupEntityId(String tagName)
    {
        return entityIdByTag.getIntOr(tagName, -1);
    }

    /**
     * Inverse of getEntityIdForTag: writes the tag name for an id into an XML attribute.
     */
    public static void putEntityId(XmlTag xml, String attributeName, int entityId)
    {
        // -1 is the unknown-id value from lookupEntityId and writes nothing. A non-clinical id
        // gives a null tag from getTagNameById.
        if (entityId == -1)
            return;
        String tag = getTagNameById(entityId);
        xml.setStringIfNotNull(attributeName, tag);
    }

    /**
     * Locates the entry's key file through getEntityFilePath(displayName, label) and decrypts it
     * with userKey using the session cipher. Returns null when the file does not exist or reading
     * throws IOException; otherwise it returns whatever decrypt produced, and verifyKey then
     * checks that value.
     */
    private byte[] readKeyFile(DatabaseEntry dbEntity, char[] userKey)
    {
        try
        {
            String label = dbEntity.getLabel();
            String displayName = dbEntity.getDisplayName();
            String path = RecordService.getInstance().getEntityFilePath(displayName, label);
            FileStore3 fileStore = FileUtils2.getFileStore();
            ByteCipher session = SessionHolder.getSession();

            boolean exists = fileStore.exists(path);
            if (exists == false)
            {
                AppLogger.reportMessage("KeyFile for database " + displayName + "doesn't exist.");
                return null;
            }

            byte[] encryptedKey = fileStore.readBytes(path);
            return session.decrypt(encryptedKey, userKey);
        }
        catch (IOException e)
        {
            Logger.logError(e);

            return null;
        }
    }

    /**
     * Runs only for entries of type 1 and adds any declared columns that are missing from each
     * table. An exception from any table is logged and ends the loop, so the tables after it are
     * not checked.
     */
    public void addMissingColumns(DatabaseEntry entry)
    {
        if (entry.getType() != 1)
            return;
        try
        {
            ArrayList<DatabaseTableTask> tables = entry.loadEntities();
            for (int i = 0; i < tables.size(); i++)
            {
                DatabaseTableTask table = tables.get(i);
                addMissingColumn(entry, table);
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Compares the entity's declared children with the table's existing columns by name, ignoring
     * case. A missing column is added through execute only if it has a default value; otherwise a
     * warning is logged and it is skipped. For example, declared "Name" and "Status" against
     * existing "name" considers only Status.
     */
    private void addMissingColumn(DatabaseEntry entry, DatabaseTableTask table) throws Exception
    {
        int entityId = table.getId();
        Storable entity = entityForId(entityId);
        ArrayList<DataTypeInfo> columns = entity.getChildren();

        SmartList<String> tableColumns = table.listTables(entry);

        for (int i = 0; i < columns.size(); i++)
        {
            DataTypeInfo info = columns.get(i);
            String name = info.getName();
            if (tableColumns.containsIgnoreCase(name) == false)
            {
                String defaultValue = info.getDefaultValue();
                if (defaultValue == null)
                {
                    String tableName = table.getName();
                    Logger.logWarning("Trying to add column [" + name + "] to table [" + tableName +
                            "] but it doesn't have a default value set");
                    continue;
                }
                table.execute(entry, info);
            }
        }
    }

    public abstract void writeEncryptedFile(File file, byte[] value, char[] userKey);

    private boolean verifyKey(DatabaseEntry entry, byte[] key)
    {
        if (CollectionUtils.isNullOrEmptyBytes(key) == true)
        {
            return false;
        }

        // The key bytes are the key's hex text (as the key file holds it) and are compared exactly
        // with the entry's tag. A null or empty key, or one differing in any character, fails.
        String keyText = StringUtils.bytesToString(key);

        if (keyText.equals(entry.getTag()) == false)
        {
            return false;
        }

        return true;
    }

    public abstract SmartList<? extends Storable> findEntitiesWithFlag(int type, HashMap<String, String> filters);

    /**
     * Returns a new list with the type's own listeners first and the -1 listeners after them, or
     * null when neither list exists. Because this is a copy, callers can walk it after the lock is
     * released.
     */
    private SmartList<StorableListener> getListeners(int entityId)
    {
        synchronized (entityListeners)
        {
            SmartList<StorableListener> listeners = entityListeners.get(entityId);
            SmartList<StorableListener> generics = entityListeners.get(-1);

            if (listeners == null && generics == null)
            {
                return null;
            }
            SmartList<StorableListener> out = new SmartList<StorableListener>();
            if (listeners != null)
            {
                out.addAll(listeners);
            }
            if (generics != null)
            {
                out.addAll(generics);
            }

            return out;
        }
    }

    // Returns 0 or 1 depending on which group the entity belongs to, or -1 for an unknown entity ID.
    public static int isKnownEntity(int entityId)
    {
        // The ids listed in allEntityIds all land in one of the two groups. Ids 35, 43, 46, 49,
        // 112 and 116 reach the default branch, which reports them and gives -1.
        switch (entityId)
        {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 9:
            case 11:
            case 33:
            case 13:
            case 37:
            case 39:
            case 42:
            case 44:
            case 45:
            case 48:
            case 50:
            case 51:
            case 56:
            case 57:
            case 54:
            case 59:
            case 55:
            case 58:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 89:
            case 90:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 113:
            case 114:
            case 115:
            case 118:
            case 119:
                return 0;

            case 8:
            case 7:
            case 10:
            case 14:
            case 2:
            case 15:
            case 31:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 34:
            case 36:
            case 38:
            case 117:
            case 40:
            case 41:
            case 47:
            case 52:
            case 53:
            case 65:
            case 88:
            case 93:
            case 109:
            case 110:
            case 111:
                return 1;

            default:
            {
                AppLogger.reportMessage("Unexpected entity ID: " + entityId);
                return -1;
            }
        }
    }

    /**
     * An unknown id makes entityForId return null, and null fails the instanceof check. Both an
     * unknown id and a non-clinical entity therefore log a warning and give a null tag.
     */
    public static String getTagNameById(int entityId)
    {
        Storable entity = entityForId(entityId);
        String tag = null;
        if (entity instanceof ClinicalEntity)
        {
            ClinicalEntity casted = (ClinicalEntity) entity;
            tag = casted.getTagName();
        }

        else
        {
            Logger.logWarning("EntityId doesn't correspond to a PxAbstractEntity?");
        }
        return tag;
    }

    protected abstract void fillStrings(int entityId, Collection<String> strings);

    /**
     * Records are loaded before removeEntityRecords runs, because afterwards their rows are gone.
     * They are loaded only when the type has listeners that need them. A null or empty id list
     * returns at once.
     */
    private void deleteEntities(final SmartList<String> uniqueIds, int entityId)
    {
        if (CollectionUtils.isNullOrEmpty(uniqueIds) == true)
        {
            return;
        }

        SmartList<? extends Storable> entities = null;
        if (CollectionUtils.isNullOrEmpty(getListeners(entityId)) == false)
        {
            entities = loadEntities(entityId, uniqueIds);
        }

        removeEntityRecords(entityId, uniqueIds);

        // Type 0 deletions are logged one id at a time.
        if (entityId == 0)
        {
            for (int i = 0; i < uniqueIds.size(); i++)
            {
                String deleted = uniqueIds.get(i);

                AppLogger.logInfo("Deleted patient with uniqueId = " + deleted);
            }
        }

        if (CollectionUtils.isNullOrEmpty(entities) == false)
        {
            // Removed entities are marked deleted before listeners see them.
            markAllDeleted(entities);
            notifyUpdated(entities);
        }
    }

    /**
     * Opens with a password and no tag; openDatabaseWithKey is the variant that passes a tag
     * instead.
     */
    public DatabaseEntry openDatabase(String userName, char[] dbPassword, int entityId)
    {
        return openDatabaseInternal(userName, dbPassword, null, entityId);
    }

    /**
     * Finds the entity's table and asks it about the entity through isRelevant. Listeners are
     * notified with a one-element list only when that returns true, and the same boolean is
     * returned.
     */
    public boolean saveStorable(Storable entity)
    {
        boolean saved = DatabaseEntry.findEntityFor(entity).isRelevant(entity);
        if (saved)
        {
            SmartList<Storable> entities = new SmartList<Storable>();
            entities.add(entity);
            notifyUpdated(entities);
        }
        return saved;
    }

    public void pauseNotifications()
    {
        running.set(false);
    }

    /**
     * Saves through the entity's own table on a single thread and notifies only on success.
     */
    public boolean persistStorables(SmartList<? extends Storable> entities)
    {
        return applyAndNotify(entities, null, false);
    }

    public void resumeNotifications()
    {
        running.set(true);
    }

    /**
     * When table is null, applyStorables picks the table from the first entity. Listeners are
     * notified only when applyChanges reports success.
     */
    public boolean applyAndNotify(SmartList<? extends Storable> entities, DatabaseTableTask table, boolean multiThreaded)
    {
        boolean applied = applyStorables(entities, table, multiThreaded);
        if (applied == true)
        {
            notifyUpdated(entities);
        }
        return applied;
    }

    /**
     * Reports false as soon as shutdown has run, whatever the entry list still holds; otherwise
     * true when any entry is open.
     */
    public boolean hasDatabases()
    {
        if (uninitialised.get())
        {
            Logger.log("Uninitted is set!");
            return false;
        }

        return SmartList.isEmpty(getDatabases()) == false;
    }

    /**
     * A hit in the cache answers at once. Otherwise the scan caches every type it passes up to the
     * match. For example, with entries of types 0, 1 and 3, asking for 1 caches 0 and 1 and
     * returns true, and 3 is cached only by a later scan. False after shutdown.
     */
    public boolean hasDatabaseId(int entityId)
    {
        if (uninitialised.get())
        {
            return false;
        }

        if (knownDatabaseIds.contains(entityId) == true)
        {
            return true;
        }

        ArrayList<DatabaseEntry> entries = getDatabases();
        int len = entries.size();
        for (int i = 0; i < len; i++)
        {
            DatabaseEntry entry = entries.get(i);
            int type = entry.getType();
            knownDatabaseIds.add(type);
            if (type == entityId)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * For clinical entities the original unique id is set from the current one before the table's
     * matchesField check against oldUniqueId. On success, a BaseEntity's original id is passed to
     * setTagForEntity with getRevision() as the entity id, the original id is recorded for
     * clinical entities, and listeners are notified.
     */
    public boolean updateStorable(Storable entity, String oldUniqueId)
    {
        boolean isClinical = entity instanceof ClinicalEntity;
        if (isClinical == true)
        {
            ClinicalEntity casted = (ClinicalEntity) entity;
            casted.setOriginalUniqueId(casted.getUniqueId());
        }
        boolean saved = DatabaseEntry.findEntityFor(entity).matchesField(entity, oldUniqueId);

        if (saved)
        {
            if (entity instanceof BaseEntity)
            {
                BaseEntity baseEntity = (BaseEntity) entity;
                String newUniqueId = baseEntity.getOriginalUniqueId();
                setTagForEntity(entity.getRevision(), newUniqueId);
            }
            if (isClinical)
            {
                ClinicalEntity clinical = (ClinicalEntity) entity;
                ClinicalEntity.recordOriginalId(clinical);
            }
            notifyStorable(entity);
        }

        return saved;
    }

    public abstract void setTagForEntity(int entityId, String name);

    protected abstract DatabaseEntry createDatabaseEntry(String userName, char[] dbPassword, String label, int entityId);

    protected abstract boolean releaseDatabase(DatabaseEntry entry);

    public boolean isNotificationsEnabled()
    {
        return running.get();
    }

    /**
     * An empty list is logged and gives false; a null list throws. With no table given, the first
     * entity's table is used for the whole list, so a mixed list is applied to that one table.
     */
    public boolean applyStorables(SmartList<? extends Storable> entities, DatabaseTableTask table, boolean multiThreaded)
    {
        if (entities.isEmpty() == true)
        {
            AppLogger.logInfo("Trying to save empty vector of storables");
            return false;
        }
        if (table == null)
        {
            table = DatabaseEntry.findEntityFor(entities.first());
        }
        return table.applyChanges(entities, multiThreaded);
    }

    /**
     * The store is closed in finally even when countRows throws. If openStore itself throws,
     * closeDataStore is called with null.
     */
    public int queryInt(String sql, int entityId) throws Exception
    {
        DataStore store = null;
        try
        {
            store = openStore(entityId);
            return store.countRows(sql);
        }
        finally
        {
            closeDataStore(store);
        }
    }

    public abstract void closeDataStore(DataStore store);

    /**
     * True when the cached EntityVersion value for key 9000 is 0 or more, and false for -1 or
     * lower.
     */
    public boolean hasRequiredVersion()
    {
        return EntityVersion.getCachedValue(9000) > -1;
    }

    public abstract byte[] readDatabaseBytes(String tag, String userPath, char[] password) throws IOException;

    /**
     * Prunes cleared weak listeners and copies the list under the lock, then notifies from the
     * copy outside it. A callback that adds or removes listeners therefore does not change the
     * list being walked.
     */
    public void notifyPreferenceListeners(Preference2 preference)
    {
        SmartList<Selectable> listenersCopy = null;
        synchronized (preferenceListeners)
        {
            long preferenceType = preference.getType();
            removeDeadPreferenceListeners(preferenceType);
            SmartList<Selectable> listeners = preferenceListeners.get(preferenceType);
            if (listeners != null)
            {
                listenersCopy = new SmartList<Selectable>(listeners);
            }
        }

        if (listenersCopy != null)
        {
            for (int i = 0; i < listenersCopy.size(); i++)
            {
                Selectable listener = listenersCopy.get(i);
                notifyPreferenceListener(listener, preference);
            }
        }
    }

    /**
     * Looks the term up, drops unloaded entries and returns the first remaining one, or null when
     * none remain. More than one match is reported, but the first is still returned.
     */
    @SuppressWarnings("unchecked")
    public <T extends PatientSession> T findSingleMatching(int entityId, String identifier)
    {
        SmartList values = loadEntitiesByTerm(entityId, identifier);
        removeUnloaded(values);

        if (SmartList.isEmpty(values) == true)
            return null;

        int len = values.size();
        if (len > 1)
        {
            AppLogger.reportMessage("Expected 1 result, but found " + len + " for entityId " + entityId +
                    " and search term '" + identifier + "'.");
        }

        return (T) values.first();
    }

    /**
     * Wraps a single entity so it goes through the same path as batch updates.
     */
    public void notifyStorable(Storable entity)
    {
        SmartList<Storable> entities = new SmartList<Storable>();
        entities.add(entity);
        notifyUpdated(entities);
    }

    /**
     * The listener list comes from the first entity's getRevision(), so the list is treated as a
     * single type. Returns true whenever any listener list existed, even if every runnable then
     * returns early because notifications are paused or the listener was removed.
     */
    public boolean notifyUpdated(SmartList<? extends Storable> entities)
    {
        Storable first = entities.first();
        ArrayList<StorableListener> listeners = getListeners(first.getRevision());
        if (listeners != null)
        {
            int len = listeners.size();
            for (int i = 0; i < len; i++)
            {
                StorableListener listener = listeners.get(i);
                notifyEntityListener(listener, entities);
            }
            return true;
        }

        return false;
    }

    public <T extends Storable> SmartList<T> loadEntitiesForNames(int entityId, SmartList<String> uniqueIds,
            RecordFilter recordFilter)
    {
        return loadEntitiesFiltered(entityId, StringUtils.joinAll(uniqueIds), recordFilter);
    }

    public abstract <T extends Storable> SmartList<T> loadEntitiesFiltered(int entityId, SmartList<String> uniqueIds,
            RecordFilter recordFilter);

    /**
     * Same lookup as findSingleMatching, but keeps all loaded matches.
     */
    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> loadAllMatching(int entityId, String search)
    {
        SmartList results = loadEntitiesByTerm(entityId, search);
        removeUnloaded(results);
        return results;
    }

    /**
     * A selected listener is notified by a runnable posted to the UI thread; any other listener is
     * notified inline on the calling thread. When it runs, the runnable rechecks the running flag
     * and whether the listener is still registered for the type, so a pause or removal after
     * posting means no callback.
     */
    public void notifyPreferenceListener(final Selectable listener, final Preference2 preference)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (running.get() == false)
                {
                    return;
                }

                long preferenceType = preference.getType();

                synchronized (preferenceListeners)
                {
                    SmartList<Selectable> listeners = preferenceListeners.get(preferenceType);
                    if (CollectionUtils.isNullOrEmpty(listeners) == true)
                        return;

                    if (listeners.contains(listener) == false)
                        return;
                }

                listener.setOnSelect(preference);
            }
        };

        if (listener.isSelected() == true)
        {
            ThreadUtils.postToUiThread(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * The listener chooses the thread through mustNotifyOnUiThread. At run time the runnable
     * rechecks the running flag and the listener's membership, and that check counts listeners
     * registered under -1 as members of every type.
     */
    public void notifyEntityListener(final StorableListener listener, final SmartList<? extends Storable> entities)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (running.get() == false)
                {
                    return;
                }

                int entityId = entities.first().getRevision();

                // getListeners synchronises on the same map again, which the reentrant monitor
                // allows.
                synchronized (entityListeners)
                {
                    ArrayList<StorableListener> listeners = getListeners(entityId);
                    if (CollectionUtils.isNullOrEmpty(listeners) == true)
                        return;

                    if (listeners.contains(listener) == false)
                        return;
                }

                listener.storablesUpdated(entities);
            }
        };

        if (listener.mustNotifyOnUiThread() == true)
        {
            ThreadUtils.postToUiThread(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * The replacement is looked for at the reference directory joined with the reference directory
     * name plus "_NEW". If it is absent, nothing changes. Otherwise the current database file is
     * deleted first and the replacement is then renamed onto its path. Each failed step is logged
     * and ends the method. The entry argument is not used.
     */
    public void deleteReferenceDatabase(DatabaseEntry entry)
    {
        // Replace the reference DB with the "_NEW" copy, if there is one.
        String name = getInstance().getReferenceDirectoryName() + "_NEW";
        String path = FileStore2.getInstance().joinPath(getReferenceDirectory(), name);
        File tempFile = new File(path);

        File databaseFile = getDatabaseFile(getReferenceDirectoryName(), getReferenceFileName());
        if (tempFile.exists() == false)
        {
            return;
        }

        boolean did = FileUtils2.getFileStore().delete(databaseFile.getAbsolutePath());

        if (did == false)
        {
            AppLogger.logInfo("Something went wrong deleting the reference DB.");
            return;
        }

        did = tempFile.renameTo(databaseFile);
        if (did == false)
        {
            AppLogger.logInfo("Something went wrong renaming the reference DB.");
            return;
        }
    }

    /**
     * Returns -1 when the version file does not exist. Otherwise the first line is parsed as an
     * int, and text that is not a number throws NumberFormatException.
     */
    public int readReferenceVersion()
    {
        File versionFile = new File(getReferenceDirectory(), versionFileName);
        if (versionFile.exists() == false)
            return -1;

        SmartList<String> read = FileUtils.readFileLines(versionFile, true);
        String first = read.first();
        return Integer.parseInt(first);
    }

    /**
     * Returns null when the user's key file is missing or reading it throws IOException.
     */
    public byte[] readUserKey(String userName, String password)
    {
        File file = getUserKeyFile(userName);
        if (file.exists())
        {
            char[] userKey = password.toCharArray();
            try
            {
                return getInstance().readEncryptedFile(file, userKey);
            }
            catch (IOException e)
            {
                Logger.logError(e);
            }
        }
        return null;
    }

    /**
     * Walks backwards so that removing an entry does not skip the one after it.
     */
    public void removeUnloaded(SmartList<? extends PatientSession> entities)
    {
        for (int i = entities.size() - 1; i >= 0; i--)
        {
            if (entities.get(i).isLoaded() == false)
            {
                entities.remove(i);
            }
        }
    }

    /**
     * Prunes cleared wrappers first, so the size check counts only live entries. Duplicates,
     * judged by contains, are ignored. A sixth distinct listener for one type is logged together
     * with the full list.
     */
    public void addPreferenceListener(Selectable listener, long preferenceType)
    {
        synchronized (preferenceListeners)
        {
            removeDeadPreferenceListeners(preferenceType);
            SmartList<Selectable> listeners = preferenceListeners.get(preferenceType);
            if (listeners == null)
            {
                listeners = new SmartList<Selectable>();
                preferenceListeners.put(preferenceType, listeners);
            }

            if (listeners.contains(listener) == false)
            {
                listeners.add(listener);
            }

            if (listeners.size() > 5)
            {
                AppLogger.logInfo("Got a lot of listeners for preference type " + preferenceType);
                CollectionUtils.logCollection(listeners);
            }
        }
    }

    /**
     * The flag is set before the subclass shutdown runs, so hasDatabases and hasDatabaseId already
     * report false while it is in progress.
     */
    public final void shutdown(boolean threaded)
    {
        uninitialised.set(true);
        applyShutdown(threaded);
    }

    /**
     * Each call registers a new wrapper. removeDeadPreferenceListeners drops it once its referent
     * is cleared, and removePreferenceListener matches it through get().
     */
    public void addWeakPreferenceListener(Selectable listener, long preferenceType)
    {
        addPreferenceListener(new WeakObserverRef(listener), preferenceType);
    }

    /**
     * An entry that is not open counts as success. Otherwise the entry is removed from both the
     * list and the type cache under the lock, and the result of releaseDatabase is returned.
     */
    public boolean uninitialiseDatabase(int databaseType)
    {
        DatabaseEntry entry = findDatabaseById(databaseType);
        if (entry == null)
        {
            Logger.log("Not unitialising DB " + databaseType + " as it's not currently initialised");
            return true;
        }

        synchronized (databases)
        {
            knownDatabaseIds.remove(databaseType);
            databases.remove(entry);
        }
        return releaseDatabase(entry);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while other threads open or
     * release entries.
     */
    public SmartList<DatabaseEntry> getDatabases()
    {
        synchronized (databases)
        {
            return new SmartList<DatabaseEntry>(databases);
        }
    }

    public void addEntityListener(StorableListener listener, int entityId)
    {
        addEntityListenerAt(listener, entityId, false);
    }

    /**
     * Reads the encrypted key file when it exists and otherwise falls back to readDatabaseBytes.
     * Bytes are turned into text with the platform default charset.
     */
    public String readDatabaseKey(String databaseName, String userName, char[] userKey, int databaseType)
            throws IOException
    {
        File file = new File(getEntityFilePath(databaseName, userName));
        boolean exists = file.exists();
        byte[] keyBytes;
        if (exists == true)
        {
            keyBytes = readEncryptedFile(file, userKey);
        }
        else
        {
            keyBytes = readDatabaseBytes(databaseName, userName, userKey);
        }

        String key = null;
        if (keyBytes != null)
        {
            key = new String(keyBytes);
            // Keys of database types 1 and 3 are expected to be hex.
            if ((databaseType == 3 || databaseType == 1) && StringUtils.isHexString(key) == false)
            {
                // For types 1 and 3 a non-hex key deletes the key file and logs the byte and
                // character lengths. The key text is still returned.
                int bytesLength = keyBytes.length;
                int keyLength = key.length();
                Charset charset = Charset.defaultCharset();
                FileUtils.deleteFile(file);
                Logger.logWarning("Device-based DB Key isn't hex when it should be. KeyBytesLength: [" + bytesLength
                        + "] KeyLength (expect 64): [" + keyLength + "] KeyFileExists: ["
                        + exists + "] DefaultCharset: [" + charset + "]");
            }
        }
        else if (databaseType == 3 || databaseType == 1)
        {
            // For types 1 and 3 a failed read also deletes the key file; null is returned.
            FileUtils.deleteFile(file);
            Logger.logWarning("Failed to read encryption key from file. deviceIdForEncryption = "
                    + AppState.getDeviceIdForEncryption() + ", deviceIdForMessaging = "
                    + AppState.getDeviceIdWithSuffix());
        }
        return key;
    }

    /**
     * Example: incoming A and B; local A clean, B dirty, C clean. B is dropped from the save set,
     * C is deleted, and A is saved over the local copy. A failed delete returns false before
     * anything is saved, and an empty save set returns true.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends ClinicalEntity & Storable> boolean replaceEntities(int entityId, SmartList<T> entities)
    {
        // Dirty local entities are kept as they are; clean ones missing from the given list are deleted.
        HashMap byUniqueId = ClinicalEntity.keyByUniqueId(entities);
        SmartList<T> existing = loadAllEntities(entityId);
        SmartList<T> removed = new SmartList<T>();
        int size = existing.size();
        for (int i = 0; i < size; i++)
        {
            T entity = existing.get(i);
            String uniqueId = entity.getUniqueId();
            if (entity.getDirty())
            {
                byUniqueId.remove(uniqueId);
            }
            else if (byUniqueId.containsKey(uniqueId) == false)
            {
                removed.add(entity);
            }
        }

        if (deleteAll(removed) == false)
        {
            return false;
        }

        SmartList toSave = new SmartList(byUniqueId.values());
        if (SmartList.isEmpty(toSave))
        {
            return true;
        }
        return persistStorables(toSave);
    }

    /**
     * Removes every preference listener for all types.
     */
    public void clearPreferenceListeners()
    {
        synchronized (preferenceListeners)
        {
            preferenceListeners.clear();
        }
    }

    /**
     * Checks for the user's database file under the user directory name.
     */
    public boolean databaseFileExists(String userName)
    {
        String dbPath = buildPath(userName, getUserPath());
        File file = getDatabaseFile(getUserDirectoryName(), dbPath);
        return file.exists();
    }

    /**
     * Removes every entity listener, including the -1 entries.
     */
    public void clearEntityListeners()
    {
        synchronized (entityListeners)
        {
            entityListeners.clear();
        }
    }

    /**
     * Private-storage form of getUserPath, used as the base of getReferenceDirectory.
     */
    public String getPrivateUserPath()
    {
        File file = new File(getUserPath());
        return FileStore2.getInstance().toPrivateFile(file).getAbsolutePath();
    }

    /**
     * Removes every entry equal to the listener, and every weak wrapper whose referent equals it,
     * then drops the type's key once its list is empty.
     */
    public void removePreferenceListener(Selectable listener, long preferenceType)
    {
        synchronized (preferenceListeners)
        {
            removeDeadPreferenceListeners(preferenceType);
            SmartList<Selectable> listeners = preferenceListeners.get(preferenceType);
            if (listeners != null)
            {
                for (int i = listeners.size() - 1; i >= 0; i--)
                {
                    Selectable current = listeners.get(i);
                    if (listener.equals(current))
                    {
                        listeners.remove(i);
                    }
                    else if (current instanceof WeakObserverRef
                            && StringUtils.objectsEqual(listener, ((WeakObserverRef) current).get()))
                    {
                        listeners.remove(i);
                    }
                }

                if (listeners.isEmpty())
                {
                    preferenceListeners.remove(preferenceType);
                }
            }
        }
    }

    /**
     * Only the list for the given id is searched, so a listener added under -1 must be removed
     * with -1.
     */
    public void removeEntityListener(StorableListener listener, int entityId)
    {
        synchronized (entityListeners)
        {
            SmartList<StorableListener> listeners = entityListeners.get(entityId);
            if (listeners != null)
            {
                listeners.remove(listener);
                if (listeners.isEmpty())
                {
                    entityListeners.remove(entityId);
                }
            }
        }
    }

    /**
     * Derives the database key from the cached username and the given password, then checks it
     * against the type-0 key file.
     */
    public boolean checkPassword(char[] password)
    {
        return checkKey(LogonManager2.getDbKey(SecureTextBuffer.create(AppState.getUsername(), password, null)));
    }

    /**
     * The old password must first decrypt a key that matches the entry's tag, or false is returned
     * and nothing changes. For a type-0 entry the session key and the stored password hash are
     * reset before re-encryption. The same key is then encrypted with the new derived key and
     * written over the key file's path.
     */
    public boolean changeDatabasePassword(char[] newPassword, char[] oldPassword, DatabaseEntry entry)
    {
        FileStore3 fileStore = FileUtils2.getFileStore();
        ByteCipher cipher = SessionHolder.getSession();
        String displayName = entry.getDisplayName();
        String label = entry.getLabel();
        String path = getInstance().getEntityFilePath(displayName, label);
        String userName = AppState.getUsername();
        byte[] key = readKeyFile(entry, LogonManager2.getDbKey(SecureTextBuffer.create(userName, oldPassword, null)));
        if (verifyKey(entry, key) == false)
        {
            return false;
        }

        char[] newKey = LogonManager2.getDbKey(SecureTextBuffer.create(userName, newPassword, null));
        if (entry.getType() == 0)
        {
            LogonManager2.setSessionKey(userName);
            PasswordHashStore.clear(userName);
        }

        try
        {
            byte[] encrypted = cipher.encrypt(key, newKey);
            if (encrypted == null)
            {
                AppLogger.reportMessage("Failed to encrypt database " + displayName + " with new key.");
                return false;
            }
            fileStore.writeFile(encrypted, path);
        }
        catch (IOException e)
        {
            Logger.logError(e);
            return false;
        }

        AppLogger.logInfo("Successfully re-encrypted database " + displayName);
        return true;
    }

    /**
     * Searches type 3 with a key built from the code. Type 3 maps to CachedData2 in entityForId,
     * which findCachedData relies on when it casts.
     */
    private SmartList<BaseEntity> findReferenceDataCandidates(String code)
    {
        return loadEntitiesByTerm(3, CachedData2.makeUserImageKey(code));
    }

    /**
     * The term search can return near matches, so each candidate is checked with matchesUserImage
     * and the first that passes is returned.
     */
    public CachedData2 findCachedData(String code)
    {
        SmartList<BaseEntity> candidates = findReferenceDataCandidates(code);
        int size = candidates.size();
        for (int i = 0; i < size; i++)
        {
            CachedData2 data = (CachedData2) candidates.get(i);
            if (data.matchesUserImage(code))
            {
                return data;
            }
        }
        return null;
    }

    /**
     * Loads by unique id with no filter, giving null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    public <T extends Storable> T findEntity(int entityId, String uniqueId)
    {
        return (T) loadFirstEntity(entityId, uniqueId, null);
    }

    /**
     * Hashes the cached username with the password and compares the result with the type-0 tag. An
     * empty hash gives false.
     */
    public boolean verifyPassword(char[] password)
    {
        String hash = PasswordHashStore.computeHash(AppState.getUsername(), password);
        if (StringUtils.isEmptyString(hash))
        {
            return false;
        }
        return DatabaseEntry.getTagForType(0).equals(hash);
    }

    public abstract boolean checkEntityKey(DatabaseEntry entry, String idString) throws Exception;

    /**
     * The key file uses the same display-name and label pairing as readKeyFile.
     */
    public File getKeyFile(DatabaseEntry entry)
    {
        String label = entry.getLabel();
        String displayName = entry.getDisplayName();

        return new File(getEntityFilePath(displayName, label));
    }

    /**
     * A null uniqueId is skipped by addNonNull, which leaves the list empty. loadEntitiesWith then
     * returns an empty list, and the result is null.
     */
    public Storable loadFirstEntity(int entityId, String uniqueId, RecordFilter filter)
    {
        SmartList<String> uniqueIds = new SmartList<String>();
        uniqueIds.addNonNull(uniqueId);
        SmartList<? extends Storable> loaded = loadEntitiesWith(entityId, uniqueIds, filter);
        return CollectionUtils.isNullOrEmpty(loaded) == false ? loaded.first() : null;
    }

    /**
     * The old file is deleted first, and a failed delete returns without writing. A write failure
     * is only logged.
     */
    public void writeReferenceVersion(int newVersion)
    {
        File file = new File(getReferenceDirectory(), versionFileName);
        boolean deleted = FileUtils.deleteFile(file);
        if (deleted == false)
        {
            Logger.log("Failed to delete the reference version file");
            return;
        }
        SmartList<String> lines = SmartList.singleton(String.valueOf(newVersion));

        try
        {
            FileUtils.writeLines(lines, file);
        }
        catch (IOException e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Round-trips the text through the database charset and compares. A character the charset
     * cannot hold is replaced when encoding, so the decoded text differs and the result is false.
     * An empty charset name gives true, and an unsupported charset is logged and leaves the result
     * at true.
     */
    public boolean canEncode(String text)
    {
        if (AppState.getOsName().equals("iOS"))
        {
            Logger.logWarning("Warning: Calling this method does not always work on iOS. We should be using the method on PxStringUtilExtension.swift");
        }

        boolean result = true;
        String encoding = AppState.getDbCharset();
        if (StringUtils.isEmptyString(encoding))
        {
            return true;
        }

        try
        {
            byte[] bytes = text.getBytes(encoding);
            result = text.equals(new String(bytes, encoding));
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.logError(e);
        }
        return result;
    }

    /**
     * Built on the private user path, unlike getReferenceFileName, which uses the plain user path.
     */
    public String getReferenceDirectory()
    {
        return buildPath("reference\\", getPrivateUserPath());
    }

    public String getReferenceFileName()
    {
        return buildPath("reference\\", getUserPath());
    }

    /**
     * Loads every record of the type and keeps only the loaded ones.
     */
    @SuppressWarnings("unchecked")
    public <T extends PatientSession> SmartList<T> loadAllLoaded(int entityId)
    {
        SmartList entities = loadAllEntities(entityId);
        removeUnloaded(entities);
        return entities;
    }

    /**
     * Walks the entity ids that DatabaseEntry gives for maxTableId, skips tables that are not
     * ready in this store, and stops with false at the first table whose needsUpdate returns
     * false. In the dev environment an integrity check runs after all tables. The store is closed
     * in every case.
     */
    public boolean indexReferenceDatabase(File file, int maxTableId)
    {
        DataStore winSt = openDataStore(file);
        try
        {
            int[] entities = DatabaseEntry.getEntityIdsForType(maxTableId);
            for (int i = 0; i < entities.length; i++)
            {
                int entityId = entities[i];
                DatabaseTableTask table = DatabaseService.getInstance().getEntityById(entityId);
                if (table.isReady(winSt) == false)
                    continue;
                AppLogger.logInfo("Indexing " + table.getName());
                boolean indexed = table.needsUpdate(winSt);
                if (indexed == false)
                {
                    AppLogger.reportMessage("Failed to index " + table.getName());
                    return false;
                }
            }

            if (AppState.isDevEnvironment())
            {
                Logger.log("Doing integrity check on the indexed reference database...");
                DbUtils.logIntegrityCheck(winSt);
            }

            return true;
        }
        finally
        {
            DatabaseQueries.closeQuietly(winSt);
        }
    }

    /**
     * Needs the cached username. Without it the call is reported and returns false rather than
     * checking any path.
     */
    public boolean localDatabaseExists(String name, String organisationName)
    {
        String loginName = AppState.getUsername();
        if (loginName != null)
        {
            String dbPath = buildPath(loginName, getUserPath());
            File file = RecordService.getDatabaseFile(
                    getStaffDirectory() + DatabaseQueries.concatTrimmed(name, organisationName), dbPath);
            return file.exists();
        }
        else
        {
            AppLogger.reportMessage("Username has not been cached. Cannot look for local DB.");
            return false;
        }
    }

    public DatabaseEntry openDatabaseWithKey(String userName, String tag, int entityId)
    {
        return openDatabaseInternal(userName, null, tag, entityId);
    }

    /**
     * Checks free space before and after opening. A new entry is added to the list only if it is
     * not already there, then any missing columns are added. A null entry from the subclass is
     * returned unchanged.
     */
    private DatabaseEntry openDatabaseInternal(String userName, char[] dbPassword, String tag, int entityId)
    {
        ReferenceDbUpdater.checkFreeSpace();

        DatabaseEntry dbEntity = createDatabaseEntry(userName, dbPassword, tag, entityId);

        if (dbEntity != null)
        {
            synchronized (databases)
            {
                databases.addIfAbsent(dbEntity);
            }

            addMissingColumns(dbEntity);
        }

        ReferenceDbUpdater.checkFreeSpace();

        return dbEntity;
    }

    /**
     * When the id changes, any stored record already under the new id is removed before the tag is
     * set and the original id recorded. The entity is saved in both cases.
     */
    public void renameEntity(BaseEntity entity, String newUniqueId)
    {
        if (entity.getUniqueId().equals(newUniqueId) == false)
        {
            entity.setOriginalUniqueId(newUniqueId);
            int entityId = entity.getRevision();
            removeEntityRecords(entityId, SmartList.singleton(newUniqueId));
            setTagForEntity(entityId, newUniqueId);
            ClinicalEntity.recordOriginalId(entity);
        }

        saveStorable(entity);
    }

    // Hook for subclasses; does nothing by default.
    public void onTablesCreated(SmartList<DatabaseTableTask> tables, DatabaseEntry entry)
    {
    }

    public abstract boolean isKnownDatabase(String path);

    public abstract String getStoredValue(int tableId, String key, String fallback);

    public abstract String findStoredValue(int tableId, String key, String fallback);

    public abstract void dropEntityCache(int tableId);

    /**
     * Returns early when the buffer has no title or no secret. If the key file exists, its
     * decrypted text is compared with the title and a mismatch is only logged. Otherwise the
     * title's bytes are written encrypted with the derived user key.
     */
    public void checkDbKey(int entityId, SecureTextBuffer entry)
    {
        String dbKey = entry.getTitle();
        if (StringUtils.isEmptyString(dbKey) == true || entry.hasSecret() == false)
            return;
        char[] userKey = LogonManager2.getDbKey(entry);
        DatabaseEntry dbEntity = DatabaseEntry.getByType(entityId);
        File file = getKeyFile(dbEntity);
        if (file.exists() == true)
        {
            try
            {
                byte[] saltKey = readEncryptedFile(file, userKey);
                String keyFromFile = new String(saltKey);
                if (dbKey.equals(keyFromFile) == false)
                {
                    Logger.logWarning("dbKey mismatch between file and server.");
                }
            }
            catch (IOException e)
            {
                Logger.logError(e);
            }
        }
        else
        {
            writeEncryptedFile(file, dbKey.getBytes(), userKey);
        }
    }

    /**
     * A HashSet drops duplicate strings; getStringList keeps them in fill order.
     */
    public HashSet<String> getStringSet(int serviceId)
    {
        HashSet<String> strings = new HashSet<String>();
        fillStrings(serviceId, strings);
        return strings;
    }

    public boolean deleteStorable(Storable entity)
    {
        return deleteWith(entity, null);
    }

    public SmartList<String> getStringList(int entityId)
    {
        SmartList<String> strings = new SmartList<String>();
        fillStrings(entityId, strings);
        return strings;
    }

    /**
     * When no table is given, the entity's own table is looked up.
     */
    public boolean deleteWith(Storable entity, DatabaseTableTask table)
    {
        if (table == null)
        {
            table = DatabaseEntry.findEntityFor(entity);
        }

        // The entity is marked deleted and listeners notified only when the table matches it.
        boolean isRelevant = table.matches(entity);
        if (isRelevant == true)
        {
            entity.setDeletedFlag(true);
            notifyStorable(entity);
        }

        return isRelevant;
    }

    public String getUserDirectoryName()
    {
        return "S1MOBILEUSER";
    }

    /**
     * Rows come from the table's getDefaults; getKeyStrings joins each row into one string.
     */
    public SmartList<SmartList<Object>> getKeyRows(int entityId)
    {
        DatabaseTableTask table = getTable(entityId);
        SmartList<SmartList<Object>> rows = table.getDefaults();
        return rows;
    }

    /**
     * Goes through saveAll, which marks every entity deleted and notifies only when the table's
     * matchesAll check passes.
     */
    public boolean deleteAll(SmartList<? extends Storable> entities)
    {
        return saveAll(entities, null);
    }

    public SmartList<? extends Storable> loadEntities(int entityId, SmartList<String> uniqueIds)
    {
        return loadEntitiesWith(entityId, uniqueIds, null);
    }

    /**
     * An empty term on the "SearchString" field; deleteAllOfEntity uses this to fetch every record
     * of a type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> searchEntities(int entityId)
    {
        SmartList<T> entities = (SmartList<T>) searchByField(entityId, "", "SearchString");
        return entities;
    }

    /**
     * A null or empty list gives true without notifying. With no table given, the first entity's
     * table checks the whole list.
     */
    public boolean saveAll(SmartList<? extends Storable> entities, DatabaseTableTask table)
    {
        if (CollectionUtils.isNullOrEmpty(entities) == true)
            return true;

        if (table == null)
        {
            table = DatabaseEntry.findEntityFor(entities.first());
        }

        boolean sameRevision = table.matchesAll(entities);
        if (sameRevision)
        {
            notifyStorables(entities);
        }

        return sameRevision;
    }

    /**
     * Every entity is flagged deleted before the single notifyUpdated call, so listeners see the
     * flags already set.
     */
    private void notifyStorables(SmartList<? extends Storable> entities)
    {
        for (int i = 0; i < entities.size(); i++)
        {
            Storable entity = entities.get(i);
            entity.setDeletedFlag(true);
        }
        notifyUpdated(entities);
    }

    /**
     * Uses each key row's joined text as a unique id and deletes those ids in batches.
     */
    public void deleteStrings(int entityId)
    {
        SmartList<String> strings = getKeyStrings(entityId);
        deleteInBatches(strings, entityId);
    }

    public boolean isUninitialised()
    {
        return uninitialised.get();
    }

    /**
     * All unique ids are collected from the list, and the entity id comes from the first entity.
     * For type 0 each deleted id is logged.
     */
    public void deleteEntities(SmartList<? extends BaseEntity> entities)
    {
        if (CollectionUtils.isNullOrEmpty(entities) == true)
        {
            return;
        }

        int entityId = entities.first().getRevision();
        SmartList<String> uniqueIds = new SmartList<String>();
        int size = entities.size();
        for (int i = 0; i < size; i++)
        {
            String uniqueId = entities.get(i).getUniqueId();
            uniqueIds.add(uniqueId);
        }

        removeEntityRecords(entityId, uniqueIds);

        if (entityId == 0)
        {
            for (int i = 0; i < uniqueIds.size(); i++)
            {
                String deleted = uniqueIds.get(i);
                AppLogger.logInfo("Deleted patient with uniqueId = " + deleted);
            }
        }

        // The entity id comes from the first entity. Entities are marked deleted and listeners
        // notified only when this type has listeners.
        SmartList<StorableListener> listeners = getListeners(entityId);
        if (CollectionUtils.isNullOrEmpty(listeners) == false)
        {
            for (int i = 0; i < size; i++)
            {
                entities.get(i).setDeletedFlag(true);
            }

            notifyUpdated(entities);
        }
    }

    public SmartList<? extends Storable> loadEntities2(int entityId, SmartList<String> uniqueIds)
    {
        return loadEntitiesWith(entityId, uniqueIds, null);
    }

    /**
     * SmartList.batches splits the ids with a size of 10, and each batch goes to the private
     * deleteEntities. For type 0 the patient list cache is invalidated once after all batches, and
     * only when there was at least one batch.
     */
    public void deleteInBatches(SmartList<String> uniqueIds, int entityId)
    {
        ArrayList<SmartList<String>> batches = SmartList.batches(uniqueIds, 10);
        int size = batches.size();
        for (int i = 0; i < size; i++)
        {
            deleteEntities(batches.get(i), entityId);
        }

        if (entityId == 0 && CollectionUtils.isNullOrEmpty(batches) == false)
        {
            PatientListCache.invalidate();
        }
    }

    /**
     * Key file under the fixed user directory name, at the user's built path.
     */
    public File getUserKeyFile(String userName)
    {
        String path = getEntityFilePath("S1MOBILEUSER", buildPath(userName, getUserPath()));
        return new File(path);
    }

    /**
     * A null or empty id list returns a new empty list without touching the table.
     */
    public SmartList<? extends Storable> loadEntitiesWith(int entityId, SmartList<String> uniqueIds, RecordFilter filter)
    {
        if (CollectionUtils.isNullOrEmpty(uniqueIds))
        {
            return new SmartList<Storable>();
        }

        DatabaseTableTask table = getTable(entityId);
        SmartList<? extends Storable> loaded = table.createRecords(uniqueIds, filter);

        return loaded;
    }

    /**
     * Reloads by the recorded original unique id when there is one, otherwise by the current id. A
     * null argument gives null.
     */
    public <T extends ClinicalEntity & Storable> T reloadEntity(T runningTask)
    {
        if (runningTask == null)
            return null;
        int entityId = runningTask.getRevision();
        String uniqueId = runningTask.getUniqueId();
        String parentId = ClinicalEntity.findOriginalUniqueId(runningTask);
        parentId = parentId != null ? parentId : uniqueId;
        return findEntity(entityId, parentId);
    }

    /**
     * Returns the argument itself when it is null or empty. Otherwise the ids are loaded as the
     * first element's type.
     */
    @SuppressWarnings("unchecked")
    public <T extends ClinicalEntity & Storable> SmartList<T> reloadEntities(SmartList<T> tasks)
    {
        if (SmartList.isEmpty(tasks))
        {
            return tasks;
        }

        int entityId = tasks.first().getRevision();
        SmartList<String> uniqueIds = ClinicalEntity.uniqueIdsOf(tasks);
        return (SmartList<T>) loadEntities(entityId, uniqueIds);
    }

    public abstract byte[] readEncryptedFile(File file, char[] userKey) throws IOException;

    public abstract DataReader openReader(String path, int entityId) throws Exception;

    @Deprecated
    public abstract <T extends Storable> SmartList<T> loadEntitiesByTerm(int entityId, String identifier);

    public abstract boolean hasEntityMatch(int entityId, String identifier);

    public abstract boolean deleteEntityMatch(int entityId, String identifier);

    public boolean supportsNotifications()
    {
        return true;
    }

    /**
     * A listener already in the type's list is not moved. With atFront it is inserted at index 0,
     * so it is notified first among that type's own listeners. Listeners registered under -1 still
     * come after all of them in getListeners. A sixth listener for a type is logged together with
     * the list.
     */
    public void addEntityListenerAt(StorableListener listener, int entityId, boolean atFront)
    {
        synchronized (entityListeners)
        {
            SmartList<StorableListener> listeners = entityListeners.get(entityId);
            if (listeners == null)
            {
                listeners = new SmartList<StorableListener>();
                entityListeners.put(entityId, listeners);
            }

            if (listeners.contains(listener) == false)
            {
                if (atFront == true)
                {
                    listeners.add(0, listener);
                }
                else
                {
                    listeners.add(listener);
                }
            }

            if (listeners.size() > 5)
            {
                AppLogger.logInfo("Got a lot of listeners for entity " + entityId);
                CollectionUtils.logCollection(listeners);
            }
        }
    }

    public abstract void registerDatabase(DatabaseEntry entry);

    public abstract void applyShutdown(boolean threaded);

    public abstract boolean isReady();

    public abstract DataStore openDataStore(File key);

    public abstract SmartList<? extends Storable> searchByField(int entityId, String search, String field);

    public String getReferenceDirectoryName()
    {
        return "S1MOBILEREFERENCE";
    }

    public String getStaffDirectory()
    {
        return "S1MOBILESTAFF";
    }

    public String getOrganisationDirectory()
    {
        return "S1MOBILEORGANISATION";
    }

    public String getDeviceDirectory()
    {
        return "S1MOBILEDEVICE";
    }

    public abstract SmartList<? extends Storable> findEntitiesByValues(int entityId, HashMap<String, Object> values);

    public abstract <T extends Storable> SmartList<T> loadEntitiesIn(int entityId, Collection<String> filter,
            String filterField);

    /**
     * Joins each row's values by toString with no separator. For example, a row holding 12 and
     * "AB" gives "12AB", and an empty row gives "".
     */
    public SmartList<String> getKeyStrings(int entityId)
    {
        SmartList<SmartList<Object>> rows = getKeyRows(entityId);
        int size = rows.size();
        SmartList<String> out = new SmartList<String>(size);
        for (int i = 0; i < size; i++)
        {
            SmartList<Object> row = rows.get(i);
            int len = row.size();
            String current = "";
            for (int j = 0; j < len; j++)
            {
                Object obj = row.get(j);
                String line = obj.toString();
                current += line;
            }

            out.add(current);
        }
        return out;
    }

    public abstract String getUserPath();

    public abstract String buildPath(String userName, String userDirectory);

    public abstract String getEntityFilePath(String databaseName, String userName);

    public abstract DataStore openEntryStore(DatabaseEntry entry) throws Exception;

    public abstract boolean changeEntityKey(DatabaseEntry entry, String key);

    public abstract boolean restoreDatabase(File file, String first, String second, String third, String fourth);

    public abstract boolean copyDatabase(String first, String second, String third);

    public abstract String formatDateTime(DateTime dateTime);

    public abstract String resolveTableName(String name);

    public abstract SmartList<String> findUniqueIdsChangedSince(int entityId, DateTime since);

    public abstract void removeEntityRecords(int entityId, SmartList<String> uniqueIds);

}
