/*
 * Time preference that, after its own time is set, asks the linked end-time preference, when one
 * is set, to refresh its summary, so that summary is recomputed whenever the start time changes.
 */
package px.mw.android.screen.prefs;

import android.widget.TimePicker;

public class PxPreferenceStartTime extends PxPreferenceTime {

    private PxPreferenceEndTime endTimePreference;

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        super.onTimeSet(view, hourOfDay, minute);

        if (endTimePreference != null) {
            endTimePreference.refreshSummary();
        }
    }

}
