package app.clinical;

import java.util.List;

/**
 * A report criterion whose result comes from rows the data source loads for it rather than from
 * the record's own items. Its child criteria are the filters of those rows.
 */
public abstract class RecordFactory2 extends ReportBuilder
{
    /**
     * Comparison codes 1601 and 1602 select these criteria.
     */
    public static ReportBuilder create(AgeCriteria criteria)
    {
        switch ((int) criteria.getAgeComparison())
        {
            case 1601:
                return new GroupNode();
            case 1602:
                return new ExpiredDateRule();
            default:
                return null;
        }
    }

    /**
     * The criterion that handles the filter itself, or null when the data source must load it.
     */
    public static ReportBuilder lookup(AgeCriteria filter)
    {
        return ReportBuilder.create(filter);
    }

    public AgeCriteria getCriteria()
    {
        return getSource();
    }

    /** The key the result and the loaded rows are kept under. */
    public String getKey()
    {
        return getSource().getUniqueId();
    }

    public List<AgeCriteria> getFilters()
    {
        List<AgeCriteria> filters = getChildren();
        return filters == null ? new SmartList<AgeCriteria>() : filters;
    }

    /** The keys of the child criteria. */
    public SmartList<String> getSourceKeys()
    {
        List<AgeCriteria> filters = getFilters();
        SmartList<String> keys = new SmartList<String>();
        for (int i = 0; i < filters.size(); i++)
        {
            keys.add(filters.get(i).getUniqueId());
        }
        return keys;
    }
}
