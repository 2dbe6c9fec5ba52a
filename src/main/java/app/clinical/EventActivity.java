/*
 * Links an activity to an event. The activity choice and the "with" choice are stored as unique
 * ids and resolved to names through PrunitChoice, and the care plan id is resolved against the
 * patient's care plans. The resolved names feed the display lines built by getItems and
 * getNestedItems. readFields and writeFields round-trip the five attributes, substituteIds remaps
 * the care plan id, and handleResult reports the choice and method keys to the scanner as ignored.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class EventActivity extends AbstractEventLink implements ResultHandler, NoteContent {
    /**
     * The choice and plan ids are null until readFields runs; after it they come from
     * getAttributeOrEmpty.
     */
    private String withChoice = null;
    private String activityChoice = null;
    private long minutes = 0;
    private String carePlanUniqueId = null;
    private String method = null;


    /**
     * Produces a single line, for example "Activity: Walk".
     */
    @Override
    public SmartList<String> getItems(ClinicalNode node) {
        final SmartList<String> items = new SmartList<>();
        items.add("Activity: " + getActivityName());
        return items;
    }


    /**
     * Returns one inner list holding the "with" name and the minutes; with no "with" choice and 30
     * minutes this gives "" and "30 minutes".
     */
    @Override
    public SmartList<SmartList<String>> getNestedItems(ClinicalNode node) {
        SmartList<SmartList<String>> results = new SmartList<>();
        SmartList<String> parts = new SmartList<>();
        parts.add(this.getWithName());
        parts.add(this.minutes + " minutes");
        results.add(parts);
        return results;
    }


    /**
     * Joins the activity part and the care plan part with " - ". For example, activity "Walk" with
     * plan "Rehab" gives "Walk - Rehab (Care Plan)". An unresolved plan id with no activity gives
     * "Unknown Care Plan", and no ids at all give "".
     */
    public String getActivityName() {
        String name = "";
        if (!StringUtils.isNullOrEmpty(activityChoice)) {
            final PrunitChoice activity = this.getActivityChoice();
            if (activity != null) {
                name = activity.getName();
            } else {
                name = "*'Activity' list not cached*";
            }
        }
        CarePlan plan = this.getCarePlan();
        if (plan == null && !StringUtils.isNullOrEmpty(carePlanUniqueId)) {
            // Only show if the carePlan object is not found but the uniqueId should have been referenced:
            if (!StringUtils.isNullOrEmpty(name)) {
                name += " - ";
            }
            name += "Unknown Care Plan";
        } else if (plan != null) {
            if (!StringUtils.isNullOrEmpty(name)) {
                name += " - ";
            }
            name += plan.getName() + " (Care Plan)";
        }
        return name;
    }


    /**
     * Scans the patient's care plans without stopping early, so when ids repeat the last match
     * wins. Returns null when the id is empty or no plan matches.
     */
    public CarePlan getCarePlan() {
        CarePlan result = null;
        if (!StringUtils.isNullOrEmpty(carePlanUniqueId)) {
            ArrayList plans = getPatient().getCarePlans();
            int count = plans.size();
            for (int i = 0; i < count; ++i) {
                CarePlan plan = (CarePlan) plans.get(i);
                String uniqueId = plan.getUniqueId();
                if (this.carePlanUniqueId.equals(uniqueId)) {
                    result = plan;
                }
            }
        }
        return result;
    }


    /**
     * Returns null both when no id is set and when the lookup finds nothing; getActivityName tells
     * these apart by checking the id first.
     */
    public PrunitChoice getActivityChoice() {
        PrunitChoice result = null;
        if (!StringUtils.isNullOrEmpty(activityChoice)) {
            result = PrunitChoice.getChoiceByUniqueId(this.activityChoice);
        }
        return result;
    }


    public PrunitChoice getWithChoice() {
        PrunitChoice result = null;
        if (!StringUtils.isNullOrEmpty(withChoice)) {
            result = PrunitChoice.getChoiceByUniqueId(this.withChoice);
        }
        return result;
    }


    /**
     * Returns an empty string when no id is set, and a placeholder when the id is set but cannot
     * be resolved.
     */
    public String getWithName() {
        if (!StringUtils.isNullOrEmpty(withChoice)) {
            PrunitChoice choice = getWithChoice();
            if (choice != null) {
                return choice.getName();
            } else {
                return "*'Activity with' list not cached*";
            }
        } else {
            return "";
        }
    }


    @Override
    public void readFields(XmlTag xml) {
        withChoice = xml.getAttributeOrEmpty("WithChoice");
        activityChoice = xml.getAttributeOrEmpty("ActivityChoice");
        minutes = xml.getLong("Minutes");
        carePlanUniqueId = xml.getAttributeOrEmpty("CarePlanUniqueId");
        method = xml.getAttributeOrEmpty("Method");
    }


    @Override
    public void substituteIds(HashMap<String, String> idMap) {
        super.substituteIds(idMap);
        // Only the care plan id is remapped here, under the "CarePlan" kind; the choice ids keep
        // their values.
        carePlanUniqueId = ClinicalEntity.substituteUniqueId("CarePlan", carePlanUniqueId, idMap);
    }


    @Override
    public void handleResult(EntityReferenceScanner scanner) {
        // The two choice ids and the method are reported to the scanner as keys to ignore.
        scanner.addIgnoredKey(withChoice);
        scanner.addIgnoredKey(activityChoice);
        scanner.addIgnoredKey(method);
    }


    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setStringIfNotEmpty("WithChoice", withChoice);
        xml.setStringIfNotEmpty("ActivityChoice", activityChoice);
        // Minutes is always written, even when it is 0, unlike the string attributes, which are
        // omitted when empty.
        xml.setLong("Minutes", minutes);
        xml.setStringIfNotEmpty("CarePlanUniqueId", carePlanUniqueId);
        xml.setStringIfNotEmpty("Method", method);
    }


    @Override
    public ClinicalEntity newEmptyInstance() {
        return new EventActivity();
    }


    @Override
    public String getTagName() {
        return "EventActivity";
    }


    @Override
    public short getIcon() {
        return 12;
    }


    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }
}
