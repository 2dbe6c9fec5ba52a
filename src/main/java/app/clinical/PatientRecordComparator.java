/*
 * Orders entries in three bands. Insert-mode entries come first, by id number. Third-party entries
 * follow, by unique id compared as text. All others come last, by unique id parsed as a long.
 */
package app.clinical;

import java.util.Comparator;

/**
 * Sorts a list of clinical record entries according to a predetermined
 * sensible order.
 */
public final class PatientRecordComparator implements Comparator<ClinicalEntity>
{
	@Override
	public int compare(ClinicalEntity lhs, ClinicalEntity rhs)
	{
		boolean bLhsNeedsInsert = lhs.getInsertMode();
		boolean bRhsNeedsInsert = rhs.getInsertMode();

		if (bLhsNeedsInsert && bRhsNeedsInsert)
			return Integer.signum(ClinicalEntity.idNumberOf(lhs) -
				ClinicalEntity.idNumberOf(rhs));

		if (bLhsNeedsInsert && !bRhsNeedsInsert)
			return -1;

		if (bRhsNeedsInsert && !bLhsNeedsInsert)
			return 1;

		boolean bLhsThirdParty = lhs.isFromThirdParty();
		boolean bRhsThirdParty = rhs.isFromThirdParty();

		if (bLhsThirdParty && bRhsThirdParty)
		{
			String rhsId = rhs.getUniqueId();
			String lhsId = lhs.getUniqueId();

			// This is text order, so an id "12" sorts before "7".
			return lhsId.compareTo(rhsId);
		}

		if (bLhsThirdParty && !bRhsThirdParty)
			return -1;

		if (bRhsThirdParty && !bLhsThirdParty)
			return 1;

		long lLhsId = StringUtils.toLong(lhs.getUniqueId());
		long lRhsId = StringUtils.toLong(rhs.getUniqueId());

		// This is numeric order: ids "7" and "12" give signum(7 - 12) = -1, so 7 comes first.
		return Long.signum(lLhsId-lRhsId);
	}
}
