package px.mw.android.screen.prefs;

import android.content.Context;

import tpp.FeatureFlags;
import tpp.Setting;

/**
 * Android-specific base implementation of boolean-valued preference that stores its value against
 * a {@link Setting} record.
 */
public class PxAndroidSwitchPreference extends PxAbstractAndroidSwitchPreference {

    private long recordId = -1L;
    private boolean defaultValue = false;

    /**
     * Creates a new preference screen entry.
     *
     * @param context The {@link Context}
     * @param titleId The preference screen entry title resource id
     * @param recordId The configuration store record for this preference
     * @param defaultValue The default value
     */
    public PxAndroidSwitchPreference(Context context, int titleId, long recordId, boolean defaultValue) {
        super(context,titleId);
        this.recordId = recordId;
        this.defaultValue = defaultValue;
    }

    @Override
    protected boolean getValue() {
        return FeatureFlags.getBoolean(recordId, defaultValue);
    }

    @Override
    protected void persistValue(boolean value) {
        // Writes only when the value differs from what is stored, so onPersisted fires only on
        // real changes.
        if (value != getValue()) {
            Setting setting = FeatureFlags.getSetting(recordId);
            setting.setBooleanValue(value);
            // Saved before onPersisted, so overrides can read the new value from the store.
            FeatureFlags.saveSetting(setting);
            onPersisted(value);
        }
    }

    /**
     * Called after a changed value is persisted to the store. At this point the new value can be queried from the store.
     *
     * @param newValue The new value (same as what is returned by {@link #getValue()})
     */
    protected void onPersisted(boolean newValue) {
    }

}
