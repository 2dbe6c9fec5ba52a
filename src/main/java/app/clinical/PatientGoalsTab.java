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
    public String getIdentifier() {
        return "pat_goals";
    }

    @Override
    public int getActionType() {
        return 70;
    }

    public boolean needsPatient() {
        return true;
    }

    /**
     * Drops the goal methods each goal of the patient has cached, so newly downloaded ones are
     * found on the next look-up.
     */
    public void clearGoalCache() {
        SmartList<Goal> goals = Session.getBackgroundPatient().getGoals();
        for (int i = 0; i < goals.size(); i++) {
            goals.get(i).clearPatientGoals();
        }
    }

}
