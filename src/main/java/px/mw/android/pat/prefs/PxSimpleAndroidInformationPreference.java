package px.mw.android.pat.prefs;

import android.content.Context;

import androidx.preference.Preference;

/**
 * A simple preference for settings which are not configured with a widget but instead require a basic link
 */
public class PxSimpleAndroidInformationPreference extends Preference {

	/**
	 * Construction and initialisation
	 * @param context		the activity context for working with Android
	 * @param titleResId	the resource id of the title text to be displayed
	 * @param args			to be used for string formatting for the text of this preference control
	 */
    public PxSimpleAndroidInformationPreference(Context context, int titleResId, Object... args) {
		super(context);
		// getString with args applies String.format rules, so a literal percent sign in the
		// resource must be escaped even when no args are passed.
		String title = context.getString(titleResId, args);
		setTitle(title);
    }

}
