package app.clinical;

/**
 * The columns of one table index, in order.
 */
public class IndexSpec
{
    private SmartList<String> columns = new SmartList<String>();

    public void addColumn(String column)
    {
        columns.add(column);
    }

    public void addField(String column)
    {
        addColumn(column);
    }

    public SmartList<String> getColumns()
    {
        return columns;
    }
}
