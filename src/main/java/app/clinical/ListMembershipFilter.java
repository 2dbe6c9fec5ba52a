/*
 * Accepts an item only when it passes the criteria's bitmask flags check and its elapsed time
 * equals one of the age values listed in the criteria.
 */
package app.clinical;

import java.util.HashSet;

public final class ListMembershipFilter extends ItemSelector {

    private boolean membershipMatches(ItemSource2 dataItem) {
        // Note - this defines a list of (exactly) integers that it can match against item.getElapsedTime()
        AgeCriteria filter = getCriteria();
        HashSet possibleMatches = new ExtendedHashSet();
        // Starts at index 1, so the age value at index 0 is never a candidate; with a count of 3,
        // only values 1 and 2 are collected.
        for (int i = 1; i < filter.getCriteriaCount(); i++) {
            long listMemberAge = filter.getAgeValue(i);
            possibleMatches.add(new Long(listMemberAge));
        }
        long myElapsedTime = dataItem.getElapsedTime();
        return possibleMatches.contains(new Long(myElapsedTime));
    }

    @Override
    public boolean matches(ItemSource2 item, TreeNode context)
            throws RecordException {
        if (!BitmaskCondition.matchesFlags(item, getCriteria())) {
            return false;
        }
        if (!membershipMatches(item)) {
            return false;
        }
        return true;
    }
}
