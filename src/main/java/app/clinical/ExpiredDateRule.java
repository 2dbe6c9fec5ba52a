package app.clinical;

import java.util.List;

public class ExpiredDateRule extends RecordFactory2 {

	@Override
	public void readInto(ClinicalRecord c, TreeNode parent, ResultContext rc) throws ServiceException {
		DataAccess database = DatabaseAccessor.getDatabase();

		// Find all the rows for this set of criteria.
		List<SortableItem> rows = database.loadItems(c, rc, getDetails());
		int length = rows.size();

		// Iterating backwards keeps indices of unvisited rows valid when row i is removed.
		for (int i = length - 1; i >= 0; i--) {
			SortableItem row = rows.get(i);
			TreeNode sortKey = row.getSortKey();
			TreeNode sortValue = row.getSortValue();

			// "Now" is read again for every row.
			DateTime now = DateTime.now();
			DateTime start = sortKey.getParentRef();
			DateTime expiredDate = sortValue.getParentRef();
			// A row is kept only if its start is not after now and its expiry is not after now.
			// The result is true if any row is kept.
			if (start.isAfter(now) || expiredDate.isAfter(now)) {
				rows.remove(i);
			}
		}

		boolean result = SmartList.sizeOf(rows) > 0;
		rc.addEntry(getCriteria(), result);

	}

}
