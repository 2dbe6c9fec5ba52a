package px.mw.android.screen.prefs;

import android.os.Parcelable;

import androidx.preference.Preference;

/**
 * A preference that only displays information and keeps no state.
 */
public class PxPreferenceReadOnly extends Preference implements PxStatefulPreference
{
    protected PxPreferenceReadOnly()
    {
        super(null);
    }

    @Override
    public void restoreState(Parcelable savedState) { }

    /**
     * Returns null, but the preference still takes a slot in the saved list, which keeps later
     * positions aligned.
     */
    @Override
    public Parcelable saveState()
    {
        return null;
    }

    @Override
    public void refreshState() { }
}
