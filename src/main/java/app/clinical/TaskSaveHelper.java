package app.clinical;

public class TaskSaveHelper extends BaseEntity2 {

    public static void saveData(Event event,ReadCode code,String notes) {

        final Patient activePatient = Session.getCurrentPatient();
        // Links the diagnosis to the current session patient. code must be non-null.
        Diagnosis.createAndLink(code.getDescriptionText(), notes, activePatient, event);
        
    }
}
