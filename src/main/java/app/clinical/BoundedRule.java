/*
 * Filters items using three settings that onLoaded reads from its input (slots 0, 1 and 2), and
 * matches only when both the id check and the repeat-or-acute check pass.
 */
package app.clinical;

public final class BoundedRule extends ItemFilter {
    private ExtendedHashSet<Long> limit = null;
    private String label = "";
    private boolean required = false;

    @Override
    public void onLoaded() {
        AgeCriteria filterInput = getInput();
        label = filterInput.getAgeUnitLabel(0);
        required = filterInput.isAgeSet(1);
        limit = ItemFilter.readLongs(filterInput, 2);
    }

    @Override
    public boolean matches(NotificationSummary notificationSummary, TreeNode treeNode) throws RecordException {
        // Relies on onLoaded having run first; until then limit is still null.
        return matchesIds(notificationSummary, limit) && matchesRepeatOrAcute(notificationSummary, required, label);
    }
}
