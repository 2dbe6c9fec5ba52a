/*
 * Preference entry that opens an email draft to the support feedback address with the app's
 * feedback subject, using an ACTION_VIEW mailto intent. The intent is started only if some
 * installed app resolves it; otherwise the click just records an analytics message.
 */
package px.mw.android.screen.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.Analytics;
import tpp.AppInfo;
import tpp.SupportContact;

public final class PxPreferenceSendFeedback extends PxAbstractAndroidClickablePreference {

    public PxPreferenceSendFeedback(Context context) {
        super(context, R.string.settings_activity_send_feedback);
    }

    @Override
    protected void onClick() {
        sendFeedbackEmail("");
    }

    private void sendFeedbackEmail(String body) {
        // onClick passes an empty body, so the URI ends in "&body=" with nothing after it.
        Uri uri = Uri.parse("mailto:" + SupportContact.getFeedbackEmail() + "?subject=" + AppInfo.getFeedbackSubject()
                + "&body=" + body);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        if (intent.resolveActivity(H().getPackageManager()) != null) {
            H().startActivity(intent);
        } else {
            Analytics.info("Could not find any application to deal with the mailto link");
        }
    }

}
