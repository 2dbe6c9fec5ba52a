/*
 * Seek bar preference backed by the FeatureFlags lockout time; the stored value is narrowed to int
 * for the bar, and each saved value is written back as given.
 */
package px.mw.android.screen.prefs;

import tpp.FeatureFlags;

public class PxPreferenceLockoutTime extends PxAbstractAndroidSeekBarPreference {

    @Override
    public int getProgressValue() {
        return (int)FeatureFlags.getLockoutTime();
    }

    @Override
    public void saveProgressValue(int val) {
        FeatureFlags.setLockoutTime(val);
    }

}
