/*
 * Writes Storable records to the SQL table named by getName(), building INSERT, UPDATE, DELETE and
 * COUNT statements as text and running them through a DataStore opened for the record's revision.
 * Column names come from getChildren() and values from getExtras(), paired by position, while
 * getAttributes() supplies the column-value pairs of the WHERE clause. Insert versus update is
 * chosen by a forced flag, by a COUNT on that WHERE clause, or, for BaseEntity batches, by one IN
 * query over unique ids. When DataTypeInfo.hasDataTypeEight is true for the columns, values become
 * ? placeholders bound at execution; otherwise DbUtils.toSqlLiteral inlines them.
 */
package app.clinical;

import java.util.HashMap;

public abstract class AbstractSqlStore extends TableSchema
{
    public AbstractSqlStore(int revision)
    {
        super(revision);
    }

    /**
     * Returns the INSERT or UPDATE text for one record. With insertOverride false it first counts
     * the rows matching the record's WHERE clause: a count of 0 gives INSERT and a count of 1 or
     * more gives UPDATE. With no usable attributes the clause is empty, so the count covers the
     * whole table.
     */
    private String saveStorable(Storable value, DataStore connection, boolean insertOverride, SmartList<Object> fieldValues) throws Exception
    {
        String tableName = getName();
        String extraWhereClause = buildWhereClause(value);

        boolean insertMode = insertOverride;
        if (!insertMode)
        {
            String countSql = "SELECT COUNT(1) FROM " + tableName + extraWhereClause;
            long count = connection.query(countSql).readNextRowLong();
            insertMode = count == 0;
        }

        return buildSaveSql(insertMode, value, fieldValues);
    }

    /**
     * Builds UPDATE table SET col = value, ... followed by the given WHERE clause;
     * fieldValues.get(i) is the value for fields.get(i), so both lists must share order and
     * length.
     */
    private String buildUpdateSql(SmartList<Object> fieldValues, SmartList<DataTypeInfo> fields, String whereClause)
    {
        StringBuilder sql = new StringBuilder();
        boolean preparedMode = DataTypeInfo.hasDataTypeEight(fields);
        String tableName = getName();
        sql.append("UPDATE ");
        sql.append(tableName);
        sql.append(" SET ");
        int itemNum = fields.size();
        for (int i = 0; i < itemNum; i++)
        {
            if (i > 0)
                sql.append(",");
            
            DataTypeInfo dti = fields.get(i);
            sql.append(dti.getName());
            sql.append(" = ");

            Object fieldValue = fieldValues.get(i);
            if (fieldValue == null)
            {
                AppLogger.logInfo("Field is null saving storable " + tableName + " for column " + dti);
                // In placeholder mode a null still takes a ? so the bound values stay aligned with
                // their columns; otherwise SQL NULL is written.
                sql.append(preparedMode ? "?" : "NULL");
            }
            else
                if (preparedMode)
                    sql.append("?");
                else
                {
                    String valueString = DbUtils.toSqlLiteral(fieldValue);
                    sql.append(valueString);
                }
        }
        sql.append(whereClause);

        String updateQuery = sql.toString();
        return updateQuery;
    }

    /**
     * Joins every non-null attribute as name = literal, with AND between them after a leading
     * WHERE, so {A=1, B=2} gives " WHERE A = ... AND B = ..." in HashMap iteration order. Null
     * attributes are logged and left out, and a null or empty map, or one whose values are all
     * null, gives an empty string.
     */
    private String buildWhereClause(Storable value)
    {
        String tableName = getName();
        HashMap<String, Object> attributes = value.getAttributes();
        boolean tooFewAttributes = CollectionUtils.isNullOrEmptyHashMap(attributes);
        if (tooFewAttributes)
            return "";

        String extraWhereClause = "";
        for (String attributeName : attributes.keySet())
        {
            Object attributeValue = attributes.get(attributeName);
            if (attributeValue == null)
                AppLogger.logInfo("Field is null saving storable " + tableName + " for column " + attributeName);
            else
            {
                String valueString = DbUtils.toSqlLiteral(attributeValue);
                extraWhereClause = (extraWhereClause.isEmpty() ? " WHERE " : (extraWhereClause + " AND ")) + attributeName + " = " + valueString;
            }
        }

        return extraWhereClause;
    }

    /**
     * Returns the ids among the given records that already have a row, using a single SELECT pk
     * FROM table WHERE pk IN (...) query. The key column name comes from the first record's first
     * sub-entity, and every record is cast to BaseEntity, so the list must be non-empty and hold
     * only BaseEntity values.
     */
    private ExtendedHashSet<String> selectExistingIds(SmartList<? extends Storable> all, DataStore wrapper) throws Exception
    {
        String primaryKeyName = all.first().getSubEntities().first().getName();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(primaryKeyName);
        query.append(" FROM ");
        query.append(getName());
        query.append(" WHERE ");
        query.append(primaryKeyName);
        query.append(" IN (");
        int numberOfItems = all.size();
        ExtendedHashSet<String> set = new ExtendedHashSet<String>(numberOfItems);

        for (int i = 0; i < numberOfItems; i++)
        {
            Storable value = all.get(i);

            // Ids ab and x'y produce IN ('ab','x''y'); a null id becomes 'null' because
            // StringBuilder appends a null String as that word.
            String idString = ((BaseEntity) value).getUniqueId();
            query.append('\'');
            // Quotes inside the id are doubled so they stay part of the literal
            query.append(idString == null ? null : idString.replace("'", "''"));
            query.append('\'');
            if (i < numberOfItems - 1)
                query.append(',');
        }

        DataReader read = wrapper.query(query.append(");").toString());
        while (read.next())
            set.add(read.readString());

        return set;
    }

    /**
     * The UPDATE targets the rows matched by the record's attributes, not by its unique id.
     */
    private String buildSaveSql(boolean insert, Storable value, SmartList<Object> fieldValues)
    {
        SmartList<DataTypeInfo> fields = value.getChildren();
        return insert ? buildInsertSql(fieldValues, fields) : buildUpdateSql(fieldValues, fields, buildWhereClause(value));
    }

    /**
     * Builds INSERT INTO table (cols) VALUES (...), taking the column list from fields and the
     * value list from fieldValues; three columns in placeholder mode give (a,b,c) VALUES (?,?,?).
     */
    private String buildInsertSql(SmartList<Object> fieldValues, SmartList<DataTypeInfo> fields)
    {
        StringBuilder sql = new StringBuilder();
        boolean preparedMode = DataTypeInfo.hasDataTypeEight(fields);
        String tableName = getName();
        sql.append("INSERT INTO ");
        sql.append(tableName);
        sql.append(" (");
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++)
        {
            if (i > 0)
                sql.append(",");
            DataTypeInfo columnInfo = fields.get(i);
            String fieldName = columnInfo.getName();
            sql.append(fieldName);
        }
        sql.append(") VALUES (");
        int valueCount = fieldValues.size();
        for (int i = 0; i < valueCount; i++)
        {
            if (i > 0)
                sql.append(",");

            if (preparedMode)
                sql.append("?");
            else  
            {
                Object fieldValue = fieldValues.get(i);
                String valueString = fieldValue == null ? "NULL" : DbUtils.toSqlLiteral(fieldValue);
                sql.append(valueString);
            }
                
        }
        sql.append(")");

        String insertQuery = sql.toString();
        return insertQuery;
    }

    /**
     * Saves one record and reports true only when exactly one row was affected. Incomplete
     * AbstractRecord values are always inserted without a COUNT. Placeholder statements run with
     * fieldValues bound, others through countRows. Any exception is logged and yields false, and
     * the store is closed in every case.
     */
    protected boolean saveRecord(Storable value, SmartList<Object> fieldValues, SmartList<DataTypeInfo> fields)
    {
        int revision = value.getRevision();
        boolean insertOverride = value instanceof AbstractRecord ? !((AbstractRecord) value).isComplete() : false;
        boolean success = false;
        DatabaseEntry entry = DatabaseEntry.getForEntity(revision);
        DataStore connection = null;
        try
        {
            connection = DatabaseService.getInstance().openEntryStore(entry);
            String query = saveStorable(value, connection, insertOverride, fieldValues);
            long rowsAffected;
            if (DataTypeInfo.hasDataTypeEight(fields))
                rowsAffected = connection.execute(query, fieldValues);
            else
                rowsAffected = connection.countRows(query);

            if (rowsAffected == 1)
                success = true;
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
        }
        finally
        {
            DatabaseQueries.closeQuietly(connection);
        }
        return success;
    }

    @Override
    public String formatValue(Object value)
    {
        return DbUtils.toSqlLiteral(value, false);
    }

    /**
     * Deletes the rows matching the record's attributes and returns true for any row count above
     * -1, so deleting zero rows still succeeds. Exceptions are logged and give false.
     */
    @Override
    public boolean matches(Storable value)
    {
        int revision = value.getRevision();
        String whereClause = buildWhereClause(value);
        String tableName = getName();
        String deleteQuery = "DELETE FROM " + tableName + " " + whereClause;
        boolean success = false;
        DatabaseEntry entry = DatabaseEntry.getForEntity(revision);
        DataStore connection = null;
        try
        {
            connection = DatabaseService.getInstance().openEntryStore(entry);
            long rowsAffected = connection.countRows(deleteQuery);
            if (rowsAffected > -1)
                success = true;
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
        }
        finally
        {
            DatabaseQueries.closeQuietly(connection);
        }
        return success;
    }

    /**
     * Stops at the first failure, so earlier deletions remain; an empty list gives true.
     */
    @Override
    public boolean matchesAll(SmartList<? extends Storable> list)
    {
        int size = list.size();
        for (int i = 0; i < size; i++)
        {
            if (!matches(list.get(i)))
                return false;
        }
        return true;
    }

    @Override
    public SmartList<SmartList<Object>> getDefaults()
    {
        return DatabaseQueries.selectAllValues(this);
    }

    @Override
    public SmartList<? extends Storable> createRecords(SmartList<String> ids, RecordFilter filter)
    {
        return DatabaseQueries.findByIds(ids, filter, this);
    }

    @Override
    public boolean isRelevant(Storable value)
    {
        return saveRecord(value, value.getExtras(), value.getChildren());
    }

    /**
     * Saves a batch in one DataStore chosen by the first record's revision and returns what
     * wrapper.exists reports for the list of statements. A null or empty list returns true without
     * opening a store; exceptions are logged and give false.
     */
    @Override
    public boolean applyChanges(SmartList<? extends Storable> all, boolean insertMode)
    {
        if (CollectionUtils.isNullOrEmpty(all))
            return true;
        
        Storable first = all.first();
        boolean success = false;
        DatabaseEntry entry = DatabaseEntry.getForEntity(first.getRevision());
        DataStore wrapper = null;

        try
        {
            wrapper = DatabaseService.getInstance().openEntryStore(entry);
            int numberOfItems = all.size();
            SmartList<String> queries = new SmartList<String>(numberOfItems);

            // For BaseEntity batches the insertMode argument is not consulted, and one IN query
            // replaces a COUNT per record.
            if (first instanceof BaseEntity)
            {
                // We can translate some updates into inserts if they do not exist in the database already
                ExtendedHashSet<String> hashSet = selectExistingIds(all, wrapper);

                for (int i = 0; i < numberOfItems; i++)
                {
                    Storable value = all.get(i);
                    queries.add(buildSaveSql(!hashSet.contains(((BaseEntity) value).getUniqueId()), value, value.getExtras()));
                }
            }
            else
            {
                // Other records honour insertMode; when it is false each one costs a COUNT query
                // before its statement is built.
                for (int i = 0; i < numberOfItems; i++)
                {
                    Storable value = all.get(i);
                    queries.add(saveStorable(value, wrapper, insertMode, value.getExtras()));
                }
            }
            
            success = wrapper.exists(queries);
        }
        catch (Exception e)
        {
            AppLogger.logThrowable(e);
        }
        finally
        {
            DatabaseQueries.closeQuietly(wrapper);
        }

        return success;
    }
}
