package px.mw.android.screen.prefs;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.util.ArrayList;

import app.clinical.SmartList;

/**
 * Enables managing preference screen rendering, and saving and restoring
 * the preference settings.
 */
public class PxPreferenceFragment extends PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The preference screen is built by the owning settings fragment.
    }
    
    /**
     * Depth-first walk in display order. Groups themselves are never collected, and non-stateful
     * preferences are skipped, so positions depend only on the stateful leaves.
     */
    private void collectPreferences(PreferenceGroup startGroup, SmartList<PxStatefulPreference> pool)
    {
        for(int i = 0; i < startGroup.getPreferenceCount(); i++)
        {
            Preference preference = startGroup.getPreference(i);
            
            if(preference instanceof PreferenceGroup)
            {
                this.collectPreferences((PreferenceGroup)preference, pool);
            }
            else if(preference instanceof PxStatefulPreference == false)
            {
                continue;
            }
            else
            {
                pool.add((PxStatefulPreference)preference);
            }
        }
    }
    
    private SmartList<PxStatefulPreference> buildPreferenceList()
    {
        // Creates a simply linear list of the preferences for predictable
        // get and set. Done this way to avoid any mismatch due to custom group
        // handling.
        SmartList<PxStatefulPreference> preferenceList = new SmartList<>();
        
        // Use the root screen of the preference fragment, and do a recursive
        // iteration over custom groups to find all preference objects.
        this.collectPreferences(this.getPreferenceScreen(), preferenceList);
        
        return preferenceList;
    }
    
    public void restorePreferenceStates(SmartList<Parcelable> states)
    {
        // Preferences are a flat list with no keys, so states are matched
        // to preferences by position.
        ArrayList<PxStatefulPreference> preferenceList = this.buildPreferenceList();
        
        // Precondition: states has at least one entry per collected preference, in collection
        // order, as savePreferenceStates produces for the same screen layout. Null entries are
        // passed through.
        for(int i = 0, c = preferenceList.size(); i < c; ++i)
        {
            Parcelable state = states.get(i);
            PxStatefulPreference preference = preferenceList.get(i);
            
            preference.restoreState(state);
        }
    }
    
    public SmartList<Parcelable> savePreferenceStates()
    {
        // Preferences are a flat list with no keys, so states are stored
        // in the order of the preferences.
        SmartList<Parcelable> states = new SmartList<>();
        ArrayList<PxStatefulPreference> preferenceList = this.buildPreferenceList();
        
        for(int i = 0, c = preferenceList.size(); i < c; ++i)
        {
            PxStatefulPreference preference = preferenceList.get(i);
            Parcelable state = preference.saveState();
            // Null states are still added so that each index keeps matching its preference.
            states.add(state);
        }
        
        return states;
    }
    
    /**
     * Each preference re-reads its value from outside the preference store.
     */
    public void refreshPreferences()
    {
        ArrayList<PxStatefulPreference> preferenceList = this.buildPreferenceList();
        
        for(int i = 0, c = preferenceList.size(); i < c; ++i)
        {
            PxStatefulPreference preference = preferenceList.get(i);
            preference.refreshState();
        }
    }
}
