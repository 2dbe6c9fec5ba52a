/*
 * Maps the generic storage calls of DatabaseService onto SQL over one file per database type,
 * passing key files, paths, connections and the file store to abstract platform hooks.
 * createDatabaseEntry opens a database by finding or making its key, registering the entry,
 * loading it and readying its tables; any failure goes to handleInitFailure and gives null. The
 * entity queries use two helpers, select and selectRows. Each resolves the type's prototype and
 * database, opens a store, runs a parameterised statement, closes the store in finally, and logs
 * errors. Unsaved work is read from the Dirty column.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The storage service over SQL databases. Each database type is one file under the user path;
 * each entity type is one table in it, named after the entity class. The platform supplies the
 * connections, the key files and the file store for large records.
 */
public abstract class DatabaseAccess extends DatabaseService
{
    /**
     * Returns the SQLCipher Android library's version constant.
     */
    public static String getCipherKey()
    {
        return SQLiteDatabase.SQLCIPHER_ANDROID_VERSION;
    }

    /**
     * Appends a test that the flag bits are set in the column, e.g. "(Flags & 4) = 4".
     */
    public static void appendBitAnd(StringBuilder sql, String column, int flag)
    {
        // The flag is written into the SQL as a number, so a flag of 0 gives "(Flags & 0) = 0",
        // which holds for every row.
        sql.append("(").append(column).append(" & ").append(flag).append(") = ").append(flag);
    }

    public abstract void writeKey(File file, byte[] key, char[] passcode);

    public abstract byte[] createKey(String nameHash, String directoryHash, char[] password) throws IOException;

    public abstract byte[] readKey(File file, char[] password);

    public abstract void resetVersion(boolean negotiated);

    public abstract String resolvePath(String nameHash, String directoryHash);

    public abstract void deleteEntity(int entityType, String uniqueId);

    public abstract boolean exportToEncryptedDb(File outputFile, String writeDbPath, String databaseName, String username,
            String encryptionKey);

    public abstract DatabaseService createFactory();

    public abstract void onEntityChanged(DatabaseEntry entry);

    public abstract DataStore getTableFor(DatabaseEntry entry) throws Exception;

    public abstract boolean validateTable(DatabaseEntry entry, String tableName);

    public abstract String getVersionFilePath(String token, String dbId);

    /**
     * Also called by releaseDatabase and changeEntityKey.
     */
    protected abstract boolean isStoredInFile(DatabaseEntry entry);

    public abstract DataStore openDatabase(File databaseFile);

    public abstract String getEntityUniqueId(DateTime dateTime);

    public abstract String readEntity(int entityType, String uniqueId, String base64Record);

    public abstract String writeEntity(int entityType, String uniqueId, String base64Record);

    /**
     * Called by createDatabaseEntry after a failed load or any exception; its result is not used
     * there.
     */
    protected abstract boolean handleInitFailure(DatabaseEntry entry);

    /**
     * Opens the entry's data with the key; false makes createDatabaseEntry give up with null and
     * changeEntityKey report failure.
     */
    public abstract boolean loadEntity(DatabaseEntry entry, String password) throws Exception;

    protected abstract SmartList<File> getDatabaseFiles(String username, String entityName);

    public abstract boolean hasDatabaseFile(String username);

    public abstract String getStorageName();

    public String getDirectoryHash()
    {
        // The directory hash is the user path, which is the storage name.
        return getUserPath();
    }

    /**
     * Key files sit beside the database files: "<user path>/<database name>.key".
     */
    public String getKeyFilePath(String databaseName, String userPath)
    {
        // With database name "main", the file is "main.key" joined under the user path, then
        // mapped by toPrivateFile to its absolute private location.
        String joined = FileUtils2.getFileStore().joinPath(userPath, databaseName + ".key");
        return FileStore2.getInstance().toPrivateFile(new File(joined)).getAbsolutePath();
    }

    @Override
    public DatabaseService createInstance()
    {
        return createFactory();
    }

    @Override
    public String getUserPath()
    {
        return getStorageName();
    }

    @Override
    public String buildPath(String userName, String userDirectory)
    {
        return resolvePath(userName, userDirectory);
    }

    @Override
    public String getEntityFilePath(String databaseName, String userName)
    {
        // This yields the key file path, which is why copyDatabase uses it to move a database's
        // key alongside it.
        return getKeyFilePath(databaseName, userName);
    }

    @Override
    public void writeEncryptedFile(File file, byte[] value, char[] userKey)
    {
        writeKey(file, value, userKey);
    }

    @Override
    public byte[] readEncryptedFile(File file, char[] userKey) throws IOException
    {
        return readKey(file, userKey);
    }

    @Override
    public byte[] readDatabaseBytes(String tag, String userPath, char[] password) throws IOException
    {
        // No key file yet: a new key is made and written under the password.
        return createKey(tag, userPath, password);
    }

    @Override
    public String formatDateTime(DateTime dateTime)
    {
        return getEntityUniqueId(dateTime);
    }

    @Override
    public String resolveTableName(String name)
    {
        // Table names are the entity class's simple name unchanged.
        return name;
    }

    @Override
    public String getEntityTableName(int entityId)
    {
        Storable entity = entityForId(entityId);
        // A type with no prototype gives null instead of a table name.
        return entity == null ? null : resolveTableName(entity.getClass().getSimpleName());
    }

    @Override
    public DatabaseTableTask getTable(int entityId)
    {
        return DatabaseEntry.findEntity(entityId);
    }

    @Override
    public DataStore openEntryStore(DatabaseEntry entry) throws Exception
    {
        return getTableFor(entry);
    }

    @Override
    public DataStore openDataStore(File file)
    {
        return openDatabase(file);
    }

    @Override
    public void closeDataStore(DataStore store)
    {
        DatabaseQueries.closeQuietly(store);
    }

    @Override
    public DataReader openReader(String sql, int databaseType) throws Exception
    {
        return DatabaseQueries.runQuery(sql, databaseType, -1, -1, this);
    }

    @Override
    public boolean checkEntityKey(DatabaseEntry entry, String tableName) throws Exception
    {
        return validateTable(entry, tableName);
    }

    @Override
    public boolean isKnownDatabase(String userName)
    {
        return hasDatabaseFile(userName);
    }

    @Override
    public void registerDatabase(DatabaseEntry entry)
    {
        onEntityChanged(entry);
    }

    @Override
    protected boolean releaseDatabase(DatabaseEntry entry)
    {
        return isStoredInFile(entry);
    }

    @Override
    public boolean restoreDatabase(File file, String writeDbPath, String databaseName, String userName, String key)
    {
        return exportToEncryptedDb(file, writeDbPath, databaseName, userName, key);
    }

    @Override
    public boolean isReady()
    {
        return hasDatabases();
    }

    /**
     * Opens the database of the type for the user. With no key given, the key is read from the
     * user's key file with the password, or made when there is none.
     */
    @Override
    protected DatabaseEntry createDatabaseEntry(String userName, char[] dbPassword, String key, int databaseType)
    {
        // Only staff databases (type 2) get a suffix, built from the current staff member's role
        // id and organisation id; every other type uses an empty suffix.
        String suffix = "";
        if (databaseType == 2)
        {
            StaffRole role = AppState.getCurrentStaffMember();
            suffix = DatabaseQueries.concatTrimmed(role.getStaffRoleId(), role.getOrgId());
        }
        // The resolved user directory is used both for the entry and for locating the key file.
        String userPath = buildPath(userName, getUserPath());
        DatabaseEntry entry = new DatabaseEntry(databaseType, suffix, userPath);

        try
        {
            // A key supplied by the caller skips the key file entirely.
            if (key == null)
            {
                key = readDatabaseKey(entry.getDisplayName(), userPath, dbPassword, databaseType);
            }
            // This return comes before registerDatabase, so a missing key leaves the entry
            // unregistered.
            if (key == null)
            {
                AppLogger.logInfo("No key for database " + entry.getDisplayName());
                return null;
            }

            // The entry is registered before it is loaded, so a failed load that follows is handed
            // to handleInitFailure for an entry already registered.
            registerDatabase(entry);
            if (loadEntity(entry, key) == false)
            {
                handleInitFailure(entry);
                return null;
            }

            // Tables are created, or given their new indexes, before the entry is used.
            SmartList<DatabaseTableTask> tables = entry.loadEntities();
            for (int i = 0; i < tables.size(); i++)
            {
                tables.get(i).canRun(entry);
            }
            onTablesCreated(tables, entry);
            return entry;
        }
        catch (Exception e)
        {
            // Any exception, whether from the key lookup, the load or table setup, is logged and
            // handled like a failed load, so callers only ever see null on failure.
            AppLogger.logThrowable(e);
            handleInitFailure(entry);
            return null;
        }
    }

    @Override
    public void applyShutdown(boolean threaded)
    {
        // Each open database is uninitialised by its type; the threaded flag is not used here.
        SmartList<DatabaseEntry> databases = getDatabases();
        for (int i = 0; i < databases.size(); i++)
        {
            uninitialiseDatabase(databases.get(i).getType());
        }
    }

    @Override
    public boolean changeEntityKey(DatabaseEntry entry, String key)
    {
        // The connection is closed and opened again under the new key.
        isStoredInFile(entry);
        try
        {
            return loadEntity(entry, key);
        }
        catch (Exception e)
        {
            // A failed reload is logged and reported as false rather than thrown.
            AppLogger.logThrowable(e);
            return false;
        }
    }

    /**
     * Renames the staff database files of a role from one organisation name to another.
     */
    @Override
    public boolean copyDatabase(String roleId, String fromName, String toName)
    {
        // The names use the same concatTrimmed join as the staff suffix in createDatabaseEntry,
        // prefixed with the staff directory, so the old and new names differ only in the
        // organisation part.
        String userPath = buildPath(AppState.getUsername(), getUserPath());
        String from = getStaffDirectory() + DatabaseQueries.concatTrimmed(roleId, fromName);
        String to = getStaffDirectory() + DatabaseQueries.concatTrimmed(roleId, toName);

        // Starts true, so a role with neither file reports success; an existing file that fails to
        // rename makes the result false.
        boolean renamed = true;
        File fromFile = getDatabaseFile(from, userPath);
        if (fromFile.exists())
        {
            renamed = fromFile.renameTo(getDatabaseFile(to, userPath));
        }
        // getEntityFilePath gives the key path, so the key file follows the database to its new
        // name.
        File fromKey = new File(getEntityFilePath(from, userPath));
        if (fromKey.exists())
        {
            renamed &= fromKey.renameTo(new File(getEntityFilePath(to, userPath)));
        }
        return renamed;
    }

    // Queries over the entity tables.

    private String tableOf(Storable prototype)
    {
        return resolveTableName(prototype.getClass().getSimpleName());
    }

    /**
     * Reads the entities of the type that match the WHERE clause, which takes its values as
     * parameters. Failures are logged and give an empty list.
     */
    @SuppressWarnings("unchecked")
    private <T extends Storable> SmartList<T> select(int entityId, String where, SmartList<Object> params, RecordFilter filter)
    {
        Storable prototype = entityForId(entityId);
        DatabaseEntry entry = DatabaseEntry.getForEntity(entityId);
        // An unknown type or an unopened database gives an empty list, not null, so callers can
        // iterate the result directly.
        if (prototype == null || entry == null)
        {
            return new SmartList<T>();
        }

        DataStore store = null;
        try
        {
            store = openStore(entry.getType());
            // The WHERE text is appended straight after the table name, so callers pass it with a
            // leading space, or empty; values go through params, never into the text.
            String sql = "SELECT " + prototype.getLabel() + " FROM " + tableOf(prototype) + where;
            // reload turns the result rows into entities and applies the filter; a null result
            // becomes an empty list below.
            SmartList<? extends Storable> loaded = prototype.reload(store.queryWith(sql, params), filter);
            return loaded == null ? new SmartList<T>() : (SmartList<T>) loaded;
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
            return new SmartList<T>();
        }
        finally
        {
            // Runs on every path, including when openStore threw before store was set.
            closeDataStore(store);
        }
    }

    /**
     * Like select but returns raw rows, each a list of column values; unlike select it gives null
     * on an unopened database or an error, which each caller checks.
     */
    private SmartList<SmartList<Object>> selectRows(int entityId, String sql, SmartList<Object> params)
    {
        DatabaseEntry entry = DatabaseEntry.getForEntity(entityId);
        if (entry == null)
        {
            return null;
        }

        DataStore store = null;
        try
        {
            store = openStore(entry.getType());
            return store.queryWith(sql, params).readRows();
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
            return null;
        }
        finally
        {
            closeDataStore(store);
        }
    }

    private String keyColumn(Storable prototype)
    {
        // The first sub-entity's name serves as the key column for the Dirty checks and the
        // deletes.
        return prototype.getSubEntities().first().getName();
    }

    private static String placeholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            // Count 3 gives "?,?,?"; count 0 gives an empty string, so callers return early on
            // empty lists instead of running "IN ()".
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> loadAllEntities(int entityId)
    {
        // As select does, a table whose database is not open (the user's, before logon) has no records.
        SmartList<? extends Storable> loaded = DatabaseEntry.getForEntity(entityId) == null ? null : DatabaseQueries.selectRecords(entityId, -1, -1, null, null, this);
        return loaded == null ? new SmartList<T>() : (SmartList<T>) loaded;
    }

    @Override
    public <T extends Storable> SmartList<T> loadEntitiesWithLimit(int entityId, int limit)
    {
        // The limit is bound as a parameter, so a limit of 5 runs "... LIMIT ?" with 5.
        return select(entityId, " LIMIT ?", SmartList.<Object>singleton(limit), null);
    }

    @Override
    public SmartList<? extends Storable> findEntitiesWithFlag(int type, HashMap<String, String> filters)
    {
        return DatabaseQueries.selectRecords(type, -1, -1, filters, null, this);
    }

    @Override
    public SmartList<? extends Storable> findEntitiesByValues(int entityId, HashMap<String, Object> values)
    {
        StringBuilder where = new StringBuilder();
        SmartList<Object> params = new SmartList<Object>();
        // Each map entry adds one equality joined by AND, with its value added to params in the
        // same loop so they line up: {A=1, B=2} gives " WHERE A = ? AND B = ?" with 1 and 2, in
        // HashMap order. An empty map adds no WHERE, so every row is returned.
        for (String column : values.keySet())
        {
            where.append(params.isEmpty() ? " WHERE " : " AND ").append(column).append(" = ?");
            params.add(values.get(column));
        }
        return select(entityId, where.toString(), params, null);
    }

    @Override
    public <T extends Storable> SmartList<T> loadEntitiesIn(int entityId, Collection<String> filter, String filterField)
    {
        // A null or empty filter returns an empty list without querying.
        if (filter == null || filter.isEmpty())
        {
            return new SmartList<T>();
        }
        String where = " WHERE " + filterField + " IN (" + placeholders(filter.size()) + ")";
        // The filter values become the parameters in the collection's iteration order, one for
        // each placeholder.
        return select(entityId, where, new SmartList<Object>(filter), null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> loadEntitiesFiltered(int entityId, SmartList<String> uniqueIds,
            RecordFilter recordFilter)
    {
        return (SmartList<T>) loadEntitiesWith(entityId, uniqueIds, recordFilter);
    }

    /**
     * The entities whose search string holds the text: a whole search field, or several adjacent
     * ones joined with ";".
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Storable> SmartList<T> loadEntitiesByTerm(int entityId, String identifier)
    {
        return (SmartList<T>) searchByField(entityId, identifier, "SearchString");
    }

    @Override
    public SmartList<? extends Storable> searchByField(int entityId, String search, String field)
    {
        // Search "abc" binds "%abc%", matching any row whose field contains abc; a % or _ in the
        // search also acts as a LIKE wildcard.
        String where = " WHERE " + field + " LIKE ?";
        return select(entityId, where, SmartList.<Object>singleton("%" + search + "%"), null);
    }

    @Override
    public boolean hasEntityMatch(int entityId, String identifier)
    {
        String sql = "SELECT COUNT(1) FROM " + getEntityTableName(entityId) + " WHERE SearchString LIKE ?";
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, SmartList.<Object>singleton("%" + identifier + "%"));
        // COUNT gives one row; a failed query (null rows) or an empty result counts as no match.
        return rows != null && rows.isEmpty() == false && ((Number) rows.first().first()).longValue() > 0;
    }

    @Override
    public boolean deleteEntityMatch(int entityId, String identifier)
    {
        // Uses the same substring search as loadEntitiesByTerm, so every entity whose search
        // string contains the text is deleted.
        SmartList<? extends Storable> matches = loadEntitiesByTerm(entityId, identifier);
        if (matches.isEmpty())
        {
            return false;
        }
        SmartList<String> uniqueIds = new SmartList<String>();
        for (int i = 0; i < matches.size(); i++)
        {
            uniqueIds.add(((ClinicalEntity) matches.get(i)).getUniqueId());
        }
        deleteInBatches(uniqueIds, entityId);
        return true;
    }

    @Override
    public Boolean findEntityTag(int entityId, String uniqueId)
    {
        Storable prototype = entityForId(entityId);
        // There are three results: null when the type is unknown or the query fails, true when the
        // row exists with Dirty = 1, and false otherwise, a missing row included.
        if (prototype == null)
        {
            return null;
        }
        String sql = "SELECT COUNT(1) FROM " + tableOf(prototype) + " WHERE " + keyColumn(prototype) + " = ? AND Dirty = 1";
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, SmartList.<Object>singleton(uniqueId));
        if (rows == null || rows.isEmpty())
        {
            return null;
        }
        return ((Number) rows.first().first()).longValue() > 0;
    }

    @Override
    public DateTime getFieldDateTime(BaseEntity entity, String column)
    {
        int entityId = entity.getRevision();
        String sql = "SELECT " + column + " FROM " + getEntityTableName(entityId) + " WHERE UniqueId = ?";
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, SmartList.<Object>singleton(entity.getUniqueId()));
        // A failed query, a missing row or a null column gives null; otherwise the stored number
        // is read as epoch milliseconds.
        if (rows == null || rows.isEmpty() || rows.first().first() == null)
        {
            return null;
        }
        return DateTime.ofMillis(((Number) rows.first().first()).longValue());
    }

    @Override
    public long getEntityCount(int entityId)
    {
        SmartList<SmartList<Object>> rows = selectRows(entityId, "SELECT COUNT(1) FROM " + getEntityTableName(entityId),
                new SmartList<Object>());
        // A failed query or an unopened database counts as 0 rather than raising an error.
        return rows == null || rows.isEmpty() ? 0L : ((Number) rows.first().first()).longValue();
    }

    /**
     * Maps each search string to the unique ids of the entities that have it.
     */
    @Override
    public HashMap<String, SmartList<String>> getEntityValueMap(int entityId)
    {
        HashMap<String, SmartList<String>> map = new HashMap<String, SmartList<String>>();
        String sql = "SELECT SearchString, UniqueId FROM " + getEntityTableName(entityId);
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, new SmartList<Object>());
        if (rows != null)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                // Entities that share a search string are collected under one key in row order.
                MultiValueMap.addToList(map, (String) rows.get(i).get(0), (String) rows.get(i).get(1));
            }
        }
        return map;
    }

    /**
     * The keys of the rows not yet saved to the server.
     */
    @Override
    protected void fillStrings(int entityId, Collection<String> strings)
    {
        // Adds to the caller's collection rather than replacing it; an unknown type or a failed
        // query adds nothing.
        Storable prototype = entityForId(entityId);
        if (prototype == null)
        {
            return;
        }
        String sql = "SELECT " + keyColumn(prototype) + " FROM " + tableOf(prototype) + " WHERE Dirty = 1";
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, new SmartList<Object>());
        if (rows != null)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                strings.add((String) rows.get(i).first());
            }
        }
    }

    /**
     * The clean entities not used since the date.
     */
    @Override
    public SmartList<String> findUniqueIdsChangedSince(int entityId, DateTime since)
    {
        // Dirty = 0 keeps rows already saved, and DtLastActivity must be strictly before the
        // date's milliseconds. A failed query returns null, unlike the list methods built on
        // select.
        String sql = "SELECT UniqueId FROM " + getEntityTableName(entityId) + " WHERE Dirty = 0 AND DtLastActivity < ?";
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, SmartList.<Object>singleton(since.getMillis()));
        if (rows == null)
        {
            return null;
        }
        SmartList<String> uniqueIds = new SmartList<String>();
        for (int i = 0; i < rows.size(); i++)
        {
            uniqueIds.add((String) rows.get(i).first());
        }
        return uniqueIds;
    }

    @Override
    public void removeEntityRecords(int entityId, SmartList<String> uniqueIds)
    {
        Storable prototype = entityForId(entityId);
        DatabaseEntry entry = DatabaseEntry.getForEntity(entityId);
        // Does nothing for an unknown type, an unopened database, or null or empty ids.
        if (prototype == null || entry == null || CollectionUtils.isNullOrEmpty(uniqueIds))
        {
            return;
        }

        DataStore store = null;
        try
        {
            store = openStore(entry.getType());
            String sql = "DELETE FROM " + tableOf(prototype) + " WHERE " + keyColumn(prototype) + " IN ("
                    + placeholders(uniqueIds.size()) + ")";
            store.execute(sql, new SmartList<Object>(uniqueIds));
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
        }
        finally
        {
            closeDataStore(store);
        }

        // The file store copies are dropped for every id even when the SQL delete failed, since
        // the catch above only logs.
        for (int i = 0; i < uniqueIds.size(); i++)
        {
            deleteEntity(entityId, uniqueIds.get(i));
        }
    }

    /**
     * Drops the record kept in the file store for the entity, if any.
     */
    @Override
    public void setTagForEntity(int entityId, String uniqueId)
    {
        deleteEntity(entityId, uniqueId);
    }

    /**
     * The type is a cache: every entity of it is deleted.
     */
    @Override
    public void dropEntityCache(int entityId)
    {
        deleteStrings(entityId);
    }

    /**
     * The search string stored for the entity, or the fallback when it is not stored.
     */
    @Override
    public String getStoredValue(int entityId, String uniqueId, String fallback)
    {
        String sql = "SELECT SearchString FROM " + getEntityTableName(entityId) + " WHERE UniqueId = ?";
        SmartList<SmartList<Object>> rows = selectRows(entityId, sql, SmartList.<Object>singleton(uniqueId));
        // A failed query or a missing row gives the fallback; a row whose SearchString is null
        // gives null.
        return rows == null || rows.isEmpty() ? fallback : (String) rows.first().first();
    }

    @Override
    public String findStoredValue(int entityId, String uniqueId, String fallback)
    {
        // Same lookup as getStoredValue.
        return getStoredValue(entityId, uniqueId, fallback);
    }
}
