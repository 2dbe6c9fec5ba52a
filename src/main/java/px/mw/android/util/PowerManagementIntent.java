/*
 * Pairs an intent for a vendor power-management screen with the permission names that
 * PowerManagementHelper requests before launching it.
 */
package px.mw.android.util;

import android.content.Intent;

import app.clinical.SmartList;

public class PowerManagementIntent {

    private Intent intent = null;
    private SmartList<String> extras = null;

    public PowerManagementIntent(Intent intent, SmartList<String> extras) {
        this.intent = intent;
        this.extras = extras;
    }

    public Intent getIntent() {
        return intent;
    }

    public SmartList<String> getExtras() {
        return extras;
    }
}
