/*
 * List preference for the lockout time, backed by FeatureFlags rather than SharedPreferences.
 * createOptions builds a map from display label to a Long number of minutes; the base class shows
 * the labels and passes the chosen Long to setPreferenceValue. getPreferenceValue reads the
 * current value back the same way.
 */
package px.mw.android.pat.screen.prefs;

import android.content.Context;
import android.os.Parcelable;

import java.util.LinkedHashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.prefs.PxAbstractAndroidListPreference;

import tpp.DrawableResolver;
import tpp.FeatureFlags;

/**
 * A preference for allowing users to adjust the lockout time.
 */
public class PxPatPreferenceLockoutTime extends PxAbstractAndroidListPreference {

  public PxPatPreferenceLockoutTime(final Context context) {
    super(context, "LOCKOUT_TIME_PREFERENCE");
  }

  @Override
  protected Object getPreferenceValue() {
    return FeatureFlags.getLockoutTime();
  }

  @Override
  protected void setPreferenceValue(final Object newValue) {
    // Every value put into the options map is a Long, so this cast holds for any option the user
    // picks.
    final Long newLockoutTime = (Long) newValue;
    FeatureFlags.setLockoutTime(newLockoutTime.longValue());
  }

  /**
   * LinkedHashMap keeps insertion order, so the list shows "never", then one hour, then 30 down to
   * 2 minutes; a repeated label would overwrite the earlier entry.
   */
  @Override
  protected LinkedHashMap<String, Object> createOptions() {
    final LinkedHashMap<String, Object> options = new LinkedHashMap<>();
    // Long.MAX_VALUE minutes stands for "never"; one hour is stored as 60 minutes.
    addResourceOption(options, R.string.pxspatsettingsactivity_lockout_never, Long.MAX_VALUE);
    addResourceOption(options, R.string.pxspatsettingsactivity_lockout_1hour, 60L);
    addMinutesOption(options, 30L);
    addMinutesOption(options, 20L);
    addMinutesOption(options, 10L);
    addMinutesOption(options, 5L);
    addMinutesOption(options, 2L);
    return options;
  }

  /**
   * The label comes from a format resource filled with the number, e.g. 30 gives the resource's
   * text with 30 inserted.
   */
  private void addMinutesOption(final LinkedHashMap<String, Object> options, final long minutes) {
    final String minutesString = DrawableResolver.getString(R.string.pxspatsettingsactivity_lockout_minutes, new Object[]{Long.valueOf(minutes)});
    addOption(options, minutesString, minutes);
  }

  private void addResourceOption(final LinkedHashMap<String, Object> options, final int resourceId, final long minutes) {
    final String optionName = DrawableResolver.getString(resourceId);
    addOption(options, optionName, minutes);
  }

  private void addOption(final LinkedHashMap<String, Object> options, final String optionName, final long minutes) {
    options.put(optionName, Long.valueOf(minutes));
  }

  @Override
  protected int getTitleResourceId() {
    return R.string.pxspatsettingsactivity_lockout_time;
  }

  // instance state is not kept
  @Override
  public void onRestoreInstanceState(final Parcelable state) {}

  /**
   * Returning null without calling super means no instance state is kept.
   */
  @Override
  public Parcelable onSaveInstanceState() {
    return null;
  }
}
