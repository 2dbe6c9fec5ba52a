/*
 * Handles menu actions on a drug entry by matching the exact action label and casting the item to
 * Drug. A handled label returns true; any other label falls through to
 * MedicationDiscontinuedHandler.
 */
package app.clinical;

public class ActionHandler extends MedicationDiscontinuedHandler {
	@Override
	public boolean accept(String actionName, AbstractEventLink item, Object entry) {
		Drug medication = (Drug) item;
		if (actionName.equals("Add again")) {
			// "Add again" and "Reminders" open the same dialog, with the flag true and false
			// respectively.
			AddMedicationDialog.show(true, medication);
		} else if (actionName.equals("Add to my favourites")) {
			MedicationHelper.addDrug(medication.getDrug());
		} else if (actionName.equals("Remove from my favourites")) {
			MedicationHelper.removeDrug(medication.getDrug());
		} else if (actionName.equals("Reminders")) {
			AddMedicationDialog.show(false, medication);
		} else if (actionName.equals("Request Again")) {
			MedicationRequestPage.openForSingleItem(medication);
		} else {
			return super.accept(actionName, item, entry);
		}
		return true;
	}
}
