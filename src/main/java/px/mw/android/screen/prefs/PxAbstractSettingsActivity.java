/*
 * Builds the settings preference screen inside a child PxPreferenceFragment and keeps it in step
 * with the fragment's lifecycle. When the activity is created, the subclass fills a new root
 * screen, the PIN preference in it is remembered, and the screen is attached and refreshed. If a
 * saved Bundle exists, the preference states are then restored by position. Password and key
 * callbacks under the PIN confirmation tag go to the remembered PIN preference, and any other tag
 * is only logged. The child fragment must already exist under its layout id when onActivityCreated
 * runs.
 */
package px.mw.android.screen.prefs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxBaseFragment;

import app.clinical.AppLogger;
import app.clinical.CredentialStore;
import app.clinical.DialogDismissListener;
import app.clinical.SmartList;

/**
 * Settings screen for the app.
 */
public abstract class PxAbstractSettingsActivity extends PxBaseFragment
    implements DialogDismissListener, CredentialStore
{
    /**
     * Null until initPreferenceScreen runs, and also when the populated screen holds no PIN
     * preference; the PIN-tag callbacks below use it directly.
     */
    private PxPreferenceEnablePinAuthentication pinPreference = null;
    
    private PxPreferenceFragment getPreferenceFragment()
    {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        PxPreferenceFragment preferenceFragment = (PxPreferenceFragment)fragmentManager.findFragmentById(R.id.pxssettingsactivity_preferences_fragment);
        return preferenceFragment;
    }
    
    private void initPreferenceScreen()
    {
        PxPreferenceFragment preferenceFragment = (PxPreferenceFragment)this.getChildFragmentManager().findFragmentById(R.id.pxssettingsactivity_preferences_fragment);
        PreferenceManager preferenceManager = preferenceFragment.getPreferenceManager();
        
        Context context = preferenceManager.getContext();
        PreferenceScreen rootScreen = preferenceManager.createPreferenceScreen(context);
        
        // The subclass fills the screen before it is searched and attached, so the PIN lookup sees
        // every preference the subclass added.
        this.populatePreferenceScreen(context, rootScreen);
        this.pinPreference = findPinPreference(rootScreen);
        
        preferenceFragment.setPreferenceScreen(rootScreen);
        
        // Refresh comes after attaching because refreshPreferences walks the fragment's current
        // screen.
        this.refreshPreferences();
    }
    
    /**
     * Depth-first search that returns the first PIN preference met, descending into nested groups
     * in order, or null if there is none at any depth.
     */
    private static PxPreferenceEnablePinAuthentication findPinPreference(PreferenceGroup group)
    {
        for(int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference preference = group.getPreference(i);
            if(preference instanceof PxPreferenceEnablePinAuthentication)
            {
                return (PxPreferenceEnablePinAuthentication)preference;
            }
            if(preference instanceof PreferenceGroup)
            {
                PxPreferenceEnablePinAuthentication found = findPinPreference((PreferenceGroup)preference);
                if(found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
    
    protected abstract void populatePreferenceScreen(Context context, PreferenceScreen rootScreen);
    
    @Override
    public void setPassword(String tag, char [] chars)
    {
        // Only the PIN confirmation tag is passed on; tag must be non-null because equals is
        // called on it.
        if(tag.equals("px.mw.android.obs_preference_enable_pin_authentication.confirmPassword"))
        {
            this.pinPreference.setPassword(tag, chars);
        }
        else
        {
            AppLogger.reportMessage("Unhandled password tag '" + tag + " in " + this.getClass());
        }
    }
    
    @Override
    public boolean dialogDismissed(String tag, int buttonResult)
    {
        AppLogger.reportMessage("Unhandled dialog tag '" + tag + "', response " + buttonResult + " in " + this.getClass());
        return false;
    }

    @Override
    public void deleteKey(String tag)
    {
        if(tag.equals("px.mw.android.obs_preference_enable_pin_authentication.confirmPassword"))
        {
            this.pinPreference.deleteKey(tag);
        }
        else
        {
            AppLogger.reportMessage("Unhandled password tag '" + tag + " in " + this.getClass());
        }
    }
    
    public void refreshPreferences()
    {
        this.getPreferenceFragment().refreshPreferences();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // Use Android code to create the preference screen.
        this.initPreferenceScreen();
        
        // Restoring after initPreferenceScreen lets the saved list line up with the freshly built
        // preferences, walked in the same depth-first order they were saved in.
        if(savedInstanceState != null)
        {
            @SuppressWarnings("unchecked")
            SmartList<Parcelable> states = (SmartList<Parcelable>)savedInstanceState.getParcelableArrayList(PREFERENCE_STATES_TAG);
            this.getPreferenceFragment().restorePreferenceStates(states);
        }
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores one entry per stateful preference in walk order, nulls included, which
        // restorePreferenceStates later reads back by index.
        outState.putParcelableArrayList(PREFERENCE_STATES_TAG, this.getPreferenceFragment().savePreferenceStates());
    }
    
    @Override
    public String getFragmentTag()
    {
        return FRAGMENT_TAG;
    }

    @Override
    public int getIconId()
    {
        return R.drawable.settings;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxssettingsactivity;
    }

    @Override
    public int getTitleId()
    {
        return R.string.pxspathomeactivity_settings_button;
    }
    
    private static final String PREFERENCE_STATES_TAG = "px.mw.android.settings_fragment.preferences";
    private static final String FRAGMENT_TAG = "px.mw.android.settings_fragment.tag";
}
