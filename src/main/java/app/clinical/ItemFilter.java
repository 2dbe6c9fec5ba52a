package app.clinical;

import java.util.List;

/**
 * A report criterion that keeps the record's items whose ids and repeat or acute setting match
 * the criterion's parameters.
 */
public abstract class ItemFilter extends FilterCriteria<NotificationSummary>
{
    /**
     * Comparison codes 1201 to 1204 select the item filters.
     */
    public static ReportBuilder create(AgeCriteria criteria)
    {
        switch ((int) criteria.getAgeComparison())
        {
            case 1201:
                return new FilterRule();
            case 1202:
                return new ItemFilter3();
            case 1203:
                return new BoundedRule();
            case 1204:
                return new ConditionEvaluator();
            default:
                return null;
        }
    }

    /**
     * The ids listed, ";"-separated, in the parameter at the position. None gives an empty set.
     */
    public static ExtendedHashSet<Long> readLongs(AgeCriteria criteria, int pos)
    {
        return new ExtendedHashSet<Long>(criteria.getAgeValues(pos));
    }

    public AgeCriteria getCriteria()
    {
        return getSource();
    }

    public AgeCriteria getInput()
    {
        return getSource();
    }

    @Override
    public List<NotificationSummary> getItems(ClinicalRecord patient)
    {
        return patient.getProcedures();
    }

    /**
     * An empty id set accepts every item.
     */
    protected boolean matchesIds(NotificationSummary item, ExtendedHashSet<Long> ids)
    {
        return ids == null || ids.isEmpty() || ids.contains(item.getDetails().getCount());
    }

    /**
     * A blank setting accepts every item. Otherwise the item must be a repeat when the setting is
     * "Repeat" and an acute one when it is "Acute"; the flag turns the test round.
     */
    protected boolean matchesRepeatOrAcute(NotificationSummary item, boolean negate, String setting)
    {
        if (StringUtils.isEmpty(setting))
        {
            return true;
        }
        boolean repeat = item.isActionable();
        return (repeat == setting.equalsIgnoreCase("Repeat")) != negate;
    }
}
