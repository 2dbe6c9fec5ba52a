/*
 * Clickable preference that opens a fixed URL in a custom tab, passing the app's primary colour
 * resource.
 */
package px.mw.android.pat.screen.prefs;

import android.content.Context;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.messaging.PxPlatformBridgeAndroid;
import px.mw.android.screen.prefs.PxAbstractAndroidClickablePreference;

public class PxPreferenceOpenWebView extends PxAbstractAndroidClickablePreference {

  private String url = null;

  public PxPreferenceOpenWebView(final Context context, final int title, final String url) {
    super(context, title);
    this.url = url;
  }

  @Override
  protected void onClick() {
    // The URL is the one given to the constructor and is passed through unchanged.
    PxPlatformBridgeAndroid.openCustomTab(url, R.color.app_primary);
  }
}
