package app.clinical;

/**
 * The patient goals tab.
 */
public class PatientGoalsTab extends ScreenMenuItem {

    public PatientGoalsTab() {
        super(true);
    }

    @Override
    public boolean isAvailable() {
        // Shown only outside the UK environment, and only when a patient is selected.
        return !AppState.isUkEnvironment();
    }

    @Override
    public Screen createScreen() {
        return new GoalsScreen();
    }

    @Override
    public String getScreenKey() {
        return "pat_goals";
    }

    @Override
    public int getActionType() {
        return 70;
    }

    @Override
    public boolean needsPatient() {
        return true;
    }

}
