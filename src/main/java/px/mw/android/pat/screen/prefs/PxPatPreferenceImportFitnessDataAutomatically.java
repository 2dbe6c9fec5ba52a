/*
 * Switch preference for automatic fitness data import; turning it on starts an import immediately
 * through the screen's drawer activity.
 */
package px.mw.android.pat.screen.prefs;

import android.content.Context;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxPatScreen;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.screen.prefs.PxAndroidSwitchPreference;

/**
 * A switch for enabling periodic fitness data import.
 */
public class PxPatPreferenceImportFitnessDataAutomatically extends PxAndroidSwitchPreference {

  private PxPatScreen screen = null;

  public PxPatPreferenceImportFitnessDataAutomatically(final PxPatScreen screen, final Context context) {
    super(context, R.string.pxspatsettingsactivity_enable_auto_fitness_polling, 24L, false);
    this.screen = screen;
  }

  /**
   * Only a change to true does anything here; turning the switch off just persists the value.
   */
  @Override
  protected void onPersisted(final boolean newValue) {
    if (newValue) {
      // The screen's activity must be a PxSPatDrawerActivity, or this cast throws.
      final PxSPatDrawerActivity activity = (PxSPatDrawerActivity) screen.getPxActivity();
      activity.importFitnessData();
    }
  }
}
