/*
 * Checks an item's active and complete flags against bit flags taken from the selector's source
 * criteria.
 */
package app.clinical;

public final class BitmaskCondition extends ItemSelector {
	public boolean matches(ItemSource2 item, TreeNode patient) throws ServiceException {
		return matchesFlags(item, this.getSource());
	}

	public static boolean matchesFlags(ItemSource2 item, AgeCriteria criteria) {
		int mask = criteria.getAgeUnitValue(0);
		boolean older = (mask & 1) > 0;
		boolean future = (mask & 2) > 0;
		boolean completed = (mask & 4) > 0;
		boolean active = item.isActive();
		boolean completeStatus = item.isComplete();
		// Example: mask 5 sets bits 1 and 4, so a complete item or one neither complete nor active
		// matches, but an active, incomplete item fails.
		return future && active || completed && completeStatus || older && !completeStatus && !active;
	}
}
