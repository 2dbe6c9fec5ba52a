/*
 * Checkbox preference backed by a boolean feature-flag setting chosen by settingId, with
 * defaultValue passed as the fallback to getBoolean. setChecked saves only a real change and then
 * calls the onValueChanged hook for subclasses; no view state is saved or restored.
 */
package px.mw.android.screen.prefs;

import android.os.Parcelable;

import tpp.FeatureFlags;
import tpp.Setting;

public class PxSimpleAndroidCheckboxPreference extends PxAbstractAndroidCheckboxPreference {
    private long settingId;
    private boolean defaultValue;
    
    @Override
    protected boolean isChecked() {
        return FeatureFlags.getBoolean(settingId, defaultValue);
    }

    @Override
    protected void setChecked(boolean isChecked) {
        // Comparing with the stored value skips both the save and the hook when nothing changes.
        if (isChecked != isChecked()) {
            Setting s = FeatureFlags.getSetting(settingId);
            s.setValue(isChecked);
            FeatureFlags.saveSetting(s);
            onValueChanged(isChecked);
        }
    }
    
    protected void onValueChanged(boolean newValue) {
        
    }
    
    @Override
    public Parcelable saveState() {
        return null;
    }
    
    @Override
    public void restoreState(Parcelable state) {
        
    }


}
