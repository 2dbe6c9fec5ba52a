/*
 * Clickable preference whose summary shows when the fitness polling job last ran and whose click
 * asks the user to confirm resetting that date. The confirmation dialog gets the screen as its
 * final argument, so this class only asks the question and does not perform the reset itself.
 */
package px.mw.android.pat.screen.prefs;

import android.content.Context;
import android.os.Parcelable;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxPatScreen;
import px.mw.android.screen.prefs.PxAbstractAndroidClickablePreference;
import px.mw.android.util.BundleStore;

import tpp.AttrReader;
import tpp.FeatureFlags;
import tpp.PollingJob;

/**
 * A clickable preference to reset the last automatic importer job.
 */
public class PxPatPreferenceResetLastFitnessDataImport extends PxAbstractAndroidClickablePreference {

  private PxPatScreen screen;

  public PxPatPreferenceResetLastFitnessDataImport(final PxPatScreen screen, final Context context) {
    super(context, R.string.pxspatsettingsactivity_fitness_reset_date);
    this.screen = screen;
  }

  @Override
  protected void onClick() {
    showResetConfirmation();
  }

  @Override
  public void refreshSummary() {
    // When FeatureFlags has no polling job for id 23, the summary shows the default-date string in
    // place of a last-run time.
    final String defaultDate = screen.getString(R.string.pxspatsettingsactivity_fitness_last_data_import_date_default);
    final PollingJob job = FeatureFlags.getPollingJob(23L);
    final String lastImportDate = job != null ? job.getLastRunTime().toDisplayString() : defaultDate;
    final String text = screen.getString(R.string.pxspatsettingsactivity_fitness_last_data_import_date, new Object[]{lastImportDate});
    setSummary(text);
  }

  /**
   * The dialog is identified by this key string, with "Yes" and "No" as answers, and is tied to
   * the screen passed as the last argument.
   */
  private void showResetConfirmation() {
    AttrReader.showQuestion("px.mw.android.pat_preference_reset_fitness_import.confirmResetFitnessImportDate", "",
        screen.getString(R.string.reset_fitness_date_question), BundleStore.getString(R.string.yes),
        BundleStore.getString(R.string.no), -1L, screen);
  }

  // instance state is not kept
  @Override
  public void onRestoreInstanceState(final Parcelable state) {}

  @Override
  public Parcelable onSaveInstanceState() {
    return null;
  }
}
