/*
 * A text view that shows a ticking clock. A TextClockTicker, built from the showDate and showTime
 * attributes (both true by default), drives the updates and calls back into this view. The view
 * provides localized patterns, the device's 24-hour setting, delayed scheduling through its
 * Handler, and setTime to show each result. The ticker's running state follows the view's
 * visibility.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.util.Locale;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.Logger;
import app.clinical.TextClockTicker;
import app.clinical.TimeEntry;

public class PxTextClockAndroid extends PxTextView implements TimeEntry {

    private TextClockTicker clockController = null;

    public PxTextClockAndroid(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.PxTextViewStyle);
    }

    public PxTextClockAndroid(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final boolean showDate = ViewUtils.getBooleanAttribute(context, attrs, R.attr.showDate, true);
        final boolean showTime = ViewUtils.getBooleanAttribute(context, attrs, R.attr.showTime, true);

        clockController = new TextClockTicker(showDate, showTime, this);
    }

    @Override
    public String format(final Locale locale, final String format) {
        // Returns the best localized pattern for a skeleton, not a formatted time; for example,
        // the skeleton "Hm" gives "HH:mm" in a 24-hour locale.
        return DateFormat.getBestDateTimePattern(locale, format);
    }

    @Override
    public boolean isTimeSet() {
        // Reports the device's 24-hour clock setting.
        return DateFormat.is24HourFormat(this.getContext());
    }

    @Override
    public void onVisibilityAggregated(final boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Passes the combined visibility of this view and its ancestors to the ticker, which
        // starts or stops with it.
        clockController.setRunning(isVisible);
    }

    @Override
    public void runAfterDelay(final java.lang.Runnable runnable, final int delayMs) {
        // getHandler is null while the view is not attached to a window; the tick is then dropped
        // rather than queued.
        final Handler handler = this.getHandler();
        if (handler != null) {
            handler.postDelayed(runnable, delayMs);
        } else {
            Logger.log("Not scheduling tick as I don't have a handler, probably just that the view no longer exists");
        }
    }

    @Override
    public void setTime(final String time) {
        this.setText(time);
    }
}
