/*
 * Holds case events added through addPendingItem. On a committing evaluate it attaches them all to
 * the patient's session case, marks the case dirty and saves it.
 */
package app.clinical;

public class OutOfHoursCaseUpdater extends EncounterCondition {

	private SmartList<OohCaseEvent> pendingItems = new SmartList<>();

	@Override
	public boolean evaluate(boolean commit, Patient patient) {
		if (!commit) {
			return true;
		}

		OohCase oohCase = patient.getPatientSession();
		// With no case the user is told and the check still passes; only a failed save returns
		// false.
		if (oohCase == null) {
			Dialogs.showLegacyTextOnly("There was no Out of Hours case to update.  If this is incorrect, you " +
					"will have to add this information manually on SystmOne.");
			return true;
		}
		oohCase.setDirty(true);
		for (int i = 0; i < pendingItems.size(); i++) {
			oohCase.addEvent(pendingItems.get(i));
		}

		boolean processed = SaveEntityJob.save(oohCase);
		if (!processed) {
			return false;
		}
		return true;
	}

	public void addPendingItem(OohCaseEvent item) {
		pendingItems.add(item);
	}
}
