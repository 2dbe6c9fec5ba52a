package app.clinical;

public class TaskSaveHelper extends BaseEntity2 {

    public static void saveData(Event event,ReadCode code,String notes) {

        final Patient activePatient = Session.getCurrentPatient();
        // Links the diagnosis to the current session patient. code must be non-null. The entry
        // records the code (createAndLink's readCode), not its description.
        Diagnosis.createAndLink(code.getCode(), notes, activePatient, event);
        
    }
}
