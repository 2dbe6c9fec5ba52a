/*
 * Preference entry whose click calls PxDebugUtils.exportLogs; it keeps no state of its own.
 */
package px.mw.android.screen.prefs;

import px.mw.android.util.PxDebugUtils;

public class PxPreferenceExportLogs extends PxAbstractAndroidClickablePreference {

    protected PxPreferenceExportLogs() {
        super(null, 0);
    }

    @Override
    protected void onClick() {
        PxDebugUtils.exportLogs();
    }

}
