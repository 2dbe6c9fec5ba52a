/*
 * Static helpers for building SQLite statements as text and for running a few fixed queries.
 * toSqlLiteral and dateToSql turn Java values into literal text, and columnType maps a column's
 * type code to an SQLite declaration. The query methods log any failure and return a fallback
 * instead of throwing. The three login-attempt queries each look up entity 65's table name and
 * database id, then format the reference date with DatabaseService.formatDate and compare it as a
 * quoted string.
 */
package app.clinical;

/**
 * Static database utility methods.
 */
public final class DbUtils
{
	public static String toSqlLiteral(final Object fieldValue)
	{
		return toSqlLiteral(fieldValue, true);
	}

	public static String toSqlLiteral(final Object fieldValue, boolean withQuotes)
	{
		// Types not matched below leave this empty string, so an unexpected type yields "" after
		// logging. A null value matches no instanceof test and reaches getClass in the last
		// branch, which throws NullPointerException.
		String value = "";
		if(fieldValue instanceof Integer)
		{
			value = ((Integer)fieldValue).toString();
		}
		else if(fieldValue instanceof Long)
		{
			value = ((Long)fieldValue).toString();
		}
		else if(fieldValue instanceof Boolean)
		{
			if((Boolean)fieldValue)
				value = "1";
			else
				value = "0";
		}
		else if(fieldValue instanceof String)
		{
			value = StringUtils.escapeSql((String)fieldValue);
			// With withQuotes false the escaped text comes back bare, for callers that place it
			// inside their own quotes.
			if(withQuotes)
			{
				value = "'" + value + "'";  
			}
		}
		else if(fieldValue instanceof DateTime)
		{
			// Dates become an unquoted millisecond count; for example, a DateTime whose
			// getMillis() is 1500 becomes the text 1500.
			value = dateToSql((DateTime)fieldValue);
		}
        else if(fieldValue instanceof Byte)
        {
            value = ((Byte)fieldValue).toString();
        }
        else if(fieldValue instanceof Float)
        {
            value = ((Float)fieldValue).toString();
        }
        else if(fieldValue instanceof Short)
        {
            value = ((Short)fieldValue).toString();
        }
		else
		{
			AppLogger.reportMessage("Unnexpected field object " + fieldValue.getClass());
		}
		return value;
	}

	/** Utility method used to format the date according to database string format */
	public static String dateToSql(final DateTime date)
	{
		return "" + date.getMillis();
	}

	/** Utility method used to generate column declaration based on column type.*/
	public static String columnType(DataTypeInfo columnInfo)
	{
		switch (columnInfo.getDataType())
		{
			case 6:
			case 1:
			case 2:
			case 4:
			case 3:
				return "INTEGER";
			case 8:
				return "BLOB";
			case 5:
				return "REAL";
			case 7:
			case 0:
				String def = "TEXT";
				// Non-nullable text columns get NOCASE collation, so SQLite compares and indexes
				// their values without regard to ASCII letter case.
				if(!columnInfo.isNullable())
				{
					def += " COLLATE NOCASE";
				}
				return def;
			default:
				AppLogger.reportMessage("Unexpected dataType " + columnInfo.getDataType() + " on column " +
					columnInfo.getName());
				// An unknown type code is logged and gives null instead of a declaration.
				return null;
		}
	}

	/**
	 * Runs 'PRAGMA integrity_check' and logs the results.
	 */
	public static void logIntegrityCheck(DataStore dataStore)
	{
		try
		{
			DataReader integrityResults = dataStore.query("PRAGMA integrity_check");
			StringBuilder logMessage = new StringBuilder();
			logMessage.append("Integrity check results:").append("\n").append(DatabaseQueries.formatTable(integrityResults));
			Logger.log(logMessage.toString());
		}
		catch(Exception e)
		{
			Logger.logError(e);
		}
	}

	public static DateTime findLastFailedAttempt(String username, DateTime dtReference)
	{
		String tableName = DatabaseService.getInstance().getTableName(65);

		int dbId = DatabaseEntry.getForEntity(65).getType();

		String dtRefString = DatabaseService.getInstance().formatDate(dtReference);

		String queryFormat = "SELECT DtAttempt FROM %s WHERE UserId = '%s' AND SUCCESS = 1 AND DtAttempt < '%s' ORDER BY DtAttempt DESC LIMIT 1;";

		String query = String.format(queryFormat, tableName, StringUtils.escapeSql(username), dtRefString);
		try
		{
			DataReader reader = DatabaseService.getInstance().executeQuery(query, dbId);

			// The descending order with LIMIT 1 means only the newest matching row before the
			// reference date is read. No row, or any error, returns null.
			if(reader.next())
				return reader.readDate();
		}
		catch(Throwable t)
		{
			Logger.logError(t);
		}
		return null;
	}

	public static SmartList<String> findRecentUserIds(DateTime earliestDate)
	{
		String tableName = DatabaseService.getInstance().getTableName(65);

		int dbId = DatabaseEntry.getForEntity(65).getType();

		SmartList<String> result = new SmartList<>();

		String thresholdSql = DatabaseService.getInstance().formatDate(earliestDate);
		// DISTINCT gives each user id once. If a read fails partway, the list keeps whatever ids
		// were read before the error.
		String queryFormat = "SELECT DISTINCT UserId FROM %s WHERE SUCCESS = 1 AND DtAttempt >= '%s' ORDER BY DtAttempt DESC;";

		String query = String.format(queryFormat, tableName, thresholdSql);
		try
		{
			DataReader reader = DatabaseService.getInstance().executeQuery(query, dbId);
            while(reader.next())
            {
                result.add(reader.readString());
            }
		}
		catch(Throwable t)
		{
			Logger.logError(t);
		}
		return result;
	}

	public static long countFailedAttempts(String username, DateTime dtReference)
	{
		String tableName = DatabaseService.getInstance().getTableName(65);

		int dbId = DatabaseEntry.getForEntity(65).getType();

		String dtRefString = DatabaseService.getInstance().formatDate(dtReference);

		String queryFormat = "SELECT COUNT(1) FROM %s WHERE UserId = '%s' AND SUCCESS = 0 AND DtAttempt > '%s'";

		String query = String.format(queryFormat, tableName, StringUtils.escapeSql(username), dtRefString);
		try
		{
			DataReader reader = DatabaseService.getInstance().executeQuery(query, dbId);
			// Counts rows strictly after the reference date. The -1 returned on error lets callers
			// tell a failed query from a count of zero.
			return reader.readNextRowLong();
		}
		catch(Throwable t)
		{
			Logger.logError(t);
		}
		return -1;
	}

	public static boolean tableExists(DatabaseEntry database, String tableName)
	{
		DataStore dataStore = null;
		try
		{
			dataStore = DatabaseService.getInstance().openDataStore(database);
			return tableExists(dataStore, tableName);
		}
		catch(Exception e)
		{
			AppLogger.logThrowable(e);
		}
		finally
		{
			// Because this runs in finally, the store opened here is closed whether the check
			// returns or throws.
			DatabaseQueries.closeQuietly(dataStore);
		}
		return false;
	}

	public static boolean tableExists(DataStore dataStore, String tableName)
	{
		try
		{
			DataReader dataReader = dataStore.query("SELECT COUNT(*) FROM sqlite_master " + 
				"WHERE type='table' AND name='" + tableName + "'");
			// A count above zero means sqlite_master lists a table with exactly that name. Errors
			// are logged and read as absent.
			return dataReader.readNextRowLong() > 0;
		}
		catch(Exception e)
		{
			AppLogger.logThrowable(e);
		}
		return false;
	}
}
