package px.mw.android.screen.prefs;

import android.os.Parcelable;

import androidx.preference.SwitchPreferenceCompat;

/**
 * A switch whose on/off value lives in isSwitchOn/setSwitchOn, never in the shared preference
 * store.
 */
public abstract class PxAbstractAndroidSwitchPreference extends SwitchPreferenceCompat implements PxStatefulPreference
{
    protected PxAbstractAndroidSwitchPreference()
    {
        super(null);
    }
    
    protected abstract boolean isSwitchOn();
    
    protected abstract void setSwitchOn(boolean enabled);
    
    @Override
    public void refreshState()
    {
        // setChecked calls persistBoolean, so a refresh also reaches setSwitchOn with the current
        // value. Subclasses must treat an unchanged value as a no-op.
        this.setChecked(this.isSwitchOn());
    }
    
    @Override
    protected final boolean shouldPersist()
    {
        // Returns true if value is persisted. Must always return false to make persist/get work.
        return false;
    }
    
    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue)
    {
        // When the user clicks the switch, Android calls, persistBoolean() then getPersistedBoolean().
        // Easier to just call is/set switch on and ignore persisting into the android preference store.
        return this.isSwitchOn();
    }
    
    @Override
    protected boolean persistBoolean(boolean value)
    {
        this.setSwitchOn(value);
        // Always reports success. The checked state shown afterwards is read back through
        // getPersistedBoolean, not taken from this argument.
        return true;
    }
    
    @Override
    public void restoreState(Parcelable savedState)
    {
        // No saved state to restore.
    }

    @Override
    public Parcelable saveState()
    {
        // No state to save.
        return null;
    }
}
