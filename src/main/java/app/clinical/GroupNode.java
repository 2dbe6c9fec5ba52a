/*
 * Loads a record's items and notes in the result context whether any were found under this
 * factory's criteria. Then, for each filter that has no registered lookup, it collects further
 * items into the same list.
 */
package app.clinical;

import java.util.List;

public class GroupNode extends RecordFactory2 {

    public GroupNode() {
    }

    @Override
    public void readInto(ClinicalRecord record, TreeNode context, ResultContext resultContext) throws ServiceException {
        CapacityList<SortableItem> slot = DatabaseAccessor.getDatabase().loadItems(record, resultContext, getDetails());
        resultContext.addEntry(getCriteria(), SmartList.sizeOf(slot) > 0);
        List<AgeCriteria> lookups = getFilters();
        for (int i = 0; i < lookups.size(); i++) {
            AgeCriteria filter = lookups.get(i);
            if (RecordFactory2.lookup(filter) == null) {
                DatabaseAccessor.getDatabase().collectItems(record, filter, context, resultContext, slot);
            }
        }
    }
}
