package app.clinical;

/**
 * An index spec as the reference records build it.
 */
public class ChildLink extends IndexSpec
{
    public void addName(String column)
    {
        addColumn(column);
    }

    public void addKey(String column)
    {
        addColumn(column);
    }

    public void setName(String column)
    {
        getColumns().clear();
        addColumn(column);
    }

    public void setField(String column)
    {
        setName(column);
    }
}
