package px.and.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Keeps the username of the last login on the device, so the login screen can offer it again.
 * An empty name forgets it.
 */
public final class UsernameStore {

    private static final String KEY_USERNAME = "px.and.utils.UsernameStore.username";

    private UsernameStore() {
    }

    public static void saveUsername(Context context, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(KEY_USERNAME, username).apply();
    }

    /**
     * Returns "" when no username has been saved.
     */
    public static String getSavedUsername(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_USERNAME, "");
    }

    public static void save(Context context, String username) {
        saveUsername(context, username);
    }

    public static String load(Context context) {
        return getSavedUsername(context);
    }
}
