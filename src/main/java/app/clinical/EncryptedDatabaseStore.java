/*
 * Backs an SQLCipher-based database layer: it keeps oversized entity records in encrypted per-user
 * files, opens tables through DatabaseConnections, and exports to an encrypted copy. writeEntity
 * and readEntity pair up through a marker string. A record of at least 512000 bytes is encrypted
 * into a file named from its entity type and unique id, the marker is returned for storage in its
 * place, and readEntity later sees the marker and decrypts the file. Entity types listed by
 * DatabaseEntry.getEntityIdsForType(3) are kept in the device database and never use files. Every
 * file read, write and delete is synchronized on DatabaseService.lock.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;

import android.content.Context;

import android.database.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import px.mw.android.util.AppContextHelper;

public class EncryptedDatabaseStore extends ReferenceKeyStore
{
    /**
     * Builds "<storable path>/<entityType>_<uniqueId>"; for example, type 5 with id "abc" gives
     * ".../5_abc". The storable path belongs to the user currently in AppState.
     */
    private String entityFilePath(int entityType, String uniqueId)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getStorablePath(AppState.getUsername()))
            .append("/")
            .append(entityType)
            .append("_")
            .append(uniqueId);
        return sb.toString();
    }



    /**
     * Utility method for resolving a source path to a keyed directory.
     * @param baseDir value hashed into the file name.
     * @param keyFilename name of the app directory.
     */
    public static String resolveKeyedPath(String baseDir, String keyFilename)
    {
        // Context.getDir creates the private directory if it is absent. The file name inside it is
        // the hash of baseDir, not baseDir itself.
        String keyDir = AppContextHelper.getAppContext().getDir(keyFilename, Context.MODE_PRIVATE).getAbsolutePath();
        String hashedName = FileStore2.getInstance().hashPassword(baseDir);
        return FileUtils2.getFileStore().joinPath(keyDir, hashedName);
    }

    /**
     * Attempt to delete all data files from device.
     *
     * @return false on failure.
     */
    private boolean tryDeleteDataFiles()
    {
        boolean deleted = false;
        try
        {
            File sourceFolder = new File("data");
            // The relative "data" path goes through FileStore2.copyFile, and the File it returns
            // is the one deleted and then checked for existence.
            File folder = FileStore2.getInstance().copyFile(sourceFolder);

            if (folder.exists())
            {
                // delete recursive
                AppContextHelper.deleteRecursively(folder);
            }

            // verify files have been deleted:
            deleted = folder.exists() ? false : true;
        }
        catch (IOException e)
        {
            // An IOException counts as a failed attempt, so deleteStorageFiles sleeps and tries
            // again.
            AppLogger.logThrowableWithSend(e, false);
            return false;
        }

        return deleted;
    }

    @Override
    public void deleteEntity(int entityType, String uniqueId)
    {
        // Types kept in the device database never get a file, so there is nothing to delete.
        int[] storageIds = DatabaseEntry.getEntityIdsForType(3);
        SmartList<Integer> storedInDevice = new SmartList<>(storageIds);
        if (storedInDevice.contains(entityType))
        {
            // File store is not needed for this entity type
            return;
        }
        // This is the same lock that readEntity and writeEntity hold, so a delete cannot
        // interleave with reading or writing the same file.
        synchronized (DatabaseService.lock)
        {
            String filePath = entityFilePath(entityType, uniqueId);
            if (FileUtils2.fileExists(new File(filePath)))
            {
                AppLogger.logLegacy("deleting entity id " + entityType + " unique id " + uniqueId + " from internal storage");
                FileUtils2.getFileStore().delete(filePath);
            }
        }
    }

    @Override
    public boolean exportToEncryptedDb(File outputFile, String writeDbPath, String databaseName, String username, String encryptionKey)
    {
        SQLiteDatabase exportDb = null;
        try
        {
            // The SQLCipher native libraries must be loaded before any database is opened.
            DatabaseConnections.loadLibs();
            // outputFile is opened as the main database and is the source of the export. The
            // database at writeDbPath is attached below and receives the copy.
            exportDb = SQLiteDatabase.openOrCreateDatabase(outputFile, "", null, null);

            DatabaseService dbService = DatabaseService.getInstance();
            // A null key returns false before anything is attached; the finally block still closes
            // exportDb.
            String key = dbService.readEncryptionKey(databaseName, username, encryptionKey.toCharArray(), 1);
            if (key == null)
            {
                AppLogger.reportMessage("Failed to get database encryption key to encrypt DB:" + databaseName);
                return false;
            }

            // disable memory security before exporting database
            SqlCipherDatabase.setMemorySecurity(exportDb, false);

            // Attach the encrypted target db
            String attachSql = "ATTACH DATABASE '" + writeDbPath + "' AS " + databaseName + " KEY '" + key + "';";
            // The steps must run in this order: attach, export, detach. sqlcipher_export copies
            // the main database's schema and data into the attached database named databaseName.
            exportDb.rawExecSQL(attachSql);

            // Export content to attached Db
            String exportSql = "SELECT sqlcipher_export('" + databaseName + "');";
            exportDb.rawExecSQL(exportSql);

            // Detach the target db
            String detachSql = "DETACH DATABASE " + databaseName + ";";
            exportDb.rawExecSQL(detachSql);
        }
        catch (SQLException | IOException e)
        {
            // SQL and IO failures both return false; exportDb is closed in finally either way.
            AppLogger.logThrowableWithFlags(e, false, "", false);
            return false;
        }
        finally
        {
            if (exportDb != null)
            {
                try
                {
                    // A failure while closing is only logged, so it cannot replace the value the
                    // method returns.
                    exportDb.close();
                }
                catch (Throwable t)
                {
                    AppLogger.logThrowable(t);
                }
            }
        }
        return true;
    }

    @Override
    public DatabaseService createFactory()
    {
        return new EncryptedDatabaseStore();
    }

    @Override
    public DatabaseTableTask createTable(int type)
    {
        // isKnownEntity gives 0 for a UniqueRecordSaver table and 1 for a LocalReferenceTable. Any
        // other value is reported and null is returned, so callers must handle null.
        int tableType = DatabaseService.isKnownEntity(type);
        if (tableType == 0)
            return new UniqueRecordSaver(type);
        else if (tableType == 1)
            return new LocalReferenceTable(type);
        else
        {
            AppLogger.reportMessage("Unexpected table type " + tableType);
            return null;
        }
    }

    @Override
    public void onEntityChanged(DatabaseEntry entity)
    {
        // Only entities of type 1 cause their reference database to be deleted.
        if (entity.getType() == 1)
            DatabaseService.getInstance().deleteReferenceDatabase(entity);
    }

    /**
     * Lookup a table.
     */
    @Override
    public DataStore openStore(int entityId) throws Exception
    {
        // Resolves the entity from its type id, then takes the same path as getTableFor, which
        // returns the wrapper held by DatabaseConnections.
        DatabaseEntry entity = DatabaseEntry.getByType(entityId);
        return getTableFor(entity);
    }

    /**
     * Lookup a table.
     */
    @Override
    public DataStore getTableFor(DatabaseEntry entity) throws Exception
    {
        DataStore store = DatabaseConnections.getWrapper(entity);
        return store;
    }

    @Override
    public boolean validateTable(DatabaseEntry entity, String token)
    {
        return DbUtils.tableExists(entity, token);
    }


    @Override
    public boolean deleteStorageFiles()
    {
        // Query 'data' file listing multiple times if necessary.
        boolean dataFolderDeleted = false;
        // We try to delete the data files 10 times, waiting 1 second each time.
        int maxNumRetries = 10;
        // There are up to 10 attempts with a 1000 ms sleep after each failure, including the last
        // one, so a full failure blocks the caller for about 10 seconds.
        for (int i=0; i<maxNumRetries; i++)
        {
            if (tryDeleteDataFiles())
            {
                dataFolderDeleted = true;
                break;
            }
            else
            {
                AppLogger.logInfo("Sleeping before trying to delete files again.");
                ThreadUtils.sleep(1000L);
            }
        }

        return dataFolderDeleted;
    }

    @Override
    public String getVersionFilePath(String token, String dbId)
    {
        // The version file is "<dbId>/<token>.vsn"; for example, token "t" and dbId "d" give
        // "d/t.vsn" before FileStore2 maps the path.
        File vsn = new File(dbId, token + ".vsn");

        vsn = FileStore2.getInstance().copyFile(vsn);
        return vsn.getAbsolutePath();
    }

    @Override
    protected boolean isStoredInFile(DatabaseEntry entity)
    {
        return DatabaseConnections.removeConnection(entity);
    }

    /**
     * Open a database, retrying once on failure.
     */
    @Override
    public DataStore openDatabase(File databaseFile)
    {
        // File details are logged before the first attempt and after each failed one, to help
        // diagnose open failures.
        FileUtils.logFileDetails(databaseFile, true);

        SQLiteDatabase db;
        DatabaseConnections.loadLibs();
        try
        {
            db = SQLiteDatabase.openDatabase(databaseFile.getPath(), "", null, 0, null);
        }
        catch (SQLException error)
        {
            Logger.logAll("Failed to open database [", databaseFile, "] with error [", error.getMessage(), "]. Will retry.");

            FileUtils.logFileDetails(databaseFile, true);
            try
            {
                // There is exactly one retry. If it also fails, the first error is thrown, not the
                // retry error.
                db = SQLiteDatabase.openDatabase(databaseFile.getPath(), "", null, 0, null);
            }
            catch (SQLException retryError)
            {
                Logger.logAll("Failed to open database [", databaseFile, "] on second attempt with error [", retryError.getMessage(), "]. Not going to retry.");
                FileUtils.logFileDetails(databaseFile, true);
                throw error;
            }

            Logger.log("Second attempt to open database succeeded. Sending logs for initial error so that we can investigate.");
            // Even when the retry succeeds, the first error is still logged as an error.
            Logger.logError(error);
        }

        Logger.logAll("Successfully opened database [", databaseFile, "]");
        // Memory security is turned off on every handle opened here before it is wrapped.
        SqlCipherDatabase.setMemorySecurity(db, false);
        return new SqlCipherDatabase(db);
    }

    @Override
    public String getEntityUniqueId(DateTime entityDownloadTime)
    {
        // The unique id is the download time as an epoch string, which entityFilePath then puts
        // into the file name.
        return entityDownloadTime.toEpochString();
    }

    @Override
    public String getStorablePath(String username)
    {
        return resolveKeyedPath(username, "storable");
    }

    /**
     * Read an entity back from the file store if it was written there.
     */
    @Override
    public String readEntity(int entityType, String uniqueId, String base64Record)
    {
        String marker = getInternalStorageMarker();
        // Any value other than the marker is the record itself and is returned unchanged.
        if (!base64Record.equals(marker))
        {
            // Entity is just in the database.
            return base64Record;
        }

        // Check that we haven't requested an entity that needs to be kept in the device database.
        int[] storageIds = DatabaseEntry.getEntityIdsForType(3);
        SmartList<Integer> storedInDevice = new SmartList<>(storageIds);
        // For device-database types, the marker string itself is returned along with a warning; no
        // file is read.
        if (storedInDevice.contains(entityType))
        {
            // File store should not have been used for this entity type
            Logger.logWarning("Can't read in a file for entity ID " + entityType + " as it's kept in the Device DB.");
            return base64Record;
        }

        // Retrieve file contents.
        try
        {
            AppLogger.logLegacy("reading entity id " + entityType + " unique id " + uniqueId + " from internal storage");
            synchronized (DatabaseService.lock)
            {
                String filePath = entityFilePath(entityType, uniqueId);
                // The password comes from AppState's current encryption key, the same source
                // writeEntity uses to encrypt.
                char[] password = AppState.getEncryptionKey().toCharArray();
                // Read entity into memory
                byte[] fileContents = FileUtils2.getFileStore().readBytes(filePath);
                // Decrypt the file
                byte[] decryptedContent = SessionHolder.getSession().decrypt(fileContents, password);
                // The bytes are decoded with the platform default charset, matching
                // base64Record.getBytes() in writeEntity.
                return new String(decryptedContent);
            }
        }
        catch (IOException e)
        {
            AppLogger.logThrowable(e);
        }
        // Reached only after an IOException, so a null result means the file could not be read or
        // decrypted.
        return null;
    }

    /**
     * Write an entity to the file store if size is over the maximum size limit.
     *
     * @param base64Record record encoded in Base64.
     * @return record or special marker value.
     */
    @Override
    public String writeEntity(int entityType, String uniqueId, String base64Record)
    {
        byte[] payload = base64Record.getBytes();
        // payload.length is the byte count in the default charset. For example, 511999 bytes stay
        // inline, while 512000 bytes go to a file.
        if (payload.length < 512000L)
        {
            return base64Record;
        }
        // Check that we haven't requested an entity that needs to be kept in the device database.
        int[] storageIds = DatabaseEntry.getEntityIdsForType(3);
        SmartList<Integer> storedInDevice = new SmartList<>(storageIds);
        // Device-database types stay inline whatever their size, and a warning is logged.
        if (storedInDevice.contains(entityType))
        {
            // File store should not have been used for this entity type
            Logger.logWarning("Not writing this entity out to file as it is stored in the device DB. Entity ID: " + entityType);
            return base64Record;
        }
        // Save contents to file
        try
        {
            AppLogger.logLegacy("writing entity id " + entityType + " unique id " + uniqueId + " to internal storage, size " + FileUtils3.formatByteSize(base64Record.length()));
            synchronized (DatabaseService.lock)
            {
                String filePath = entityFilePath(entityType, uniqueId);
                char[] password = AppState.getEncryptionKey().toCharArray();
                // Encrypt the entity content
                byte[] encryptedContent = SessionHolder.getSession().encrypt(payload, password);
                // Write the entity to file
                FileUtils2.getFileStore().writeFile(encryptedContent, filePath);
            }
            // The caller stores this marker in place of the record, and readEntity recognizes it
            // on the way back.
            return getInternalStorageMarker();
        }
        catch (IOException e)
        {
            AppLogger.logThrowable(e);
        }
        // Reached only after an IOException, in which case neither the record nor the marker is
        // returned.
        return null;
    }

    @Override
    public void onKeyChanged(boolean saveToDatabase)
    {
        // Any key change closes every open connection through DatabaseConnections.closeAll.
        DatabaseConnections.closeAll();
    }

    @Override
    protected boolean handleInitFailure(DatabaseEntry dbEntity)
    {
        return true;
    }

    @Override
    public boolean loadEntity(DatabaseEntry dbEntity, String password) throws Exception
    {
        // Returns whatever initConnection reports about the database being rebuilt.
        boolean isRebuilt = DatabaseConnections.initConnection(dbEntity, password);
        return isRebuilt;
    }

    @Override
    protected SmartList<File> getDatabaseFiles(String username, String entityName)
    {
        return null;
    }

    @Override
    public boolean hasDatabaseFile(String username)
    {
        boolean exists = PasswordHashes.verifyPassword(username, "data", FileStore2.getInstance().getStorageDirectory().getAbsolutePath());
        return exists;
    }

    private String getInternalStorageMarker()
    {
        // This exact string marks a record stored in a file; readEntity compares records against
        // it with equals.
        return "<InternalStorage/>";
    }

    @Override
    public String getStorageName()
    {
        return "data";
    }
}
