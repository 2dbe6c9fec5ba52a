/*
 * Filters consultation items by whether they carry user interaction, using a mode read once in
 * onLoaded; matches then decides for each item.
 */
package app.clinical;

public final class EnteredByFilter extends ConsultationEntity {
	private int enteredByMode = 0;

	public EnteredByFilter() {}

	@Override
	public void onLoaded() {
		// Until this runs the mode stays 0, which keeps only items without user interaction.
		enteredByMode = getSource().getAgeUnitValue(0);
	}

	@Override
	public void readInto(ClinicalRecord target, TreeNode ownerNode,
			ResultContext context) throws ServiceException {
		context.populate(this);
	}

	/** Visits the items, logging a service error instead of passing it on.
	*/
	@Override
	public void visitItems(ResultContext context, TreeNode ownerNode) {
		try {
			super.visitItems(context, ownerNode);
		} catch(ServiceException ex) {
			Logger.logError(ex);
		}
	}

	@Override
	public boolean matches(Object item, TreeNode ownerNode) throws ServiceException {
		AnnouncementSource ann = getConsultation(item);
		boolean eby = ann.hasUserInteraction();

		// Mode 0 keeps items with no interaction, 1 keeps visible items that have interaction, and
		// 2 keeps anything without interaction or visible; any other value logs a warning and lets
		// every item through.
		switch (enteredByMode) {
			case 0:
				return !eby;
			case 1:
				return eby && ann.isVisible();
			case 2:
				return !eby || ann.isVisible();
			default:
				Logger.logWarning("Unexpected enteredByMode: [" + enteredByMode + "]");
				return true;
		}
	}
}
