/*
 * Switch preference that shows and changes the offline mode. The switch reads as on whenever the
 * mode value is non-zero. Changing it writes the mode directly in modes 0 and 5; in any other
 * mode, only switching off has an effect, which is to go online. While resumed, it listens for
 * offline, connection and sync changes and refreshes on each.
 */
package px.mw.android.screen.prefs;

import android.content.Context;

import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.DrawableResolver;
import tpp.FeatureFlags;
import tpp.OfflineListener;
import tpp.OfflineListeners;

public class PxPreferenceWorkOffline extends PxAbstractAndroidSwitchPreference implements OfflineListener {


    public PxPreferenceWorkOffline(Context c) {
        super(c, R.string.settings_workoffline);
    }

    @Override
    protected boolean isChecked() {
        return FeatureFlags.getOfflineMode() != 0;
    }

    @Override
    protected void onValueChanged(boolean newValue) {
        int mode = FeatureFlags.getOfflineMode();
        if (mode == 0 || mode == 5) {
            FeatureFlags.setOfflineMode(newValue);
        } else if (!newValue) {
            // In any other mode only switching off has an effect: go online
            DrawableResolver.getInstance().goOnline();
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is limited to the resumed period; onPause removes this same listener.
        OfflineListeners.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OfflineListeners.removeListener(this);
    }

    @Override
    public void onOfflineModeChanged() {
        refresh();
    }

    @Override
    public void onConnectionChanged() {
        refresh();
    }

    @Override
    public void onSyncChanged() {
        refresh();
    }

}
