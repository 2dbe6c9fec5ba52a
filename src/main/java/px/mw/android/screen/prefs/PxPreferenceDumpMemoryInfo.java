/*
 * Preference entry whose click calls PxDebugUtils.dumpMemoryInfo with true.
 */
package px.mw.android.screen.prefs;

import px.mw.android.util.PxDebugUtils;

public class PxPreferenceDumpMemoryInfo extends PxAbstractAndroidClickablePreference {

    protected PxPreferenceDumpMemoryInfo() {
        super(null, 0);
    }

    @Override
    protected void onClick() {
        PxDebugUtils.dumpMemoryInfo(true);
    }

}
