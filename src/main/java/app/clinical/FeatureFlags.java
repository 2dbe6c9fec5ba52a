package app.clinical;

/**
 * Features of the patient app that are switched on only in the Airmid environment.
 */
public final class FeatureFlags {

    public static boolean isEnabled() {
        return AppState.isAirmidEnvironment();
    }
}
