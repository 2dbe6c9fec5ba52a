package px.mw.android.pat;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteProgram;
import net.sqlcipher.database.SQLiteStatement;

/**
 * SQLCipher's native library exists only for Android devices, so under Robolectric on a JVM the
 * app's encrypted store runs on the framework's SQLite instead (unencrypted; the key pragmas are
 * not sent to plain SQLite). As SQLCipher, a database file made under one key does not open under
 * another. Only the calls the app makes are carried over.
 */
public final class SqlCipherShadows {

    private SqlCipherShadows() {
    }

    @Implements(SQLiteDatabase.class)
    public static class ShadowDatabase {
        /** The key each database file was made with. */
        private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

        /**
         * Null until openOrCreateDatabase sets it, so every forwarding method needs an open first;
         * isOpen alone checks for null.
         */
        android.database.sqlite.SQLiteDatabase db;

        /**
         * Empty because no native library is loaded, so the app's start-up call just returns.
         */
        @Implementation
        protected static void loadLibs(Context context) {
        }

        @Implementation
        protected static SQLiteDatabase openOrCreateDatabase(String path, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
            // newInstanceOf skips SQLCipher's constructor, and extract returns the shadow that
            // will hold the framework database.
            SQLiteDatabase database = Shadow.newInstanceOf(SQLiteDatabase.class);
            ShadowDatabase shadow = Shadow.extract(database);
            if (!new File(path).exists()) {
                KEYS.remove(path);
            }
            shadow.db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
            // The hook runs after db is set, so any statements it sends through this database have
            // somewhere to run.
            if (hook != null) {
                hook.postKey(database);
            }
            return database;
        }

        @Implementation
        protected static SQLiteDatabase openDatabase(String path, String password, SQLiteDatabase.CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
            // The flags are ignored, so this open also creates a file that does not exist.
            return openOrCreateDatabase(path, password, factory, hook);
        }

        @Implementation
        protected static SQLiteDatabase openOrCreateDatabase(File file, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
            return openOrCreateDatabase(file.getPath(), password, factory, hook);
        }

        /** An attached database's KEY is dropped; sqlcipher_export copies the tables and indexes into the attached one. */
        @Implementation
        protected void execSQL(String sql) {
            Matcher export = Pattern.compile("(?i)SELECT sqlcipher_export\\('(\\w+)'\\);?").matcher(sql.trim());
            if (export.matches()) {
                // ORDER BY type = 'index' sorts tables (0) before indexes (1), so each index is
                // made after its table exists in the attached database.
                try (android.database.Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'index'", null)) {
                    while (c.moveToNext()) {
                        // With group(1) "plain", "CREATE TABLE t (a)" becomes "CREATE TABLE
                        // plain.t (a)" and "CREATE UNIQUE INDEX i ON t(a)" becomes "CREATE UNIQUE
                        // INDEX plain.i ON t(a)".
                        db.execSQL(c.getString(0).replaceFirst("(?i)^(CREATE (UNIQUE )?(TABLE|INDEX) )", "$1" + export.group(1) + "."));
                    }
                }
                try (android.database.Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", null)) {
                    while (c.moveToNext()) {
                        // SELECT * works because each copy was made from the same CREATE text, so
                        // its columns are in the same order.
                        db.execSQL("INSERT INTO " + export.group(1) + "." + c.getString(0) + " SELECT * FROM main." + c.getString(0));
                    }
                }
            } else if (!sql.trim().toUpperCase().startsWith("PRAGMA CIPHER")) {
                // For example, "ATTACH DATABASE 'p.db' AS plain KEY ''" is run as "ATTACH DATABASE
                // 'p.db' AS plain".
                db.execSQL(sql.replaceFirst("(?i) KEY '[^']*'", ""));
            }
        }

        /** SQLCipher runs every statement of a script (the app joins its batch saves with ";"); the framework's execSQL runs only the first. */
        @Implementation
        protected void rawExecSQL(String sql) {
            // The key the hook gives when the file is opened: kept for a new file, compared for one made before.
            Matcher key = Pattern.compile("(?is)PRAGMA key = (.*)").matcher(sql);
            if (key.matches()) {
                // putIfAbsent keeps the first key given for a path and returns it, so a later
                // different key is caught.
                String made = KEYS.putIfAbsent(db.getPath(), key.group(1));
                if (made != null && !made.equals(key.group(1))) {
                    // Closing first makes isOpen report false afterwards.
                    db.close();
                    throw new SQLiteException("file is encrypted or is not a database");
                }
                return;
            }
            // Each single quote flips quoted, and a doubled quote flips it twice, so in "INSERT
            // INTO t VALUES('a;b');UPDATE t SET x=1" only the second semicolon splits.
            boolean quoted = false;
            int start = 0;
            // Running on to i == length runs the last statement even when it has no closing
            // semicolon.
            for (int i = 0; i <= sql.length(); i++) {
                quoted ^= i < sql.length() && sql.charAt(i) == '\'';
                if (i == sql.length() || sql.charAt(i) == ';' && !quoted) {
                    // Blank pieces, such as the one after a trailing ";", are skipped.
                    if (!sql.substring(start, i).trim().isEmpty()) {
                        // Each piece goes through execSQL, so its export and key handling apply to
                        // every statement.
                        execSQL(sql.substring(start, i));
                    }
                    start = i + 1;
                }
            }
        }

        @Implementation
        protected Cursor rawQuery(String sql, String[] args) {
            android.database.Cursor cursor = db.rawQuery(sql, args);
            // Each SQLCipher Cursor call goes to the framework Cursor method with the same name
            // and parameter types; a method that has none fails with a reflection exception.
            return (Cursor) Proxy.newProxyInstance(Cursor.class.getClassLoader(), new Class<?>[] {Cursor.class},
                    (proxy, method, params) -> android.database.Cursor.class.getMethod(method.getName(), method.getParameterTypes()).invoke(cursor, params));
        }

        @Implementation
        protected SQLiteStatement compileStatement(String sql) {
            // The same construction as the database, with the framework statement held by the
            // ShadowProgram.
            SQLiteStatement statement = Shadow.newInstanceOf(SQLiteStatement.class);
            ShadowProgram shadow = Shadow.extract(statement);
            shadow.statement = db.compileStatement(sql);
            return statement;
        }

        @Implementation
        protected void beginTransaction() {
            db.beginTransaction();
        }

        @Implementation
        protected void setTransactionSuccessful() {
            db.setTransactionSuccessful();
        }

        @Implementation
        protected void endTransaction() {
            db.endTransaction();
        }

        @Implementation
        protected boolean isOpen() {
            return db != null && db.isOpen();
        }

        @Implementation
        protected String getPath() {
            return db.getPath();
        }

        @Implementation
        protected void close() {
            db.close();
        }
    }

    @Implements(SQLiteProgram.class)
    public static class ShadowProgram {
        /**
         * Set by compileStatement; binding indexes count from 1, as in SQLite.
         */
        android.database.sqlite.SQLiteStatement statement;

        @Implementation
        protected void bindNull(int index) {
            statement.bindNull(index);
        }

        @Implementation
        protected void bindLong(int index, long value) {
            statement.bindLong(index, value);
        }

        @Implementation
        protected void bindDouble(int index, double value) {
            statement.bindDouble(index, value);
        }

        @Implementation
        protected void bindString(int index, String value) {
            statement.bindString(index, value);
        }

        @Implementation
        protected void bindBlob(int index, byte[] value) {
            statement.bindBlob(index, value);
        }

        @Implementation
        protected void clearBindings() {
            statement.clearBindings();
        }

        @Implementation
        protected void close() {
            statement.close();
        }
    }

    /**
     * Extends ShadowProgram, so a statement uses the same binding methods and the same framework
     * statement.
     */
    @Implements(SQLiteStatement.class)
    public static class ShadowStatement extends ShadowProgram {
        @Implementation
        protected void execute() {
            statement.execute();
        }
    }
}
