/*
 * Static helpers that treat an entity's getCreatedAt value as a comparison id and translate such
 * ids into comparison codes. keepWithComparison and getComparisonCode both read that value.
 * getComparisonCode passes it through mapComparison, which returns -1 for anything it does not
 * map. getComparisonCodes returns a fixed list of integer codes.
 */
package app.clinical;

import java.util.List;

public final class ComparisonUtils2 {

	public static <I extends UniqueEntity> SmartList<I> keepWithComparison(
			List<I> data) {
		SmartList<I> result = new SmartList<I>();

		int size = data.size();
		for (int i = 0; i < size; i++) {
			I nextItem = data.get(i);
			long comparisonId = nextItem.getCreatedAt();
			// Keeps only entities whose id is zero or more; -1 and any other negative value are
			// dropped.
			if (comparisonId > -1) {
				result.add(nextItem);
			}
		}

		return result;
	}

	public static long getComparisonCode(UniqueEntity entity) {
		long comparisonId = entity.getCreatedAt();
		long mapped = mapComparison(comparisonId);
		// A result of -1 from mapComparison means unmapped; it is logged with the entity's unique
		// id and still returned.
		if (mapped == -1) {
			Logger.log("Comparison " + comparisonId + " found in report join " + entity.getUniqueId());
		}
		return mapped;
	}

	public static SmartList<Integer> getComparisonCodes() {
		SmartList<Integer> result = new SmartList<Integer>();

		result.add(new Integer(4401));

		result.add(new Integer(1004));
		result.add(new Integer(1007));
		result.add(new Integer(1109));

		result.add(new Integer(1105));

		result.add(new Integer(1413));

		result.add(new Integer(1401));
		result.add(new Integer(1402));
		result.add(new Integer(1403));

		result.add(new Integer(1405));
		result.add(new Integer(1406));
		result.add(new Integer(1407));
		result.add(new Integer(1408));
		result.add(new Integer(1409));
		result.add(new Integer(1410));
		result.add(new Integer(1411));
		result.add(new Integer(1412));
		result.add(new Integer(1413));
		result.add(new Integer(1414));

		result.add(new Integer(1510));
		result.add(new Integer(1736));

		result.add(new Integer(1416));
		result.add(new Integer(1417));
		result.add(new Integer(1418));
		result.add(new Integer(1419));
		result.add(new Integer(1421));
		result.add(new Integer(1422));
		result.add(new Integer(1404));

		return result;
	}

	public static long mapComparison(long comparisonId) {
		final long result;

		// values outside the int range are not known comparisons
		if ((int) comparisonId != comparisonId) {
			Logger.logWarning("Unknown comparison " + comparisonId);
			return -1L;
		}

		switch ((int) comparisonId) {
		// 0, 4 and 5 pass through unchanged, 6 and 7 swap, and 8 and 9 swap (e.g. 9 maps to 8). 1,
		// 2, 3, 10 and 12 are unsupported and all other values are unknown; both cases give -1.
		case 4:
		case 0:
		case 5:
			result = comparisonId;
			break;
		case 9:
			result = 8;
			break;
		case 7:
			result = 6;
			break;
		case 8:
			result = 9;
			break;
		case 6:
			result = 7;
			break;
		case 10:
		case 2:
		case 1:
		case 3:
		case 12:
			Logger.logWarning("Unsupported comparison " + comparisonId);
			result = -1L;
			break;
		default:
			Logger.logWarning("Unknown comparison " + comparisonId);
			result = -1l;
			break;
		}

		return result;
	}

	public static boolean isValidCode(int compCode) {
        return compCode == 2 ||
                compCode == 1 ||
                compCode == 0 ||
                compCode == 4;
	}
}
