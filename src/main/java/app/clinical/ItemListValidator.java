/*
 * Passes at once when the encounter is unsaved; otherwise each held task is saved in list order,
 * and the first failed save stops the loop and fails the condition.
 */
package app.clinical;

public class ItemListValidator extends EncounterCondition {


    private SmartList<ClinicalTask> items = new SmartList<ClinicalTask>();


    @Override
    public boolean evaluate(boolean isSaved, Patient patient) {
        if (!isSaved) {
            return true;
        }

        for (int i = 0; i < items.size(); i++) {
            ClinicalTask item = items.get(i);

            if (!SaveEntityJob.save(item))
                return false;
        }

        return true;
    }


    public SmartList<ClinicalTask> getItems() {
        return items;
    }



}
