package app.clinical;

/**
 * Matches a text value, such as a consultation's location, against a criterion's parameters.
 */
public final class CriteriaMatcher
{
    /**
     * True when any parameter of the rule's criterion equals the value exactly; a null value never
     * matches. The node is not needed for a text match.
     */
    public static boolean check(ReportBuilder rule, TreeNode node, String value)
    {
        AgeCriteria criteria = rule.getSource();
        for (int i = 0; i < criteria.getCriteriaCount(); i++)
        {
            if (criteria.getAgeUnitLabel(i).equals(value))
            {
                return true;
            }
        }
        return false;
    }
}
