package px.mw.android.pat;

import android.content.Context;

import java.lang.reflect.Proxy;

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
 * ignored by plain SQLite). Only the calls the app makes are carried over.
 */
public final class SqlCipherShadows {

    private SqlCipherShadows() {
    }

    @Implements(SQLiteDatabase.class)
    public static class ShadowDatabase {
        android.database.sqlite.SQLiteDatabase db;

        @Implementation
        protected static void loadLibs(Context context) {
        }

        @Implementation
        protected static SQLiteDatabase openOrCreateDatabase(String path, String password, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
            SQLiteDatabase database = Shadow.newInstanceOf(SQLiteDatabase.class);
            ShadowDatabase shadow = Shadow.extract(database);
            shadow.db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
            return database;
        }

        @Implementation
        protected void execSQL(String sql) {
            if (!sql.trim().toUpperCase().startsWith("PRAGMA CIPHER")) {
                db.execSQL(sql);
            }
        }

        @Implementation
        protected void rawExecSQL(String sql) {
            execSQL(sql);
        }

        @Implementation
        protected Cursor rawQuery(String sql, String[] args) {
            android.database.Cursor cursor = db.rawQuery(sql, args);
            return (Cursor) Proxy.newProxyInstance(Cursor.class.getClassLoader(), new Class<?>[] {Cursor.class},
                    (proxy, method, params) -> android.database.Cursor.class.getMethod(method.getName(), method.getParameterTypes()).invoke(cursor, params));
        }

        @Implementation
        protected SQLiteStatement compileStatement(String sql) {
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

    @Implements(SQLiteStatement.class)
    public static class ShadowStatement extends ShadowProgram {
        @Implementation
        protected void execute() {
            statement.execute();
        }
    }
}
