/*
 * Adapts an SQLCipher database to the DataStore interface. Writes run inside their own transaction
 * and report SQLite's CHANGES() count, and reads wrap a raw cursor in CursorRowReader. begin,
 * commit and close do nothing, so each call is its own transaction.
 */
package app.clinical;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class SqlCipherDatabase implements DataStore {
	private SQLiteDatabase database = null;

	public SqlCipherDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Double and Float bind as real, other Numbers through longValue, Boolean as 1 or 0 and byte[]
	 * as a blob. Anything else, null included, is reported and left unbound, which SQLite treats
	 * as NULL.
	 */
	private void bindParameter(int i, Object thisObj, SQLiteStatement statement) {
		if (thisObj instanceof String) {
			statement.bindString(i, (String)thisObj);
		} else if (thisObj instanceof Number && (thisObj instanceof Double || thisObj instanceof Float)) {
			statement.bindDouble(i, ((Number)thisObj).doubleValue());
		} else if (thisObj instanceof Number) {
			statement.bindLong(i, ((Number)thisObj).longValue());
		} else if (thisObj instanceof Boolean) {
			statement.bindLong(i, ((Boolean)thisObj).booleanValue() ? 1L : 0L);
		} else if (thisObj instanceof byte[]) {
			statement.bindBlob(i, (byte[])thisObj);
		} else {
			AppLogger.reportMessage("Can't bind field " + thisObj);
		}
	}

	public static void setMemorySecurity(SQLiteDatabase database, boolean enable) {
		database.execSQL("PRAGMA cipher_memory_security = " + BitUtils.toOnOff(enable) + ";");
	}


	@Override
	public boolean isValid(SmartList<String> statementSql) throws Exception {
		// The statements run as one batch, and CHANGES() counts only the last insert, update or
		// delete, so the result reflects that statement alone.
		String sql = SmartList.join(statementSql, ";\n");
		return countRows(sql) > 0;
	}


	@Override
	public int countRows(String statementSql) throws Exception {
		long updatedCount = 0;
		database.beginTransaction();
		try {
			database.rawExecSQL(statementSql);
			// If rawExecSQL throws, success is never marked and endTransaction rolls the batch
			// back.
			database.setTransactionSuccessful();
			DataReader reader = query("SELECT CHANGES()");
			updatedCount = reader.readNextRowLong();
		} finally {
			database.endTransaction();
		}
		// Narrowed to int for the DataStore signature.
		return (int)updatedCount;
	}


	@Override
	public boolean exists(SmartList<String> statementSql) throws Exception {
		return isValid(statementSql);
	}


	@Override
	public int execute(String statementSql, SmartList<Object> bindParameters) throws Exception {
		long updatedCount = 0;
		SQLiteStatement statement = null;
		database.beginTransaction();
		try {
			statement = database.compileStatement(statementSql);
			statement.clearBindings();

			// SQLite parameter indexes start at 1.
			int i = 1;
			for (Object thisObj : bindParameters) {
				bindParameter(i, thisObj, statement);
				i++;
			}
			statement.execute();
			database.setTransactionSuccessful();
			DataReader reader = query("SELECT CHANGES()");
			updatedCount = reader.readNextRowLong();
		} finally {
			// Closed on failure too, before the transaction ends.
			if (statement != null) {
				statement.close();
			}
			database.endTransaction();
		}
		return (int)updatedCount;
	}


	@Override
	public DataReader query(String query) throws Exception {
		return queryPage(query, -1, -1);
    }


	@Override
	public DataReader queryPage(String query, int pageSize, int pageNumber) throws Exception {
		// A pageSize of 20 appends " LIMIT 20"; -1, as query passes, leaves the SQL unchanged.
		if (pageSize > -1) {
			query += " LIMIT " + pageSize;
		}
		// pageNumber is not applied
		Cursor cursor = database.rawQuery(query, null);
		return new CursorRowReader(cursor);
	}


	/**
	 * The values are bound to the ? marks in order, as text; a Boolean binds as 1 or 0.
	 */
	@Override
	public DataReader queryWith(String query, SmartList<Object> params) throws Exception {
		String[] args = new String[params.size()];
		for (int i = 0; i < args.length; i++) {
			Object param = params.get(i);
			// Through String.valueOf, a null parameter becomes the text "null".
			args[i] = param instanceof Boolean ? (((Boolean)param).booleanValue() ? "1" : "0") : String.valueOf(param);
		}
		return new CursorRowReader(database.rawQuery(query, args));
	}


	@Override
	public void close() throws Exception {
		// noop
	}


	@Override
	public void begin() {
		// noop
	}


	@Override
	public void commit() {
		// noop
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
