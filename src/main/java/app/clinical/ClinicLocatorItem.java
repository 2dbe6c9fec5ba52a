/*
 * Menu action that only supplies ScreenAction with its name Clinic Locator, action type 13 and
 * identifier patientrecord_clinic_locator.
 */
package app.clinical;

/**
 * Menu entry for the clinic locator.
 */
public class ClinicLocatorItem extends ScreenAction {

    public ClinicLocatorItem() {
        setName("Clinic Locator");
    }

    @Override
    public int getActionType() {
        return 13;
    }

    @Override
    public String getIdentifier() {
        return "patientrecord_clinic_locator";
    }
}
