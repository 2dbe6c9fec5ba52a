/*
 * Static wrapper over one shared PreferenceStore holding two flags. The first is a journal
 * fitness-data flag that defaults to true. The second is a flag keyed by the store's current
 * session key that defaults to false. setSettings must run first, because every other method
 * dereferences the store.
 */
package app.clinical;

/** Stores whether fitness data is shown. */

public final class FitnessDataSettings {

    private static PreferenceStore settings;

    public static boolean isShowFitnessDataFromJournal () {
        return settings.getFlag("ShowFitnessDataFromJournal", true);
    }

    public static boolean isPatientFitnessShown() {
        // The session key itself is the flag name, so each session keeps its own value.
        String sessionKey = settings.getSessionKey();
        return settings.getFlag(sessionKey, false);
    }

    /** Ensure this is set before using any other methods. */
    public static void setSettings (PreferenceStore settings) {
        FitnessDataSettings.settings = settings;

    }

    public static void setShowFitnessDataFromJournal (boolean set) {
        settings.setFlag("ShowFitnessDataFromJournal", set);
    }

    public static void setPatientFitnessShown (boolean set) {
        String sessionKey = settings.getSessionKey();
        settings.setFlag(sessionKey, set);
    }
}
