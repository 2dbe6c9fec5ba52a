/*
 * Record action that opens the add-medication dialog. It is enabled only while the time-label
 * delegate check passes, and it is always reported as available.
 */
package app.clinical;

public class AddMedicationAction extends RecordAction {

	public AddMedicationAction () {
		setName("Add Medication");
	}

	protected void performActionImpl () {
		AddMedicationDialog.show(true, null);
	}

	public boolean isEnabled () {
	   return TimeLabels.isDelegateEnabled();
	}

	public String getActionId () {return "pat_add_medication";}

	public int getActionType () {return 26;}

	public boolean isAvailable() {return true;}
}
