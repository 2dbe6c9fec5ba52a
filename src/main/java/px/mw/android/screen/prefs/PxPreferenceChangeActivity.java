/*
 * Preference entry that starts a given PxActivity when clicked. The intent comes from
 * createIntent, which subclasses can override. It then receives every entry of the extras map plus
 * TPP_START_ACTIVITY_FLAG set to true before it is started from H().
 */
package px.mw.android.screen.prefs;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import px.mw.android.screen.PxActivity;

import tpp.ExtrasMap;
import tpp.ItemList;

public class PxPreferenceChangeActivity extends PxAbstractAndroidClickablePreference {
    private Class<? extends PxActivity> activityClass = null;
    /**
     * Starts empty; putExtras copies each entry into the intent as an extra under its own key, and
     * does nothing when the map is empty.
     */
    private ExtrasMap<String, Serializable> extras = new ExtrasMap<String, Serializable>();

    public PxPreferenceChangeActivity(Context context, int titleId, Class<? extends PxActivity> activityClass) {
        super(context,titleId);
        this.activityClass = activityClass;
    }

    @Override
    protected void onClick() {
        final Intent intent = createIntent();
        putExtras(intent);
        intent.putExtra("TPP_START_ACTIVITY_FLAG", true);
        H().startActivity(intent);
    }

    private void putExtras(Intent intent) {
        if (!extras.isEmpty()) {
            ItemList<String> keys = extras.keyList();

            for (int i=0; i < keys.size(); i++) {
                String key = keys.get(i);
                intent.putExtra(key, extras.get(key));
            }
        }
    }

    protected Intent createIntent() {
        return new Intent(H(), activityClass);
    }

}
