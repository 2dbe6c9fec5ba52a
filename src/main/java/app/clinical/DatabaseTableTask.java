package app.clinical;

/**
 * Extend this abstract class to define a custom database task
 */
public abstract class DatabaseTableTask
{
    /**
     * The id stays -1 only until the constructor, which always sets it.
     */
    private int id = -1;
    private String cachedName = null;

    /**
     * initialises the task with the appropriate ID
     *
     * @param id integer ID for the task
     */
    public DatabaseTableTask(int id)
    {
        this.id = id;
    }

    /**
     * Processes each of the tables listed for the given storage.
     *
     * @param storage the DataStore providing access to the tables
     */
    public void processTables(DataStore storage) throws Exception
    {
        // Tables are processed in listed order. An exception from one table stops the remaining
        // ones.
        SmartList<String> tables = listTableNames(storage);

        for (int index = 0; index < tables.size(); index++)
        {
            processTable(storage, tables.get(index));
        }
    }

    /**
     * Get the ID for the task
     *
     * @return integer ID for the task
     */
    public int getId()
    {
        return id;
    }

    /**
     * Performs a query to count the total number of rows in a table.
     *
     * @param storage the DataStore providing access to the table
     * @param table the name of the table to query
     */
    public long countRows(DataStore storage, String table) throws Exception
    {
        // The table name is placed into the SQL text as is, so it must be a plain table name.
        return storage.query("SELECT COUNT(1) FROM " + table).readNextRowLong();
    }

    public String getName()
    {
        // A non-null cached name is returned directly. Otherwise the name is looked up by id on
        // every call, and the result is not stored.
        String name = cachedName;

        if (name != null)
        {
            return name;
        }

        int actionId = getId();

        return DatabaseService.getInstance().getTaskName(actionId);
    }

    abstract public boolean isReady(DataStore storage);

    abstract public boolean applyChanges(SmartList<? extends Storable> records, boolean commit);

    public abstract SmartList<String> listTables(DatabaseEntry storage) throws Exception;

    public abstract void execute(DatabaseEntry store, DataTypeInfo info) throws Exception;

    public abstract boolean canRun(DatabaseEntry store);

    public abstract boolean matches(Storable record);

    public abstract boolean matchesAll(SmartList<? extends Storable> records);

    public abstract SmartList<String> listTableNames(DataStore storage) throws Exception;

    public abstract boolean needsUpdate(DataStore storage);

    public abstract SmartList<SmartList<Object>> getDefaults();

    public abstract void processTable(DataStore storage, String tableName) throws Exception;

    public abstract String formatValue(Object value);

    public abstract SmartList<? extends Storable> createRecords(SmartList<String> types,
        RecordFilter filter);

    public abstract boolean isRelevant(Storable recordType);

    public abstract boolean matchesField(Storable record, String fieldName);
}
