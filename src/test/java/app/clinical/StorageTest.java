/*
 * Runs DatabaseService's save, find, list, delete and delete-all paths against an
 * EncryptedDatabaseStore subclass whose connections are in-memory framework SQLite databases, one
 * per entry type. Before each test, install wires the app and makes that store the service
 * instance. FrameworkSqlite then runs each statement the service issues, binding parameters itself
 * and reading rows through CursorRowReader. Tests open a database and save OfflineLogin records
 * under entity 97, then check what the store returns, including after a stored row is overwritten
 * by hand and when a retrieval date lies in the other daylight-saving offset.
 */
package app.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.TimeZone;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import px.mw.android.pat.AppSession;

/**
 * The storage service as the app uses it: a database is opened, an entity saved, read back,
 * listed and deleted through DatabaseService.
 * SQLCipher has no native library on the JVM, so the test store opens its connections on the
 * framework's SQLite and runs the service's own SQL on them, as SqlCipherDatabase does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

    /** EncryptedDatabaseStore with its connections on the framework's SQLite. */
    static class FrameworkSqliteStore extends EncryptedDatabaseStore {
        /**
         * Keyed by entry type; each database lives until isStoredInFile removes it, so rows saved
         * through one getTableFor wrapper are seen by the next.
         */
        private final HashMap<Integer, SQLiteDatabase> connections = new HashMap<>();

        @Override
        public boolean loadEntity(DatabaseEntry entry, String password) {
            // An existing connection for the type is kept, so opening the same type again sees the
            // rows already saved; SQLiteDatabase.create(null) gives an in-memory database.
            connections.computeIfAbsent(entry.getType(), type -> SQLiteDatabase.create(null));
            entry.setTag(password);
            return true;
        }

        @Override
        public DataStore getTableFor(DatabaseEntry entry) {
            // Precondition: loadEntity has run for the entry's type, since the wrapper takes
            // whatever connection the map holds for it.
            return new FrameworkSqlite(connections.get(entry.getType()));
        }

        @Override
        protected boolean isStoredInFile(DatabaseEntry entry) {
            // Removing before closing means a later loadEntity for this type starts a new, empty
            // database.
            SQLiteDatabase db = connections.remove(entry.getType());
            if (db != null) {
                db.close();
            }
            return true;
        }

        @Override
        public boolean validateTable(DatabaseEntry entry, String tableName) {
            SQLiteDatabase db = connections.get(entry.getType());
            // A table exists when sqlite_master has a row of type 'table' with that name;
            // try-with-resources closes the cursor on both outcomes.
            try (android.database.Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[] { tableName })) {
                return c.moveToFirst();
            }
        }
    }

    /** SqlCipherDatabase's statements, run on a framework connection. */
    static class FrameworkSqlite implements DataStore {
        private final SQLiteDatabase database;

        FrameworkSqlite(SQLiteDatabase database) {
            this.database = database;
        }

        @Override
        public boolean isValid(SmartList<String> statements) throws Exception {
            // True when countRows reports at least one changed row for the joined script.
            return countRows(SmartList.join(statements, ";\n")) > 0;
        }

        @Override
        public int countRows(String script) throws Exception {
            // If any statement throws, setTransactionSuccessful is never reached and
            // endTransaction rolls the whole script back.
            database.beginTransaction();
            try {
                // Splits on the same semicolon-newline separator that isValid joins with; blank
                // pieces, such as after a trailing separator, are skipped.
                for (String statement : script.split(";\n")) {
                    if (!statement.trim().isEmpty()) {
                        database.execSQL(statement);
                    }
                }
                database.setTransactionSuccessful();
                // CHANGES() gives the rows changed by the most recent INSERT, UPDATE or DELETE on
                // this connection, so a script returns the count of its last such statement, not a
                // total.
                return (int) query("SELECT CHANGES()").readNextRowLong();
            } finally {
                database.endTransaction();
            }
        }

        @Override
        public boolean exists(SmartList<String> statements) throws Exception {
            return isValid(statements);
        }

        @Override
        public int execute(String sql, SmartList<Object> params) throws Exception {
            database.beginTransaction();
            try {
                SQLiteStatement statement = database.compileStatement(sql);
                // Bind indexes are 1-based. Double and Float are checked before Number so 2.5 is
                // bound as 2.5 rather than truncated to 2 by longValue. Booleans are stored as 1
                // or 0. Any other value is left unbound, which SQLite reads as NULL.
                for (int i = 0; i < params.size(); i++) {
                    Object value = params.get(i);
                    if (value instanceof String) {
                        statement.bindString(i + 1, (String) value);
                    } else if (value instanceof Double || value instanceof Float) {
                        statement.bindDouble(i + 1, ((Number) value).doubleValue());
                    } else if (value instanceof Number) {
                        statement.bindLong(i + 1, ((Number) value).longValue());
                    } else if (value instanceof Boolean) {
                        statement.bindLong(i + 1, ((Boolean) value) ? 1L : 0L);
                    } else if (value instanceof byte[]) {
                        statement.bindBlob(i + 1, (byte[]) value);
                    }
                }
                statement.execute();
                database.setTransactionSuccessful();
                return (int) query("SELECT CHANGES()").readNextRowLong();
            } finally {
                database.endTransaction();
            }
        }

        @Override
        public DataReader query(String sql) throws Exception {
            return queryPage(sql, -1, -1);
        }

        @Override
        public DataReader queryPage(String sql, int pageSize, int pageNumber) throws Exception {
            // A pageSize of -1, as query passes, leaves the SQL as is; pageSize 20 appends " LIMIT
            // 20".
            return new CursorRowReader(database.rawQuery(pageSize > -1 ? sql + " LIMIT " + pageSize : sql, null));
        }

        @Override
        public DataReader queryWith(String sql, SmartList<Object> params) throws Exception {
            String[] args = new String[params.size()];
            for (int i = 0; i < args.length; i++) {
                Object param = params.get(i);
                // Booleans become "1" or "0" so a lookup matches the 1 or 0 that execute stores
                // for them.
                args[i] = param instanceof Boolean ? (((Boolean) param) ? "1" : "0") : String.valueOf(param);
            }
            return new CursorRowReader(database.rawQuery(sql, args));
        }

        @Override
        public void close() {
        }

        /**
         * countRows and execute each open and end their own transaction, so these calls do nothing
         * here.
         */
        @Override
        public void begin() {
        }

        @Override
        public void commit() {
        }
    }

    private DatabaseService store;

    @Before
    public void install() {
        // The wiring the Application does at start, with the store above in place of SQLCipher's.
        AppSession.wireApplication();
        SessionHolder.setSession(new CharKeyedCodec());
        store = new FrameworkSqliteStore();
        // Static calls such as DatabaseService.deleteAllOfEntity reach this store from here on.
        DatabaseService.setInstance(store);
    }

    private static OfflineLogin login(String uniqueId, String username) {
        OfflineLogin login = new OfflineLogin();
        // The values are placed in the attribute text unescaped, so they must not contain quotes,
        // ampersands or angle brackets.
        login.processXml(new CodeConverter().decode("<OfflineLogin UniqueId=\"" + uniqueId + "\" Username=\"" + username
                + "\" AppVersion=\"12\"/>"));
        return login;
    }

    @Test
    public void unreadableRowIsSkippedAndTheOthersAreListed() {
        assertNotNull(store.openDatabaseWithKey("sam.taylor", "db-key", 0));
        assertTrue(store.saveStorable(login("L1", "sam.taylor")));
        assertTrue(store.saveStorable(login("L2", "jo.taylor")));
        // Reaches the connection behind entity 97's entry and overwrites L1's Data column with
        // text that cannot be read as a record.
        SQLiteDatabase db = ((FrameworkSqliteStore) store).connections.get(DatabaseEntry.getForEntity(97).getType());
        db.execSQL("UPDATE " + BaseEntity.getEntityNameById(97) + " SET Data = ? WHERE UniqueId = ?", new Object[] { "not a record", "L1" });

        SmartList<?> all = store.getAll(97);
        // getAll skips the unreadable L1 row instead of failing, leaving only L2.
        assertEquals(1, all.size());
        assertEquals("L2", ((OfflineLogin) all.get(0)).getUniqueId());
    }

    @Test
    public void savedEntityIsReadBackListedAndDeleted() {
        assertNotNull(store.openDatabaseWithKey("sam.taylor", "db-key", 0));
        assertTrue(store.hasDatabaseId(0));

        assertTrue(store.saveStorable(login("L1", "sam.taylor")));
        assertTrue(store.saveStorable(login("L2", "jo.taylor")));

        OfflineLogin read = store.findEntity(97, "L1");
        assertNotNull(read);
        // toRecord(false) shows that the attributes given in login survive the save and read.
        assertEquals("sam.taylor", read.toRecord(false).getAttributeValue("Username"));
        assertEquals("12", read.toRecord(false).getAttributeValue("AppVersion"));

        SmartList<String> ids = store.getIdsForType(97);
        assertEquals(2, ids.size());
        assertTrue(ids.contains("L1") && ids.contains("L2"));

        // Deleting L1 leaves L2, so the list that held 2 ids now holds 1.
        assertTrue(store.delete(read));
        assertNull(store.findEntity(97, "L1"));
        assertEquals(1, store.getAll(97).size());
    }

    /** A retrieval date stored in the other daylight-saving offset is read back the same each time. */
    @Test
    public void lastRetrievedDateStaysTheSameOnEachRead() {
        // The default zone is kept and restored in finally, so the London zone does not leak into
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            assertNotNull(store.openDatabaseWithKey("sam.taylor", "db-key", 4));
            RefreshableRecord.clearCache();
            boolean summerNow = TimeZone.getDefault().inDaylightTime(new java.util.Date());
            // One of two instants is chosen so that the stored date falls in the daylight-saving
            // offset that is not in force now.
            RefreshableRecord.register(117, DateTime.ofMillis(summerNow ? 1673784000000L : 1689422400000L));
            long first = RefreshableRecord.getLastRetrieved(117).getMillis();
            // A second read must give the same millis as the first.
            assertEquals(first, RefreshableRecord.getLastRetrieved(117).getMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deletingAllOfAnEntityRemovesEveryRecord() {
        assertNotNull(store.openDatabaseWithKey("sam.taylor", "db-key", 0));
        assertTrue(store.saveStorable(login("L1", "sam.taylor")));
        assertTrue(store.saveStorable(login("L2", "jo.taylor")));

        // Goes through the service's static entry point, which reaches the store set in install.
        DatabaseService.deleteAllOfEntity(97);
        assertEquals(0, store.getAll(97).size());
    }
}
