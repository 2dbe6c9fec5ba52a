/*
 * Preference entry that, when clicked, asks the host fragment's activity to show the stored
 * fragment; both host and fragment must be set before a click.
 */
package px.mw.android.screen.prefs;

import px.mw.android.screen.PxEntryFragment;

public class PxPreferenceChangeFragment extends PxAbstractAndroidClickablePreference {

    private PxPreferenceHostFragment host;
    private PxEntryFragment fragment;

    protected PxPreferenceChangeFragment() {
        super(null, 0);
    }

    @Override
    protected void onClick() {
        host.getPxActivity().showFragment(fragment);
    }

}
