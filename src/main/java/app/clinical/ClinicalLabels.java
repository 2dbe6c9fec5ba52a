/*
 * Turns numeric codes into translated labels. Action codes are bit flags: getActionLabels builds a
 * flag-to-label list once, and actionsFor tests each flag against a mask. describeActions joins
 * those labels, and describeActionsWithNote may add a note. Result codes are plain values kept in
 * a second cached list, and test types are mapped by exact value in typeLabel.
 */
package app.clinical;

public final class ClinicalLabels {

	/**
	 * Filled lazily by the getters; labels are translated once when the list is first built and
	 * reused after that.
	 */
	private static SmartList<Pair<Long, String>> actionLabelCache;
	private static SmartList<Pair<Long, String>> resultLabelCache;

	/**
	 * Boxes the flag as the Pair's first element so actionsFor can read it back with getFirstLong.
	 */
	private static void addLabel(SmartList<Pair<Long, String>> collection, long actionFlag, String text) {
		Pair item = new Pair(new Long(actionFlag), text);
		collection.add(item);
	}

	public static String describeActions(long supportActions) {
		SmartList contents = actionsFor(supportActions);
		return SmartList.join(contents, ", ");
	}

	/**
	 * With supportActions = 131072 | 256 and notes "call Fri", the result is "Make an appointment
	 * to see doctor, Other (call Fri)". A blank note, or no Other bit, leaves the plain list.
	 */
	public static String describeActionsWithNote(long supportActions, String notes) {
		String base = describeActions(supportActions);
		// 0x20000 is the "Other" action flag
		if (((supportActions & 0x20000L) > 0L) && !StringUtils.isNullOrBlank(notes)) {
			return StringBuilders.concat(base, " (", notes, ")");
		}

		return base;
	}

	public static SmartList<Pair<Long, String>> getActionLabels() {
		SmartList<Pair<Long, String>> tmp = actionLabelCache;
		if (tmp == null) {
			tmp = new SmartList<Pair<Long, String>>();

			addLabel(tmp, 32768L, Localizer.translateSimple("No Further Action"));
			addLabel(tmp, 256L, Localizer.translateSimple("Make an appointment to see doctor"));
			addLabel(tmp, 512L, Localizer.translateSimple("Make an appointment to see nurse"));
			addLabel(tmp, 1024L, Localizer.translateSimple("Need to speak to doctor"));
			addLabel(tmp, 2048L, Localizer.translateSimple("Need to repeat test"));
			addLabel(tmp, 4096L, Localizer.translateSimple("Request Notes"));
			addLabel(tmp, 8192L, Localizer.translateSimple("Patient To Pick Up Script"));
			addLabel(tmp, 16384L, Localizer.translateSimple("Communicate Patient"));
			addLabel(tmp, 65536L, Localizer.translateSimple("Need to speak to nurse"));
			addLabel(tmp, 131072L, Localizer.translateSimple("Other"));

			actionLabelCache = tmp;
		}

		return tmp;
	}

	/**
	 * Output order follows the label list, not bit order. For example, 256 | 32768 gives ["No
	 * Further Action", "Make an appointment to see doctor"]. Bits with no label are ignored, and 0
	 * gives an empty list.
	 */
	public static SmartList<String> actionsFor(long supportActions) {
		SmartList<String> tmp = new SmartList<String>();
		SmartList<Pair<Long, String>> exclusionFields = getActionLabels();
		for (int i = 0; i < exclusionFields.size(); i++) {
			Pair actionItem = exclusionFields.get(i);
			long flags = actionItem.getFirstLong();
			long mask = supportActions & flags;
			if (mask != 0) {
				tmp.add((String) actionItem.getSecond());
			}
		}

		return tmp;
	}

	/**
	 * Only the exact values 1 to 6 have labels. Any other value, including combined bits, logs a
	 * warning and returns an empty string.
	 */
	public static String typeLabel(long typeFlags) {
		if (typeFlags == 1L) {
			return Localizer.translateSimple("Unknown");
		}

		if (typeFlags == 2L) {
			return Localizer.translateSimple("Pathology");
		}

		if (typeFlags == 3L) {
			return Localizer.translateSimple("Radiology");
		}

		if (typeFlags == 4L) {
			return Localizer.translateSimple("Blood Spot");
		}

		if (typeFlags == 5L) {
			return Localizer.translateSimple("Screening");
		}

		if (typeFlags == 6L) {
			return Localizer.translateSimple("Mobile Test");
		} else {
			Logger.logWarning("Unexpected type " + typeFlags);
			return "";
		}
	}

	/**
	 * Keys are single codes, not flags. The list order (5 and 4 before 3 and 2) is the order
	 * callers iterate in, not the numeric order.
	 */
	public static SmartList<Pair<Long, String>> getResultLabels() {
		SmartList<Pair<Long, String>> tmp = resultLabelCache;
		if (tmp == null) {
			tmp = new SmartList<Pair<Long, String>>();

			addLabel(tmp, 0L, Localizer.translateSimple("Normal"));
			addLabel(tmp, 1L,
								Localizer.translateSimple("Normal, but unexpected"));
			addLabel(tmp, 5L,
								Localizer.translateSimple("Satisfactory"));
			addLabel(tmp, 4L,
								Localizer.translateSimple("Borderline"));
			addLabel(tmp, 3L,
								Localizer.translateSimple("Abnormal, but expected"));
			addLabel(tmp, 2L, Localizer.translateSimple("Abnormal"));
			addLabel(tmp, 6L,
								Localizer.translateSimple("Specimen lost / unusable"));

			addLabel(tmp, 7L, Localizer.translateSimple("Positive"));
			addLabel(tmp, 8L, Localizer.translateSimple("Negative"));
			addLabel(tmp, 9L, Localizer.translateSimple("Unknown"));
			addLabel(tmp, 10L,
								Localizer.translateSimple("Not responded to invitation"));

			resultLabelCache = tmp;
		}

		return tmp;
	}
}
