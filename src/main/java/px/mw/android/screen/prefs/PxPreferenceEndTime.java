/*
 * Time preference whose summary applies the the_next_day format when its chosen time is before the
 * time that Setting.readTime gives for endTimestamp. For example, a chosen 01:00 against 22:00 is
 * before it, so the format is applied.
 */
package px.mw.android.screen.prefs;

import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.EventDateTime;
import tpp.Setting;

public class PxPreferenceEndTime extends PxPreferenceTime {

    private long endTimestamp;

    @Override
    protected String formatTime() {
        String formattedTime = super.formatTime();
        EventDateTime endTime = Setting.readTime(endTimestamp, EventDateTime.create());

        if (getTime().isBefore(endTime)) {
            formattedTime = H().getString(R.string.the_next_day, formattedTime);
        }

        return formattedTime;
    }

}
