/*
 * Keeps a TimeEntry showing the date, the time or both, refreshed once a second while running.
 * Each tick rebuilds the pattern from the flags and the view's isTimeSet choice, formats the
 * current moment in the session locale, writes the text into the view and reschedules itself on
 * the view after 1000 ms.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextClockTicker implements Runnable {

	private boolean running = false;
	private boolean showDate = false;
	private boolean showTime = false;
	private TimeEntry clockView = null;

	public TextClockTicker(boolean showDate, boolean showTime, TimeEntry clockView) {
		this.showDate = showDate;
		this.showTime = showTime;
		this.clockView = clockView;
	}

	private SimpleDateFormat buildTimeFormat() {
		if (!showDate && !showTime) {
			Logger.logWarning("Have a PxTextClock that isn't showing the date or the time");
		}

		String patternWithQuotedAmPm = "";
		if (showDate) {
			patternWithQuotedAmPm += "dd MMM yyy";
		}
		if (showTime) {
			if (showDate) {
				patternWithQuotedAmPm += " ";
			}

			// With both flags on and isTimeSet() true, the pattern is "dd MMM yyy H:mm" (24-hour
			// clock); with only showTime and isTimeSet() false, it is "h:mm a" (12-hour). If both
			// flags are off, the pattern stays empty after the warning.
			if (clockView.isTimeSet()) {
				patternWithQuotedAmPm += "H:mm";
			} else {
				patternWithQuotedAmPm += "h:mm a";
			}
		}

		Locale locale = SessionManager.getLocale();
		String pattern = clockView.format(locale, patternWithQuotedAmPm);
		return new SimpleDateFormat(pattern, locale);
	}

	private void tick() {
		if (running) {
			Date now = DateTime.now().toDate();
			String text = buildTimeFormat().format(now);
			clockView.setTime(text);
			clockView.runAfterDelay(this, 1000);
		}
	}

	public void setRunning(boolean newRunning) {
		// Only a change from false to true ticks immediately, so repeated setRunning(true) calls
		// never start a second chain. Setting false makes the pending tick do nothing, which ends
		// the chain.
		boolean startNow = running == false && newRunning == true;
		running = newRunning;
		if (startNow) {
			tick();
		}
	}

	@Override
	public void run() {
		tick();
	}
}
