/*
 * Builds SQL for the local database, runs it through DatabaseService stores and readers, and turns
 * results into records, raw value rows or printable text. selectRecords builds SELECT, WHERE and
 * ORDER BY from a table id and a column-to-value map, then reads either through queryRecords or
 * through runQuery followed by a reload with the filter. The query helpers open a store, run a
 * page query and close the store in finally. wipeData shuts down the shared service, deletes the
 * database files and installs a new service instance. Several methods log failures and return null
 * or false instead of throwing.
 */
package app.clinical;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseQueries
{
  public static String localDatabaseDeletedEvent = "LocalDatabaseDeleted";

  /**
   * Adds nothing for a null or empty map. Otherwise each entry becomes a condition joined by AND:
   * a null value gives IS NULL, any other value is escaped and single-quoted, and keys go in as
   * written. HashMap iteration order sets the order of the conditions, so {status=A, ended=null}
   * gives " WHERE status = 'A' AND ended IS NULL" or the two terms swapped.
   */
  private static void appendWhereClause(HashMap<String, String> where, StringBuilder stringBuilder)
  {
    if (where != null && where.size() > 0)
    {
      stringBuilder.append(" WHERE ");

      int count = 0;
      for (String key : where.keySet())
      {
        String value = where.get(key);
        if (count > 0) stringBuilder.append(" AND ");

        stringBuilder.append(key);
        if (value == null)
        {
          stringBuilder.append(" IS NULL");
        }
        else
        {
          stringBuilder.append(" = '");
          stringBuilder.append(StringUtils.escapeSql(value));
          stringBuilder.append("'");
        }

        count++;
      }
    }
  }

  /**
   * Only checks sortIndex against -1. Any index of 0 or more orders by all of the storable's tags,
   * joined with commas, so the index does not pick a column here; it is passed to queryPage
   * separately.
   */
  private static void appendOrderBy(int sortIndex, Storable result,
                                    StringBuilder stringBuilder)
  {
    if (sortIndex > -1)
    {
      SmartList<String> sortTags = result.getTags();
      stringBuilder.append(" ORDER BY ");
      stringBuilder.append(SmartList.join(sortTags, ","));
    }
  }

  /**
   * Logs instead of rethrowing, so it can run in finally blocks without replacing the exception
   * already in flight.
   */
  public static void closeQuietly(DataStore reader)
  {
    try
    {
      if (reader != null) reader.close();
    }
    catch (Exception error)
    {
      AppLogger.logThrowable(error);
    }
  }

  /**
   * A null data path counts as nothing to delete and reports success.
   */
  private static boolean deleteDataPath(String appDataPath)
  {
    String directory = DatabaseService.getInstance().getDataPath(appDataPath);
    if (directory == null)
    {
      return true;
    }
    else
    {
      return IoUtils.deleteRecursively(new File(directory));
    }
  }

  public static boolean wipeData(String appDataPath, String localPath, String databaseName, String versionFileName)
  {
    // The shared service is shut down before its files are deleted, and it is replaced only after
    // the deletions and the file write succeed.
    DatabaseService.getInstance().shutdown(false);

    boolean success = IoUtils.deleteRecursively(new File(localPath, databaseName));
    // The non-short-circuit &= still deletes the data path when deleting the database file failed.
    // Either failure makes success false.
    success &= deleteDataPath(appDataPath);

    if (!success)
    {
      AppLogger.logInfo("Failed to wipe data.");
      return false;
    }
    else
    {
      // Write an empty version file
      String tmpFileName = FileUtils2.uniqueFileName(versionFileName, localPath);
      try
      {
        // A write failure returns false and leaves the old service shut down and not replaced.
        FileUtils2.getFileStore().writeFile("".getBytes(), tmpFileName);
      }
      catch (Exception e)
      {
        AppLogger.logThrowable(e);
        return false;
      }

      // Replace the database service with a new instance
      DatabaseService svc = DatabaseService.getInstance().createNewInstance();
      DatabaseService.setInstance(svc);
      return true;
    }
  }

  /**
   * Opens the store, runs the page query and reloads firstResult from the reader with no filter.
   * The store is closed in finally whether or not the query throws, and exceptions reach the
   * caller.
   */
  public static SmartList<? extends Storable> queryRecords(int sortIndex, int batchSize,
                                                          Storable firstResult, int storeId, String queryString,
                                                          DatabaseService dbService)
    throws Exception
  {
    DataStore store = null;
    try
    {
      store = dbService.openStore(storeId);
      DataReader reader = executeQuery(queryString, sortIndex, batchSize, store);

      return firstResult.reload(reader, null);
    }
    finally
    {
      closeQuietly(store);
    }
  }

  /**
   * Follows the same open, run and close steps as queryRecords, but returns the reader.
   * closeQuietly runs on the store before the method returns.
   */
  public static DataReader runQuery(String queryString, int storeId, int sortIndex, int batchSize,
                                    DatabaseService dbService)
    throws Exception
  {
    DataStore store = null;
    try
    {
      store = dbService.openStore(storeId);
      return executeQuery(queryString, sortIndex, batchSize, store);
    }
    finally
    {
      closeQuietly(store);
    }
  }

  public static DataReader executeQuery(String queryString, int sortIndex, int batchSize,
                                        DataStore store)
    throws Exception
  {
    return store.queryPage(queryString, sortIndex, batchSize);
  }

  /**
   * Appends extra to complete, and returns the resulting string, trimmed of spaces.
   *
   * @param complete The string to append to.
   * @param extra The string to be appended to complete.
   * @return A new string, trimmed of outer spaces.
   */
  public static String concatTrimmed(String complete, String extra)
  {
    // Example: concatTrimmed(" a", "b ") returns "ab".
    return (complete + extra).trim();
  }

  /**
   * Selects every row of the table, using the sub-entity columns in their listed order, and
   * decodes each cell with that column's DataTypeInfo. Returns null if opening the reader fails.
   * Because rows is created only after the reader opens, a failure part way through returns a
   * partial list.
   */
  public static SmartList<SmartList<Object>> selectAllValues(DatabaseTableTask tableMetadataTask)
  {
    int tableId = tableMetadataTask.getId();
    String tableName = DatabaseService.getInstance().getTableName(tableId);
    int storeId = DatabaseEntry.getForEntity(tableId).getType();
    Storable table = DatabaseService.entityForId(tableId);
    ArrayList<DataTypeInfo> columns = table.getSubEntities();

    StringBuilder buffer = StringBuilders.newBuilder();
    int numberOfColumns = columns.size();
    for (int a = 0; a < numberOfColumns; a++)
    {
      String columnName = columns.get(a).getName();
      if (a > 0)
      {
        buffer.append(",");
      }
      buffer.append(columnName);
    }

    String labelString = StringBuilders.toStringAndWipe(buffer);
    SmartList<SmartList<Object>> rows = null;

    try
    {
      String sql = "SELECT " + labelString + " FROM " + tableName;
      DataReader dataReader = DatabaseService.getInstance().openReader(sql, storeId);
      rows = new SmartList<>();
      while (dataReader.next())
      {
        SmartList<Object> row = new SmartList<>(numberOfColumns);
        for (int a = 0; a < numberOfColumns; a++)
        {
          DataTypeInfo type = columns.get(a);
          row.add(type.readValue(dataReader));
        }
        rows.add(row);
      }
    }
    catch (Exception error)
    {
      AppLogger.logThrowable(error);
    }

    return rows;
  }

  /**
   * Selects the records whose single id column matches any of the given ids and reloads them with
   * the filter. A table with more than one id column gets a reported message and an empty list. On
   * a query failure the ids are logged, the caller's list is cleared and null is returned.
   */
  public static SmartList<? extends Storable> findByIds(SmartList<String> uniqueIdValues,
                                                        RecordFilter filter, DatabaseTableTask tableMetadataTask)
  {
    int tableId = tableMetadataTask.getId();
    int storeId = DatabaseEntry.getForEntity(tableId).getType();

    // Build a combined string with all IDs comma delimited
    StringBuilder buffer = new StringBuilder(100);
    int idCount = uniqueIdValues.size();
    // Each id is escaped and single-quoted, with commas only between entries: ["a", "b"] becomes
    // 'a','b'.
    for (int a = 0; a < idCount; a++)
    {
      String id = uniqueIdValues.get(a);
      buffer.append("'");
      buffer.append(StringUtils.escapeSql(id));
      buffer.append("'");
      if (a < (idCount - 1))
      {
        buffer.append(",");
      }
    }

    String labelString = buffer.toString();
    SmartList<? extends Storable> result = null;

    Storable table = DatabaseService.entityForId(tableId);
    SmartList<DataTypeInfo> columns = table.getSubEntities();

    if (columns.size() > 1)
    {
      AppLogger.reportMessage("Can't retrieve for an Id for a storable with more than one ID column");
      return new SmartList<>();
    }

    String idColumnName = columns.first().getName();

    try
    {
      String labelList = table.getLabel();
      String sql =
        "SELECT " + labelList + " FROM " + tableMetadataTask.getName() +
          " WHERE " + idColumnName + " IN (" + labelString + ")";
      DataReader reader = DatabaseService.getInstance().openReader(sql, storeId);
      result = table.reload(reader, filter);
    }
    catch (Exception ex)
    {
      AppLogger.logInfo("Unique Id = " + labelString);
      uniqueIdValues.clear();
      AppLogger.logThrowable(ex);
    }

    return result;
  }

  /**
   * Select the records of a table.
   *
   * @param tableId The id of the table to query.
   * @param sortBy The sort index, or -1 for no ORDER BY clause.
   * @param batchSize The batch size passed to the query.
   * @param hintInput Column values to match in the WHERE clause.
   * @param filter The filter used when reading the records.
   * @param databaseService The service to use.
   * @return The records read, or null on error.
   */
  public static SmartList<? extends Storable> selectRecords(int tableId, int sortBy, int batchSize,
                                                            HashMap<String, String> hintInput, RecordFilter filter, DatabaseService databaseService)
  {
    String tableName = databaseService.getTableName(tableId);
    Storable result = DatabaseService.entityForId(tableId);
    String labelList = result.getLabel();
    DatabaseEntry entry = DatabaseEntry.getForEntity(tableId);
    // A table with no DatabaseEntry has no store id, so PlaceholderPanel is thrown before any SQL
    // is built.
    if (entry == null)
    {
      throw new PlaceholderPanel();
    }

    int storeId = entry.getType();
    SmartList<? extends Storable> recordsRead = null;
    try
    {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("SELECT ");
      stringBuilder.append(labelList);
      stringBuilder.append(" FROM ");
      stringBuilder.append(tableName);
      appendWhereClause(hintInput, stringBuilder);
      appendOrderBy(sortBy, result, stringBuilder);
      String queryString = stringBuilder.toString();

      // A new storable is filled through queryRecords, which reloads with no filter. Otherwise the
      // reader from runQuery is reloaded with the caller's filter.
      if (result.isNew())
        recordsRead = queryRecords(sortBy, batchSize, result, storeId, queryString, databaseService);
      else
      {
        DataReader reader = runQuery(queryString, storeId, sortBy, batchSize, databaseService);
        recordsRead = result.reload(reader, filter);
      }
    }
    catch (RethrowOnlyException roe)
    {
      // RethrowOnlyException passes through unchanged. Any other exception is logged and null is
      // returned.
      throw roe;
    }
    catch (Exception error)
    {
      AppLogger.logThrowable(error);
    }

    return recordsRead;
  }

  /**
   * Reads one string per row until the reader runs out. An empty result gives an empty list.
   */
  public static SmartList<String> readStrings(DataReader reader)
    throws Exception
  {
    SmartList<String> idList = new SmartList<>();
    while (reader.next())
    {
      idList.add(reader.readString());
    }
    return idList;
  }

  /**
   * Lays the rows out as fixed-width text: each column is as wide as its longest cell plus one,
   * and each cell is padded on the right to that width. Example: rows [id, name] and [7, Al] give
   * widths 3 and 5, so the lines are "id name " and "7  Al   ".
   */
  public static String formatTable(DataReader reader)
    throws Exception
  {
    ArrayList<SmartList<Object>> inputTable = reader.readRows();

    // Convert to strings and calculate max cell width
    ArrayList<SmartList<String>> stringTable = new SmartList<>();
    SmartList<Integer> maxWidth = new SmartList<>();

    for (int a = 0; a < inputTable.size(); a++)
    {
      SmartList<Object> inputRow = inputTable.get(a);
      SmartList<String> stringRow = inputRow.toStringList();

      stringTable.add(stringRow);

      for (int b = 0; b < stringRow.size(); b++)
      {
        String cellString = stringRow.get(b);
        int cellWidth = cellString.length() + 1;

        // Rows may differ in length, so a column's width entry is added the first time any row
        // reaches that column.
        if (maxWidth.size() <= b) maxWidth.addInt(0);

        if (maxWidth.intAt(b) < cellWidth) maxWidth.set(b, cellWidth);
      }
    }

    StringBuilder outputBuilder = StringBuilders.newBuilder();

    for (int a = 0; a < inputTable.size(); a++)
    {
      SmartList<String> row = stringTable.get(a);

      // Output cells
      for (int b = 0; b < row.size(); b++)
      {
        String cellString = row.get(b);
        cellString = StringUtils.padRight(cellString, maxWidth.intAt(b), ' ');
        outputBuilder.append(cellString);
      }

      outputBuilder.append('\n');
    }

    return StringBuilders.toStringAndWipe(outputBuilder);
  }

  /**
   * Runs the given SQL on the chosen store through the shared service, then logs and returns the
   * table text. On failure it returns "Error: " followed by the exception's string form.
   */
  public static String queryAsText(String queryString, int queryStoreId)
  {
    String fResult;
    try
    {
      DataReader dataReader = DatabaseService.getInstance().openReader(queryString, queryStoreId);
      fResult = formatTable(dataReader);

      Logger.log("RESULTS: \n" + fResult);
    }
    catch (Exception error)
    {
      AppLogger.logThrowable(error);
      fResult = "Error: " + error;
    }

    return fResult;
  }
}
