/*
 * Filter that opens the end-medication form for the record and returns true when the chosen text
 * is "No longer on this medication"; any other text returns false. The record must be a Drug, or
 * the cast throws.
 */
package app.clinical;

public class MedicationDiscontinuedHandler implements ItemFilter2 {

    @Override
    public boolean accept(String filterTxt, AbstractEventLink record, Object callBackData) {
        Drug drug = (Drug) record;

        if (filterTxt.equals("No longer on this medication")) {
            EndMedicationForm.showEndMedication(drug);
            return true;
        }
        return false;
    }
}
