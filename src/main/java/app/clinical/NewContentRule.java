/*
 * Decides whether an item source matches the rule's criteria. Both paths first require the bitmask
 * flags to match, then load entities by the criteria's ID values and compare them with the
 * source's items. Which path runs depends on whether criterion 1's unit label is
 * "NewContentParameters".
 */
package app.clinical;

import java.util.List;

public final class NewContentRule extends ItemSelector {

	private boolean matchesParameters(ItemSource2 t) {
		// At this point we currently know that this is a 'new-style' set of
		// search parameters.

		AgeCriteria p = getCriteria();

		boolean matchesFlags = BitmaskCondition.matchesFlags(t, getCriteria());
		if (!matchesFlags) {
			return false;
		}

		List<Long> values = p.getAgeValues(2);

		// With criterion 3 set, the item list must equal the loaded list, order included, by the
		// List equals contract; otherwise containing every loaded entity is enough.
		boolean exact = p.isAgeSet(3);

		List<Object> es = DatabaseAccessor.getInstance().findByIds(values);
		List<Object> ts = t.getItems();

		if (exact) {
			return ts.equals(es);
		}

		return ts.containsAll(es);
	}

	private boolean matchesIndexedParameters(ItemSource2 t) {
		AgeCriteria p = getCriteria();

		boolean matchesFlags = BitmaskCondition.matchesFlags(t, getCriteria());
		if (!matchesFlags) {
			return false;
		}

		SmartList<Long> values = new SmartList<Long>();
		int length = p.getCriteriaCount();
		// Index 0 is skipped; the values come from criteria 1 up to the count minus one.
		for (int i = 1; i < length; i++) {
			long val = p.getAgeValue(i);
			values.add(new Long(val));
		}

		List<Object> es = DatabaseAccessor.getInstance().findByIds(values);
		List<Object> ts = t.getItems();

		return ts.containsAll(es);
	}

	/**
	 * Returns true if this set of parameters is for examining the items list.
	 *
	 */
	public static boolean isNewContentParameters(AgeCriteria p) {
		return p.getAgeUnitLabel(1).equals("NewContentParameters");
	}

	@Override
	public boolean matches(ItemSource2 t, TreeNode datum) throws ServiceException {

		if (isNewContentParameters(getCriteria())) {
			return matchesParameters(t);
		}
		return matchesIndexedParameters(t);
	}

}
