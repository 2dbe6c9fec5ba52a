package app.clinical;

import java.util.ArrayList;

/**
 * Ensure a database table meets the latest definition, automatically creating or altering the table if necessary.
 */
public abstract class TableSchema extends DatabaseTableTask {

    public TableSchema(int entityId) {
        super(entityId);
    }

    /**
     * An index whose name already exists, compared ignoring case, is left as it is; a null or
     * empty column list queues nothing.
     */
    private void queueIndexCreate(SmartList<String> sql, SmartList<String> existing, IndexSpec index, boolean unique) {
        String name = indexName(index);

        if(existing.containsIgnoreCase(name))
            return;

        SmartList<String> columns = index.getColumns();

        if(SmartList.isNullOrEmpty(columns))
            return;

        String commaSeparated = SmartList.join(columns, " ,");

        StringBuilder builder = StringBuilders.newBuilder();
        builder.append("CREATE ");

        if(unique)
            builder.append("UNIQUE ");

        // Example: table notes with columns [patient, date] gives CREATE INDEX notes_patient_date
        // ON notes (patient ,date), and the unique variant starts CREATE UNIQUE INDEX.
        builder.append("INDEX ").append(name).append(" ON ").append(getName()).append(" (").append(commaSeparated).append(")");

        sql.add(StringBuilders.toStringAndWipe(builder));
    }

    private static boolean createTable(DataStore connection, String name, SmartList<DataTypeInfo> columns) throws Exception {
        // commit sits in finally, so it runs even when the statement throws; the exception still
        // propagates to canRun, which logs it.
        connection.begin();

        try {
            AppLogger.logInfo("Creating table " + name);

            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE ").append(name).append("(");

            int size = columns.size();

            for(int i = 0; i < size; i ++) {
                if(i > 0) {
                    builder.append(", ");
                }

                DataTypeInfo column = columns.get(i);
                String type = DbUtils.columnType(column);

                builder.append(column.getName()).append(" ").append(type);
            }

            builder.append(")");

            String sql = builder.toString();

            int result = connection.countRows(sql);

            return result > -1;
        }
        finally {
            connection.commit();
        }
    }

    private void queueIndexes(Storable table, SmartList<String> sql, SmartList<String> existing) {
        SmartList<? extends IndexSpec> items = table.getItems();

        if(!SmartList.isNullOrEmpty(items)) {
            int size = items.size();

            for (int i = 0; i < size; i++) {
                queueIndexCreate(sql, existing, items.get(i), false);
            }
        }
    }

    private void queueUniqueIndex(Storable table, SmartList<String> sql, SmartList<String> existing) {
        IndexSpec index = table.getUniqueIndex();

        if(index != null)
            queueIndexCreate(sql, existing, index, true);
    }

    private String indexName(IndexSpec index) {
        String items = SmartList.join(index.getColumns(), "_");

        StringBuilder builder = StringBuilders.newBuilder();
        builder.append(getName()).append('_').append(items);

        return StringBuilders.toStringAndWipe(builder);
    }

    @Override
    public void execute(DatabaseEntry task, DataTypeInfo column) throws Exception {
        int databaseId = task.getType();

        String columnName = column.getName();
        String type = DbUtils.columnType(column);
        String defaultValue = column.getDefaultValue();

        // Both statements run through DatabaseService on the task's database id, not on a
        // connection from canRun. Every existing row then gets the default as a single-quoted
        // literal.
        String sql = StringBuilders.concat("ALTER TABLE ", getName(), " ADD COLUMN ", columnName, " ", type);
        DatabaseService.getInstance().queryInt(sql, databaseId);

        String setDefaultSql = StringBuilders.concat("UPDATE ", getName(), " SET ", columnName, " = '", defaultValue, "'");
        DatabaseService.getInstance().queryInt(setDefaultSql, databaseId);
    }

    @Override
    public boolean canRun(DatabaseEntry task) {
        boolean success = false;
        DataStore connection = null;

        try {
            String tableName = getName();

            connection = DatabaseService.getInstance().openConnection(task);

            // An existing table only gets its missing indexes, and success is needsUpdate's
            // result.
            if(isReady(connection)) {
                success = needsUpdate(connection);
            }
            else {
                Storable table = DatabaseService.entityForId(getId());
                SmartList<DataTypeInfo> columns = table.getChildren();

                // A new table counts as a success once created, whatever happens to its indexes,
                // because needsUpdate's result is not used here.
                if(createTable(connection, tableName, columns)) {
                    // Create the new table's indexes
                    needsUpdate(connection);
                    success = true;
                }
            }
        }
        catch (Exception e) {
            AppLogger.logThrowable(e);
        }
        finally {
            // Closed on every path; exceptions are logged and leave success false.
            DatabaseQueries.closeQuietly(connection);
        }

        return success;
    }

    @Override
    public void processTable(DataStore connection, String tableName) throws Exception {
        // The tableName argument is used as the index name in DROP INDEX.
        String sql = StringBuilders.toStringAndWipe(StringBuilders.newBuilder().append("DROP INDEX ").append(tableName));
        connection.countRows(sql);
    }

    @Override
    public boolean isReady(DataStore connection) {
        return DbUtils.tableExists(connection, getName());
    }

    @Override
    public SmartList<String> listTables(DatabaseEntry task) throws Exception {
        int databaseId = task.getType();

        String sql = StringBuilders.concat("PRAGMA table_info(", getName(), ")");
        DataReader table = DatabaseService.getInstance().queryList(sql, databaseId);

        ArrayList<SmartList<Object>> items = table.readRows();
        SmartList<String> result = new SmartList<String>();

        for (int i = 0; i < items.size(); i++) {
            SmartList<Object> row = items.get(i);

            // Column 1 of each table_info row is the column name
            result.add((String) row.get(1));
        }

        return result;
    }

    @Override
    public SmartList<String> listTableNames(DataStore connection) throws Exception {
        StringBuilder builder = StringBuilders.newBuilder();
        // Lists every index SQLite records for this table, including those it creates
        // automatically for constraints.
        builder.append("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = '").append(getName()).append("'");

        String sql = StringBuilders.toStringAndWipe(builder);

        DataReader table = connection.query(sql);

        return DatabaseQueries.readStrings(table);
    }

    @Override
    public boolean needsUpdate(DataStore connection) {
        boolean success = true;

        connection.begin();

        try {
            Storable table = DatabaseService.entityForId(getId());
            SmartList<String> sql = new SmartList<String>();
            // existing holds the index names already on the table, so only missing ones are
            // queued.
            SmartList<String> existing = listTableNames(connection);

            // The unique index is queued before the ordinary ones, so its statement comes first in
            // the batch.
            queueUniqueIndex(table, sql, existing);
            queueIndexes(table, sql, existing);

            // Returning inside try still runs the finally commit, so the begin above is always
            // closed.
            if(SmartList.isNullOrEmpty(sql))
                return true;

            // The queued statements go to isValid as one batch; its return value isn't read, so
            // only an exception turns the result to false.
            connection.isValid(sql);
        }
        catch (Exception e) {
            AppLogger.logThrowable(e);

            return false;
        }
        finally {
            connection.commit();
        }

        return success;
    }
}
