/*
 * Record action that opens a messaging task screen for the foreground patient, offered only when
 * the app is in the mode that isAvailable checks. The action stops with a dialog when the patient
 * has no linked staff id.
 */
package app.clinical;

/**
 * This action could be used to send an airmid message to the patient.
 */
public class SendAirmidMessageAction extends RecordAction {

    public SendAirmidMessageAction() {
        super();
        setName("Send Airmid message to patient");
    }

    @Override
    protected void performActionImpl() {
        Patient patient = Session.getForegroundPatient();
        // An unset linked staff id means the patient cannot receive the message, so no task is
        // created.
        if (ClinicalEntity.isUniqueIdUnset(patient.getAirmidStaffId())) {
            Dialogs.showLegacyLocalizedKeyed("You cannot send an Airmid message to this patient as they are not an Airmid user.");
            return;
        }
        // Creates a new type-332 task for this patient and opens it dated today with status "Not
        // Started".
        ClinicalTask task = ClinicalTask.createTask(332);
        task.setPatient(patient);
        ScreenRouter.openScreen(new EscalationScreen5(task, patient, DateTime.today(), "Not Started"));
    }

    @Override
    public boolean isAvailable() {
        return AppState.isBrigidMode();
    }

    @Override
    public int getActionType() {
        return 63;
    }
}
