/*
 * Report filter that reads its settings from criteria in onLoaded and then accepts a notification
 * only if a named widget collection contains its details, its ids match and its repeat-or-acute
 * check passes.
 */
package app.clinical;

public final class ItemFilter3 extends ItemFilter {
    private String name = "";
    private boolean negate = false;
    WidgetCollection matcher = null;
    private ExtendedHashSet<Long> ids = null;

    public ItemFilter3() {
    }

    /**
     * Must run before matches, which dereferences matcher. Criteria slots 0 to 3 supply the label,
     * the negate flag, the collection name and the ids.
     */
    @Override
    public void onLoaded() {
        AgeCriteria criteria = getCriteria();
        name = criteria.getAgeUnitLabel(0);
        negate = criteria.isAgeSet(1);
        String name1 = criteria.getAgeUnitLabel(2);

        matcher = (DatabaseAccessor.getInstance().findByName(name1));
        ids = ItemFilter.readLongs(criteria, 3);
    }

    @Override
    public boolean matches(NotificationSummary notification, TreeNode ctxNode)
            throws ServiceException {
        RootNodeSource rns = notification.getDetails();
        if (!matcher.containsWidget(rns)) {
            return false;
        }
        if (!matchesIds(notification, ids)) {
            return false;
        }
        if (!matchesRepeatOrAcute(notification, negate, name)) {
            return false;
        }
        return true;
    }
}
