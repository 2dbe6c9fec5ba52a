/*
 * Preference entry that, when clicked, collects diagnostics, sends them, records an analytics
 * event and shows a confirmation message. The calls run in that order, so collect is called before
 * send, and the message is shown only after send returns.
 */
package px.mw.android.screen.prefs;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.BundleStore;

import tpp.Analytics;
import tpp.AttrReader;
import tpp.DiagnosticsCollector;
import tpp.DiagnosticsSender;

public class PxPreferenceSendDiagnostics extends PxAbstractAndroidClickablePreference {

    protected PxPreferenceSendDiagnostics() {
        super(null, 0);
    }

    @Override
    protected void onClick() {
        DiagnosticsCollector.collect();
        DiagnosticsSender.send();
        Analytics.info("Dumping card reader diagnostics");
        AttrReader.showMessage(
                H(), BundleStore.getString(R.string.pxsutilitiesactivity_diagnostics_sent));
    }

}
