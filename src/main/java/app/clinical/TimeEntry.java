package app.clinical;

import java.util.Locale;

/**
 * An interface that classes can implement to allow entry of time.
 */

public interface TimeEntry
{
	public boolean isTimeSet();
	public void setTime(String time);
	public String format(Locale locale, String timeFormatThirtyList);
	/**
	 * The runnable runs once the given number of milliseconds has passed.
	 */
	public void runAfterDelay(Runnable runnableToRun, int delayInMilliseconds);
}
