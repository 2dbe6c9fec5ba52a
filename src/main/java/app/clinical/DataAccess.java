/*
 * Declares the data operations the clinical code relies on: finding a widget collection by name,
 * loading or collecting sortable items for a record under result, date or age criteria, resolving
 * ids, walking parent and child short-code providers, and fetching ranges.
 */
package app.clinical;

import java.util.List;

public interface DataAccess {
    WidgetCollection findByName(String s);

    <T extends SortableItem> CapacityList<T> loadItems(ClinicalRecord clinicalRecord, ResultContext resultContext, DateSelection dateSelection);

    List<Object> resolveIds(List<Long> ids);

    void collectItems(ClinicalRecord clinicalRecord, AgeCriteria ageCriteria, TreeNode treeNode, ResultContext resultContext, List<SortableItem> items) throws ServiceException;

    ShortCodeProvider getItemAt(int index);

    List<? extends ShortCodeProvider> getChildren(ShortCodeProvider parent);

    RootNodeSource getRange(final long start, final long end);

    TreeNode getContext();
}
