/*
 * Supplies the SQLCipher encryption key for a database once it is opened, through the postKey
 * hook. Databases whose path contains the marker text get the key as a quoted string. All others
 * get it inside double quotes after an x' prefix. The key is dropped after the first postKey call.
 */
package app.clinical;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DatabaseKeyHook implements SQLiteDatabaseHook
{
    private String key = null;

    public DatabaseKeyHook(String key)
    {
        this.key = key;
    }

    @Override
    public void postKey(SQLiteDatabase database)
    {
        String dbPath = database.getPath();
        if (dbPath.contains("S1MOBILEREFERENCE"))
            database.rawExecSQL("PRAGMA key = '" + key + "'");
        else
            database.rawExecSQL("PRAGMA key = \"x'" + key + "\"");

        // Clear key after use:
        key = null;
    }

    @Override
    public void preKey(SQLiteDatabase database)
    {

    }
}
