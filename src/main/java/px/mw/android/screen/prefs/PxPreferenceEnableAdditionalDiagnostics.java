/*
 * Switch preference that mirrors DiagnosticFlags: the switch state is read from isEnabled, and
 * each change is written straight to setEnabled with no confirmation.
 */
package px.mw.android.screen.prefs;

import tpp.DiagnosticFlags;

public class PxPreferenceEnableAdditionalDiagnostics extends PxAbstractAndroidSwitchPreference {

    protected PxPreferenceEnableAdditionalDiagnostics() {
        super(null, 0);
    }

    @Override
    protected boolean getValue() {
        return DiagnosticFlags.isEnabled();
    }

    @Override
    protected void persistValue(boolean enable) {
        DiagnosticFlags.setEnabled(enable);
    }

}
