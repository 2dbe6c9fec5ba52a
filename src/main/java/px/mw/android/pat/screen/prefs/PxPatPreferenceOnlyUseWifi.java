package px.mw.android.pat.screen.prefs;

import android.content.Context;
import android.os.Parcelable;

import androidx.preference.SwitchPreferenceCompat;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.prefs.PxPreferenceCallback;
import px.mw.android.util.WifiOnlyPreference;

/**
 * A preference option that is to be added to the patient's settings, where
 * there is a switch to enable/disable only Wi-Fi mode.
 */
public class PxPatPreferenceOnlyUseWifi extends SwitchPreferenceCompat implements PxPreferenceCallback {

    public PxPatPreferenceOnlyUseWifi(final Context context) {
        super(context);

        setTitle(R.string.pxspatsettingsactivity_enable_only_use_wifi);
        setKey("OnlyUseWiFiSetting");
        setDefaultValue(false);
        setSummaryOn(R.string.pxspatsettingsactivity_only_use_wifi_enabled_summary);
        setSummaryOff(R.string.pxspatsettingsactivity_only_use_wifi_disabled_summary);
    }

    @Override
    public void refresh() {
        // The checked state is taken from WifiOnlyPreference each time, not from this preference's
        // own cached value.
        setChecked(new WifiOnlyPreference().getFlag(getKey(), false));
    }

    @Override
    protected boolean persistBoolean(final boolean value) {
        // The setting is applied only after the write so the new value is in place. It is applied
        // even if the write reports failure.
        final boolean savedValue = super.persistBoolean(value);
        new WifiOnlyPreference().setFlag(getKey(), value);
        return savedValue;
    }

    // instance state is not kept
    @Override
    public void onRestoreInstanceState(final Parcelable state) {}

    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }
}
