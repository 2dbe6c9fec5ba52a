/*
 * Preferences switch that stores, per patient, whether location tracking is allowed, in the
 * default SharedPreferences under "AllowLocationTracking_" plus the patient id. Each write goes
 * through persistBoolean, which also restarts PxLocationTracker so tracking follows the new value.
 * The static helpers read the same key, so other code can query the setting without building the
 * preference. refreshSummary re-syncs the switch from storage for the current user.
 */
package px.mw.android.pat.screen.prefs;

import android.content.Context;
import android.os.Parcelable;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.location.PxLocationTracker;
import px.mw.android.screen.prefs.PxPreferenceCallback;

import tpp.DrawableResolver;
import tpp.FeatureFlags;

/**
 * A preference option that is to be added to the patient's settings, where
 * there is a switch to enable/disable location tracking.
 */
public class PxPatPreferenceEnableLocationTracking extends SwitchPreferenceCompat implements PxPreferenceCallback {

    public PxPatPreferenceEnableLocationTracking(final Context context, final String patientId) {
        super(context);

        setTitle(R.string.pxspatsettingsactivity_enable_location_tracking);
        // The patient id is part of the key, so each patient's choice is stored separately;
        // isLocationTrackingEnabled must build exactly the same string.
        setKey("AllowLocationTracking_" + patientId);
        setDefaultValue(false);
    }

    @Override
    public void refreshSummary() {
        setChecked(isCurrentUserTrackingEnabled());
    }

    /**
     * The default of false here matches setDefaultValue in the constructor, so a patient who has
     * never toggled the switch reads as disabled.
     */
    public static boolean isLocationTrackingEnabled(final Context context, final String patientId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AllowLocationTracking_" + patientId, false);
    }

    /**
     * Uses the current user from FeatureFlags, not the patientId given to the constructor.
     */
    public static boolean isCurrentUserTrackingEnabled() {
        final String patientId = FeatureFlags.getCurrentUser().getId();
        return isLocationTrackingEnabled(DrawableResolver.getContext(), patientId);
    }

    /**
     * The tracker is restarted only after super has written the value, so it sees the new setting;
     * super's success flag is returned unchanged.
     */
    @Override
    protected boolean persistBoolean(boolean value) {
        boolean savedValue = super.persistBoolean(value);
        PxLocationTracker.restartTracking();
        return savedValue;
    }

    // instance state is not kept
    @Override
    public void onRestoreInstanceState(final Parcelable state) {}

    /**
     * super is still called, but null is returned so no instance state is kept.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return null;
    }
}
