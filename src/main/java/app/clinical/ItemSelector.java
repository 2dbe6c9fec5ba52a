/*
 * Filters a record's tasks, and create picks one of three report builders from the age comparison
 * code.
 */
package app.clinical;

import java.util.List;

/**
 * Filter criteria applied to a record's task items.
 */
public abstract class ItemSelector extends FilterCriteria<ItemSource2> {

    public static ReportBuilder create(AgeCriteria data) {
        // Codes 301, 302 and 303 select a builder; any other code returns null.
        switch ((int) data.getAgeComparison()) {
        case 301: return new BitmaskCondition();
        case 302: return new ListMembershipFilter();
        case 303: return new NewContentRule();
        default:  return null;
        }
    }

    @Override
    public List<ItemSource2> getItems(ClinicalRecord record) {
        return record.getTasks();
    }
}
