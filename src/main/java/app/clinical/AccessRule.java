/*
 * Decides whether an item passes a rule set that onLoaded looks up by the name in the source's
 * first age-unit label. When the item carries an object id, matches tests whether that object's
 * children are accepted by any rule. Otherwise it compares the item's root against the rule roots
 * and weighs that against online access. Both paths read ruleSet, which stays null until onLoaded
 * has run, so onLoaded must come first.
 */
package app.clinical;

import java.util.List;

/**
 * Checks an item's access against a named rule set.
 */
public final class AccessRule extends ResultFactory {

    private String routeCode = "";
    private WidgetCollection ruleSet = null;


    /**
     * Loads the object by index and fetches its children, then returns true as soon as any rule's
     * addAll accepts them; an empty rule set gives false.
     */
    private boolean isInGroup(int objectId) {
        final ShortCodeProvider tester = DatabaseAccessor.getInstance().findByIndex(objectId);
        final List cats = DatabaseAccessor.getInstance().findChildren(tester);
        for (int i = 0; i < ruleSet.count(); ++i) {
            if (ruleSet.getWidget(i).addAll(cats)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onLoaded() {
        this.routeCode = getSource().getAgeUnitLabel(0);
        this.ruleSet = DatabaseAccessor.getInstance().findByName(this.routeCode);
    }


    @Override
    public boolean matches(OrgInfoProvider item, TreeNode auxData) throws ServiceException {
        final String category;
        final long objectId = item.getTimeoutMillis();
        // Any value of -1 or below means the item has no object id; a real id is narrowed to int
        // for the lookup.
        if (objectId > -1L) {
            return isInGroup((int) objectId);
        }
        // Active items without an object id never match.
        if (item.isActive()) {
            return false;
        }
        final RootNodeSource node = item.getStatus();
        // Whether the rule set holds the item's node decides if online access alone may grant a
        // match.
        boolean canExeption = ruleSet.containsWidget(node);
        boolean result = false;
        category = node.getRoot();
        // Look for a rule with the same root.
        for (int i = 0; i < ruleSet.count(); i++) {
            if (ruleSet.getWidget(i).getRoot().equals(category)) {
                result = true;
                break;
            }
        }
        boolean canAccess = item.hasOnlineAccess();
        // Worked cases: online access with the node absent gives false; online access with the
        // node present gives true; no online access falls back to whether some rule shares the
        // node's root.
        if (canAccess && !canExeption) {
            return false;
        }
        return canAccess || result;
    }
}
