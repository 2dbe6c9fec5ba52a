package app.clinical;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;

import px.mw.android.util.AppContextHelper;

/**
 * Keeps track of open SQLiteDatabase connections.
 *
 */
public class DatabaseConnections {


    private static final Object lock = new Object();
    /**
     * Holds one connection per entry type. getConnection() waits while this map is null.
     */
    private static ConcurrentHashMap<Integer, SQLiteDatabase> connections = new ConcurrentHashMap<>();


    /**
     * Close errors, including a null db, are logged and swallowed.
     */
    protected static void closeQuietly(SQLiteDatabase db) {
        try {
            db.close();
        } catch (Throwable t) {
            AppLogger.logThrowableWithSend(t, false);
        }
    }


    /**
     * Runs without the lock. It returns false only when an exception escapes; a type with no open
     * connection still yields true.
     */
    public static boolean removeConnection(DatabaseEntry entry) {
        try {
            closeQuietly(getConnection(entry));
            int type = entry.getType();
            connections.remove(type);
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }

        return true;
    }


    public static DataStore getWrapper(DatabaseEntry entry) throws Exception {
        SQLiteDatabase connection = getConnection(entry);

        return new SqlCipherDatabase(connection);
    }


    private static SQLiteDatabase getConnection(DatabaseEntry entry) throws Exception {
        // Polls every two seconds with no limit, so the calling thread blocks until connections is
        // set again.
        while (connections == null) {
            AppLogger.logInfo("Cannot get a connection because connections have been suspended.");

            ThreadUtils.sleep(2000L);
        }

        int type = entry.getType();

        return connections.get(type);
    }


    /**
     * SQLCipher's native library is loaded before a database is first opened, not when the app
     * starts.
     */
    static void loadLibs() {
        SQLiteDatabase.loadLibs(AppContextHelper.getAppContext());
    }


    /**
     * Open the database for the entry with the given password, unless it is already open.
     *
     * @param entry - the database entry object
     * @param password - the password to open the database
     * @return true if the database is open, false if something went wrong
     */
    public static boolean initConnection(DatabaseEntry entry, String password) {
        int type = entry.getType();
        boolean result = false;

        try {

            // Checking and opening under one lock stops two callers from opening the same type
            // twice.
            synchronized (lock) {
                if (getConnection(entry) == null) {
                    String filename = DatabaseService.getFilePath(entry);

                    FileStore3 fs = FileUtils2.getFileStore();
                    fs.createParentDirectory(filename);

                    FileUtils.logFileInfo(new File(filename));

                    loadLibs();
                    SQLiteDatabase conn = SQLiteDatabase.openOrCreateDatabase(filename, "", null, new DatabaseKeyHook(password));
                    SqlCipherDatabase.setMemorySecurity(conn, false);

                    connections.put(type, conn);
                } else {
                    // The open database is kept only for a password that opens it too; a wrong one
                    // throws here as it would on a first open.
                    closeQuietly(SQLiteDatabase.openOrCreateDatabase(getConnection(entry).getPath(), "", null, new DatabaseKeyHook(password)));
                }
            }

            // Reached only when this password opened the database, so the tag holds a checked
            // password.
            entry.setTag(password);
            result = true;

        } catch (Exception e) {
            // A wrong key surfaces as this message and is logged as info rather than as a
            // throwable.
            if (e.getMessage() != null && e.getMessage().startsWith("file is encrypted or is not a database")) {
                AppLogger.logInfo("Wrong password: " + e);
            } else {
                AppLogger.logThrowable(e);
            }
        }

        AppLogger.logInfo("Initted DB = " + type + " success = " + result);
        return result;
    }


    /**
     * Close all connections in the system.
     *
     */
    public static void closeAll() {
        // Uses the same lock as initConnection(), so no open can interleave with the
        // close-and-clear.
        synchronized (lock) {
            for (SQLiteDatabase connection : connections.values()) {
                closeQuietly(connection);
            }

            connections.clear();
        }
    }

}
