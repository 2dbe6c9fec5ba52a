/*
 * Gives the storage service many alternative method names, each forwarding its arguments unchanged
 * to one inherited RecordService method and returning that method's result. The groups run from
 * single lookups by type and unique id, through lists by type, search term, id set or column
 * values, to change flags, counts and ids, plain SQL readers, saving and deleting, and user files
 * and keys. No fields are declared, so every call reads or changes state that RecordService owns.
 * A few members do more than forward: listAll and getRowsByUid copy their results into a new list,
 * getWithoutSearchTokens builds its own filter, hasKeyFor turns failures into false, and
 * checkDeviceKey and deleteUserData combine several calls. Subclasses must supply createTable,
 * deleteStorageFiles and getStorablePath.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * The storage service under the name most callers use. RecordService holds the service itself;
 * this class adds the names its callers reach it by, each handing over to the RecordService
 * method that does the work.
 */
public abstract class DatabaseService extends RecordService
{
    /**
     * Static, so callers reach the service without holding an instance; the object comes from
     * RecordService.getInstance.
     */
    public static DatabaseService getDatabaseService()
    {
        return getInstance();
    }

    /**
     * Goes through createInstance rather than getInstance, so it does not return the object
     * getDatabaseService gives unless createInstance itself does.
     */
    public DatabaseService createNewInstance()
    {
        return createInstance();
    }

    // One entity by type and unique id; null when none is stored.

    public <T extends Storable> T findById(int entityId, String uniqueId)
    {
        // T is chosen by the caller's assignment; nothing in this class checks that entityId
        // matches that type.
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findByKey(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findByUniqueId(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findRecord(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findStorable(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getStorable(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getEntity(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getEntityById(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T loadStorable(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T entityByUniqueId(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getRecord(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getById(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findByTypeAndUid(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T loadByUid(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findEntityByUid(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findEntityById(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getEntityByUid(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findEntityByUniqueId(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findOfType(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findEntityByKey(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findDatabaseById(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getCachedEntity(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T getCachedObject(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public <T extends Storable> T findCachedData(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    /**
     * No entity is built here; the result is whatever findEntity returns for the type and id pair.
     */
    public <T extends Storable> T createStorable(int entityId, String uniqueId)
    {
        return findEntity(entityId, uniqueId);
    }

    public boolean containsStorable(int entityId, String uniqueId)
    {
        // True exactly when findEntity returns non-null, so answering loads the whole entity.
        return findEntity(entityId, uniqueId) != null;
    }

    public <T extends ClinicalEntity & Storable> T findCached(T entity)
    {
        // The bound requires T to be both ClinicalEntity and Storable, and reloadEntity's result
        // comes back as the same static type as the argument.
        return reloadEntity(entity);
    }

    // Every entity of a type.

    public <T extends Storable> SmartList<T> getAll(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getEntitiesOfType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getAllOfType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> listEntities(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> loadAllOfType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getEntitiesByType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getEntities(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> loadAll(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getRecordsOfType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getAllEntities(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> loadRecords(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> findAll(int entityId)
    {
        return loadAllEntities(entityId);
    }

    /**
     * Has no type parameter, so callers that do not name the element type get a wildcard list
     * instead.
     */
    public SmartList<? extends Storable> entitiesOfType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> loadEntities(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> loadAllByType(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> listRecords(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> getAllMappings(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> loadPatientsFor(int entityId)
    {
        return loadAllEntities(entityId);
    }

    public <T extends Storable> SmartList<T> listAll(int entityId)
    {
        SmartList<T> list = new SmartList<T>();
        // The caller gets a SmartList object of its own, filled from loadAllEntities, so adding or
        // removing entries changes only that new list.
        list.addAll(this.<T>loadAllEntities(entityId));
        return list;
    }

    public <T extends Storable> SmartList<T> fetchPatientsByType(int entityId)
    {
        // Goes through listAll rather than straight to loadAllEntities, so it too returns a list
        // built in this call.
        return listAll(entityId);
    }

    public <T extends Storable> SmartList<T> queryValue(int entityId, int limit)
    {
        // The limit is passed on as given; no check for zero or negative values is made at this
        // level.
        return loadEntitiesWithLimit(entityId, limit);
    }

    // Entities whose search string holds a term (see loadEntitiesByTerm).

    public <T extends Storable> SmartList<T> findByIndex(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findAllByKey(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findAllByParent(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findAllBySearchString(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findAllByTag(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findByIndexKey(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findEntities(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findEntitiesByKey(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> queryByType(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> queryList(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> getEntities(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> entitiesByUid(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findAllByTypeAndUid(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> findRelated(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> loadChildRecords(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> searchEntities(int entityId, String term)
    {
        return loadEntitiesByTerm(entityId, term);
    }

    public <T extends Storable> SmartList<T> queryEntities(int entityId, int term)
    {
        // The number is turned into its decimal text before the search, so a term of 42 is
        // searched as "42".
        return loadEntitiesByTerm(entityId, String.valueOf(term));
    }

    public <T extends Storable> SmartList<T> getRowsByUid(int entityId, String term)
    {
        SmartList<T> list = new SmartList<T>();
        // Copies into a new list, as listAll does, rather than returning loadEntitiesByTerm's list
        // object.
        list.addAll(this.<T>loadEntitiesByTerm(entityId, term));
        return list;
    }

    public <T extends Storable> SmartList<T> findPatients(int entityId, String term)
    {
        // Uses loadAllMatching, not loadEntitiesByTerm like the term lookups above it.
        return loadAllMatching(entityId, term);
    }

    public boolean hasEntry(int entityId, String term)
    {
        // Returns hasEntityMatch's boolean without loading any entities here.
        return hasEntityMatch(entityId, term);
    }

    // Entities by their unique ids, by column values and by a column's values.

    public SmartList<? extends Storable> findByKeys(int entityId, SmartList<String> uniqueIds)
    {
        // Overloaded with the map version below; Java picks between them by the static type of the
        // second argument at compile time.
        return loadEntities(entityId, uniqueIds);
    }

    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> findBySearchTokens(int entityId, SmartList<String> uniqueIds)
    {
        // The cast is unchecked; because of erasure nothing is tested on this line, so a wrong
        // element type shows up only where an element is later used as T.
        return (SmartList<T>) loadEntities(entityId, uniqueIds);
    }

    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> findByKeys(int entityId, HashMap<String, Object> values)
    {
        // Object values go to findEntitiesByValues, while the String-valued queryEntities overload
        // goes to findEntitiesWithFlag instead.
        return (SmartList<T>) findEntitiesByValues(entityId, values);
    }

    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> findEntitiesMatching(int entityId, HashMap<String, Object> values)
    {
        return (SmartList<T>) findEntitiesByValues(entityId, values);
    }

    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> queryEntities(int entityId, HashMap<String, String> values)
    {
        // Chosen over queryEntities(int, int) whenever the second argument is a HashMap<String,
        // String>.
        return (SmartList<T>) findEntitiesWithFlag(entityId, values);
    }

    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> getWithoutSearchTokens(int entityId)
    {
        // A new map is built on each call, so no caller can change the filter another call uses.
        HashMap<String, String> values = new HashMap<String, String>();
        // The key must match the column name that findEntitiesWithFlag reads.
        values.put("SearchString", "");
        return (SmartList<T>) findEntitiesWithFlag(entityId, values);
    }

    public <T extends Storable> SmartList<T> loadByKey(int entityId, Collection<String> keys, String field)
    {
        // Many keys go in one call, with field naming the column they are matched against.
        return loadEntitiesIn(entityId, keys, field);
    }

    public <T extends Storable> SmartList<T> findByKey(int entityId, String key, String field)
    {
        // Wraps the single key with SmartList.singleton so single-key and many-key lookups share
        // loadEntitiesIn.
        return loadEntitiesIn(entityId, SmartList.singleton(key), field);
    }

    // Whether the stored entity holds local changes not yet saved to the server (false when it is
    // not stored or clean): null when that cannot be told. A download would overwrite such changes.

    public Boolean hasRecord(int entityId, String uniqueId)
    {
        // The Boolean return type admits null; assigning the result straight to a boolean throws
        // NullPointerException when it is null.
        return findEntityTag(entityId, uniqueId);
    }

    public Boolean hasLocalChanges(int entityId, String uniqueId)
    {
        return findEntityTag(entityId, uniqueId);
    }

    public Boolean getPatientState(int entityId, String uniqueId)
    {
        return findEntityTag(entityId, uniqueId);
    }

    public Boolean getEntityFlag(int entityId, String uniqueId)
    {
        return findEntityTag(entityId, uniqueId);
    }

    // Row counts, unique ids and the search index of a type.

    public long countRows(int entityId)
    {
        // The count comes back as a long from getEntityCount; the aliases below all return the
        // same value.
        return getEntityCount(entityId);
    }

    public long countTableRows(int entityId)
    {
        return getEntityCount(entityId);
    }

    public long getRowCount(int entityId)
    {
        return getEntityCount(entityId);
    }

    public long queryLong(int entityId)
    {
        return getEntityCount(entityId);
    }

    public long countRecords(int entityId)
    {
        return getEntityCount(entityId);
    }

    public SmartList<String> getIdList(int entityId)
    {
        // Returns getKeyStrings' list for the type as it comes.
        return getKeyStrings(entityId);
    }

    public SmartList<String> getPatientIds(int entityId)
    {
        return getKeyStrings(entityId);
    }

    public SmartList<String> getUniqueIds(int entityId)
    {
        return getKeyStrings(entityId);
    }

    public SmartList<String> getPatientUniqueIds(int entityId)
    {
        return getKeyStrings(entityId);
    }

    public SmartList<String> getIdsForType(int entityId)
    {
        return getKeyStrings(entityId);
    }

    public SmartList<String> getOldPatientIds(int entityId, DateTime before)
    {
        // The cutoff is passed to findUniqueIdsChangedSince unchanged.
        return findUniqueIdsChangedSince(entityId, before);
    }

    public HashMap<String, SmartList<String>> getIdsByKey(int entityId)
    {
        // Each key maps to a list of strings; the map is getEntityValueMap's, returned as it
        // comes.
        return getEntityValueMap(entityId);
    }

    public HashMap<String, SmartList<String>> getSearchTokenIndex(int entityId)
    {
        return getEntityValueMap(entityId);
    }

    public HashMap<String, SmartList<String>> getStringMap(int entityId)
    {
        return getEntityValueMap(entityId);
    }

    public HashMap<String, SmartList<String>> getTemplateIdLookup(int entityId)
    {
        return getEntityValueMap(entityId);
    }

    public String getTableName(int entityId)
    {
        // Every name in this group returns getEntityTableName's string for the type.
        return getEntityTableName(entityId);
    }

    public String getTaskName(int entityId)
    {
        return getEntityTableName(entityId);
    }

    public String getEntityName(int entityId)
    {
        return getEntityTableName(entityId);
    }

    public String getEncryptionKeyName(int entityId)
    {
        return getEntityTableName(entityId);
    }

    // Plain SQL against the database of a type.

    public DataReader executeQuery(String sql, int databaseType) throws Exception
    {
        // Any Exception from openReader passes straight to the caller; only hasKeyFor below
        // catches and logs.
        return openReader(sql, databaseType);
    }

    public DataReader query(String sql, int databaseType) throws Exception
    {
        return openReader(sql, databaseType);
    }

    public DataReader queryReader(String sql, int databaseType) throws Exception
    {
        return openReader(sql, databaseType);
    }

    public DataReader queryList(String sql, int databaseType) throws Exception
    {
        return openReader(sql, databaseType);
    }

    public DataReader runQuery(String sql, int databaseType) throws Exception
    {
        return openReader(sql, databaseType);
    }

    public DataStore getDatabaseFor(int databaseType) throws Exception
    {
        // Opens by database type, while openConnection and openDataStore open from a
        // DatabaseEntry.
        return openStore(databaseType);
    }

    public DataStore openConnection(DatabaseEntry entry) throws Exception
    {
        return openEntryStore(entry);
    }

    public DataStore openDataStore(DatabaseEntry entry) throws Exception
    {
        return openEntryStore(entry);
    }

    /**
     * Unlike the two-argument getEntityById, this one returns a table task built by the subclass's
     * createTable.
     */
    public DatabaseTableTask getEntityById(int entityId)
    {
        return createTable(entityId);
    }

    /**
     * Each concrete service decides how a type's table task is made.
     */
    public abstract DatabaseTableTask createTable(int entityId);

    public boolean hasKeyFor(DatabaseEntry entry, String tableName)
    {
        try
        {
            // Any Exception here is logged and reported as false, so a failed check looks the same
            // to the caller as a missing key.
            return checkEntityKey(entry, tableName);
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
            return false;
        }
    }

    public void collectDatabases(SmartList<DatabaseEntry> databases)
    {
        // Appends to the caller's list rather than replacing its contents.
        databases.addAll(getDatabases());
    }

    // Saving, deleting and renaming.

    public boolean save(Storable entity)
    {
        // The boolean from saveStorable is the only report of success or failure.
        return saveStorable(entity);
    }

    public boolean saveRecord(Storable entity)
    {
        return saveStorable(entity);
    }

    public boolean saveEntities(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean saveEntities(SmartList<? extends Storable> entities, DatabaseTableTask table, boolean multiThreaded)
    {
        // The table task and the multiThreaded flag go to applyAndNotify unchanged; the
        // one-argument saveEntities uses persistStorables instead.
        return applyAndNotify(entities, table, multiThreaded);
    }

    public boolean saveRecords(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean saveStorables(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean saveEvents(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean saveSearchEntities(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean updateAll(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean persistRefreshables(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean storeOrganisations(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean storeStaffRoles(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean storeMembershipTemplates(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean storeAll(int entityId, SmartList<? extends ClinicalEntity> entities)
    {
        // The raw cast lets a list of ClinicalEntity subtypes reach replaceEntities' parameter
        // type; the unchecked and raw warnings are suppressed for it.
        return replaceEntities(entityId, (SmartList) entities);
    }

    public boolean saveStorablesOfType(int entityId, SmartList<? extends ClinicalEntity> entities)
    {
        // Goes through storeAll(int, ...) so the raw cast lives in one place.
        return storeAll(entityId, entities);
    }

    public boolean replaceTableRows(int entityId, SmartList<? extends ClinicalEntity> entities)
    {
        return storeAll(entityId, entities);
    }

    public boolean replaceEntities(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean saveAll(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean addRecords(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean storeAll(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean updateStorables(SmartList<? extends Storable> entities)
    {
        return persistStorables(entities);
    }

    public boolean updateUniqueId(Storable entity, String newUniqueId)
    {
        // The entity and its new unique id are passed to updateStorable in that order.
        return updateStorable(entity, newUniqueId);
    }

    public boolean delete(Storable entity)
    {
        // Returns deleteStorable's boolean as the sole sign of success.
        return deleteStorable(entity);
    }

    public boolean removeStorable(Storable entity)
    {
        return deleteStorable(entity);
    }

    /**
     * deleteUserData as written below never returns null, so unboxing its Boolean here cannot
     * throw.
     */
    public boolean deletePatient(String userName)
    {
        // The one caller, a password reset, passes the user name: that user's local data goes.
        return deleteUserData(userName);
    }

    public void clearEntities(int entityId)
    {
        // Clears by type through deleteStrings; no unique id is involved.
        deleteStrings(entityId);
    }

    public void invalidateType(int entityId)
    {
        dropEntityCache(entityId);
    }

    public void invalidateEntry(int entityId, String uniqueId)
    {
        // Works on one entity, named by type and unique id, through setTagForEntity.
        setTagForEntity(entityId, uniqueId);
    }

    public void markNotDirty(int entityId, SmartList<String> uniqueIds)
    {
        // The whole list of unique ids goes to removeEntityRecords in one call.
        removeEntityRecords(entityId, uniqueIds);
    }

    public <T extends Storable> SmartList<T> getPendingItems(int entityId)
    {
        // Calls the inherited one-argument searchEntities, not the two-argument alias declared
        // above.
        return searchEntities(entityId);
    }

    public boolean processItems(SmartList<? extends Storable> entities)
    {
        // Hands the list to deleteAll and returns its boolean.
        return deleteAll(entities);
    }

    // Files, keys and versions.

    public File getUserDatabaseFile(String userName)
    {
        return getUserKeyFile(userName);
    }

    public String getUserDatabaseName(String userName)
    {
        // Builds the name from getPrivateUserPath, whereas deleteUserData builds its path from
        // getUserPath.
        return buildPath(userName, getPrivateUserPath());
    }

    public byte[] decryptFile(File file, char[] userKey) throws IOException
    {
        // An IOException from readEncryptedFile passes to the caller.
        return readEncryptedFile(file, userKey);
    }

    public byte[] readKeyBytes(String userName, String password)
    {
        // Takes the password as a String, while the other key methods here take char arrays.
        return readUserKey(userName, password);
    }

    public String readEncryptionKey(String databaseName, String userName, char[] userKey, int databaseType)
            throws IOException
    {
        return readDatabaseKey(databaseName, userName, userKey, databaseType);
    }

    public boolean changeKey(char[] newPassword, char[] oldPassword, DatabaseEntry entry)
    {
        // The new password comes first and the old one second, matching changeDatabasePassword's
        // order.
        return changeDatabasePassword(newPassword, oldPassword, entry);
    }

    /**
     * The PIN is right when it opens the user's PIN file, which holds the user database's key.
     */
    public boolean checkDeviceKey(char[] password)
    {
        // The PIN is checked for the user AppState currently holds, not for a name the caller
        // passes.
        String key = PinLogon.readEncryptedSetup(AppState.getUsername(), password);
        // A null from readEncryptedSetup counts as a wrong PIN; otherwise the match uses
        // String.equals, so it is exact and case-sensitive.
        return key != null && key.equals(DatabaseEntry.getTagForType(0));
    }

    public boolean hasUserData(String name, String organisationName)
    {
        return localDatabaseExists(name, organisationName);
    }

    public Boolean deleteUserData(String userName)
    {
        // The file is found from the user directory and a path built from the user name and
        // getUserPath.
        File databaseFile = getDatabaseFile(getUserDirectoryName(), buildPath(userName, getUserPath()));
        // Its folder goes with it: the user's role databases and their key files sit beside it.
        boolean deleted = FileUtils.deleteFile(databaseFile.getParentFile());
        // The folder delete has already run into deleted, so the key file delete always runs too;
        // the result is true only when both succeed, so folder false with key true gives false.
        return FileUtils.deleteFile(getUserKeyFile(userName)) && deleted;
    }

    public boolean renameDatabases(String id, String fromName, String toName)
    {
        // The id and both names go to copyDatabase in the same order.
        return copyDatabase(id, fromName, toName);
    }

    public boolean encryptDatabase(File file, String writeDbPath, String databaseName, String userName, String key)
    {
        // Returns restoreDatabase's boolean; the file, paths, user name and key pass through
        // unchanged.
        return restoreDatabase(file, writeDbPath, databaseName, userName, key);
    }

    public boolean wipeAllData()
    {
        // The work is left to the subclass's deleteStorageFiles.
        return deleteStorageFiles();
    }

    public abstract boolean deleteStorageFiles();

    public String getDataPath(String userName)
    {
        // Uses File.getParent, which gives null when the key file's path has no parent part.
        return getUserKeyFile(userName).getParent();
    }

    public abstract String getStorablePath(String userName);

    public int getReferenceVersion()
    {
        // Returns readReferenceVersion's int unchanged.
        return readReferenceVersion();
    }

    public boolean isReferenceDataLoaded()
    {
        // True when hasRequiredVersion says so; no version number is compared here.
        return hasRequiredVersion();
    }

    public boolean isStringRoundTripSafe(String text)
    {
        // The answer is canEncode's for the given text.
        return canEncode(text);
    }

    public String formatDate(DateTime dateTime)
    {
        // Formats through formatDateTime; no format is chosen here.
        return formatDateTime(dateTime);
    }

    public void addPreferenceListenerWrapper(Selectable listener, long preferenceType)
    {
        // The listener and the long preference type go to addWeakPreferenceListener unchanged.
        addWeakPreferenceListener(listener, preferenceType);
    }
}
