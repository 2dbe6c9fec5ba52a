/*
 * Formats a millisecond span as text made of units, such as "2d 3h 15m", and offers static helpers
 * that count whole days, weeks, months or years between two TreeNode values. format splits the
 * absolute span into years, weeks, days and hours, then minutes, and optionally seconds and
 * milliseconds. It emits at most maxUnits entries, using either long labels from TimeLabels or
 * short ones. monthsBetween and yearsBetween read getId as milliseconds and borrow a pooled
 * Calendar that they release before returning.
 */
package app.clinical;

import java.util.Calendar;

public class DurationText
{
	// Fields
	private long millis = Long.MIN_VALUE;
	/**
	 * Caps how many entries format emits. With the default of 3, a span worth 1y 2wks 3d 4h prints
	 * only 1y 2wks 3d.
	 */
	private short maxUnits = 3;
	/**
	 * When false, format drops trailing entries that StringUtils.parseLongOrZero reads as zero.
	 */
	private boolean includeZeroUnits = true;
	private boolean showSeconds = false;
	/**
	 * Used only for negative spans: when non-blank, it is added as the last word in place of the
	 * leading minus sign.
	 */
	private String suffix = null;
	/**
	 * When true, a unit below years is emitted only if its length exceeds the whole span divided
	 * by 1000. Example: for 10 days (864,000,000 ms) the limit is 864,000, so hours (3,600,000)
	 * pass and minutes (60,000) are skipped.
	 */
	private boolean partialUnits = false;
	private boolean showMillis = false;
	private boolean useShiftHours = false;
	private boolean useLongLabels = true;
	/**
	 * Each unit is emitted only while the remaining millis is at least this value; 0 turns the
	 * check off. The final milliseconds entry does not check it.
	 */
	private long minimumMillis = 0;

	public static int daysBetween(TreeNode dtStart, TreeNode dtEnd)
	{
		return (int) DateTime.differenceIn(dtStart, dtEnd, 86400000L);
	}

	public static int monthsBetween(TreeNode dtStart, TreeNode dtEnd)
	{
		long millisStart = dtStart.getId();
		long millisEnd = dtEnd.getId();

		// Steps forward one month at a time from the start and counts the steps that land strictly
		// before the end. Example: from the 15th of one month to the 20th two months later, the
		// steps land on the 15th of each following month. The first two land before the end and
		// the third does not, so the result is 2.
		Calendar cal = DateTime.getCalendar();
		cal.setTimeInMillis(millisStart);

		int count = 0;
		DateTime d = DateTime.fromMillis(millisEnd);

		while (true)
		{
			cal.add(Calendar.MONTH, 1);

			DateTime dtResult = DateTime.fromDate(cal.getTime());

			if (dtResult.isAtOrAfter(d))
				break;

			count++;
		}

		// The calendar comes from a shared pool, so it must be released on every path.
		DateTime.releaseCalendar(cal);

		return count;
	}

	public static int weeksBetween(TreeNode dtStart, TreeNode dtEnd)
	{
		return (int) DateTime.differenceIn(dtStart, dtEnd, 604800000L);
	}

	public static int yearsBetween(TreeNode dtStart, TreeNode dtEnd)
	{
		// getDepth supplies the two year numbers. The start's month and day are then moved into
		// the end year to check whether the last year is complete.
		int startYear = dtStart.getDepth();
		int endYear = dtEnd.getDepth();
		int result = endYear - startYear;

		long millisStart = dtStart.getId();
		long millisEnd = dtEnd.getId();

		Calendar cal = DateTime.getCalendar();

		cal.setTimeInMillis(millisStart);

		cal.set(Calendar.YEAR, endYear);

		DateTime dtNew = DateTime.fromDate(cal.getTime());

		DateTime.releaseCalendar(cal);

		DateTime dtRef = DateTime.fromMillis(millisEnd);

		// Example: a start in June and an end in May ten years later gives 10. The June date in
		// the end year falls at or after the end, so one year is removed and the result is 9.
		int delta = (dtNew.isAtOrAfter(dtRef)) ? 1 : 0;

		result -= delta;

		return result;
	}

	private static boolean passesMinimum(boolean partialUnits, long minMillis, long localMillis)
	{
		if (partialUnits)
		{
			// Callers pass the whole span as minMillis and the unit length as localMillis, so this
			// tests whether the unit length is greater than the span divided by 1000.
			boolean hasUnits = localMillis > (minMillis / 1000);

			return (partialUnits && hasUnits);
		}
		else
			return true;
	}

	public String format()
	{
		if (NumericUtils.isSpecialLong(millis))
			return "";

		long localMillis;

		long dayMillis = 86400000L;
		long weekMillis = 604800000L;
		long yearMillis = 31536000000L;

		// Shift mode: 7-hour days, 5-day weeks, 260-day years
		if (useShiftHours)
		{
			// 25,200,000 ms is 7 hours; 126,000,000 is 5 of those days; 6,552,000,000 is 260 of
			// them.
			dayMillis = 25200000L;
			weekMillis = 126000000L;
			yearMillis = 6552000000L;
		}

		String sign = "";

		long savedMillis = millis;

		localMillis = millis;

		// Works on the absolute value. format() subtracts each emitted unit from the millis field
		// itself, and restores the field before returning.
		if (localMillis < 0)
		{
			millis = -localMillis;
			sign = "-";
		}

		// localMillis keeps the absolute span unchanged while millis shrinks, for the
		// passesMinimum checks below.
		localMillis = millis;

		SmartList<String> resultList = new SmartList<String>();

		// A normal year is a fixed 365 days (31,536,000,000 ms), so leap days are not counted.
		if ((millis >= yearMillis) && (millis >= minimumMillis) && (resultList.size() < maxUnits))
		{
			// Example: 800 days gives 2 years (730 days). The remaining 70 days become 10 weeks,
			// leaving no days, so with short labels the text is "2y 10wks".
			int units = (int) (millis / yearMillis);

			resultList.add(units + ((useLongLabels) ? TimeLabels.yearLabel(null) : "y"));

			millis -= units * yearMillis;
		}

		if ((millis >= weekMillis) && (millis >= minimumMillis) && (resultList.size() < maxUnits) && passesMinimum(partialUnits, localMillis, weekMillis))
		{
			int units = (int) (millis / weekMillis);

			resultList.add(units + ((useLongLabels) ? TimeLabels.weekLabel() : "wks"));

			millis -= (units * weekMillis);
		}

		if ((millis >= dayMillis) && (millis >= minimumMillis) && (resultList.size() < maxUnits) && passesMinimum(partialUnits, localMillis, dayMillis))
		{
			long units = (millis / dayMillis);

			resultList.add(units + ((useLongLabels) ? TimeLabels.dayLabel() : "d"));

			millis -= (units * dayMillis);
		}

		if ((millis >= 3600000L) && (millis >= minimumMillis) && (resultList.size() < maxUnits) && passesMinimum(partialUnits, localMillis, 3600000L))
		{
			long units = (millis / 3600000L);

			resultList.add(units + ((useLongLabels) ? TimeLabels.hourLabel() : "h"));

			millis -= (units * 3600000L);
		}

		// && binds tighter than ||. A minutes entry appears when a full minute remains, or, with
		// seconds hidden, when any remainder is left or nothing has been emitted yet. So a zero
		// span prints "0m", and an exact 2h prints no minutes entry.
		if (((millis >= 60000L) || ((millis > 0) || resultList.isEmpty()) && !showSeconds) && (millis >= minimumMillis) && (resultList.size() < maxUnits) && passesMinimum(partialUnits, localMillis, 60000L))
		{
			long units = (millis / 60000L);

			resultList.add(units + ((useLongLabels) ? TimeLabels.minuteLabel() : "m"));

			millis -= (units * 60000L);
		}

		if (showSeconds)
		{
			// Without showMillis, a seconds entry is added even when zero remain, subject to the
			// other limits.
			if (((millis >= 1000L) || ((millis >= 0) && !showMillis)) && (millis >= minimumMillis) && (resultList.size() < maxUnits) && passesMinimum(partialUnits, localMillis, 1000L))
			{
				long units = (millis / 1000L);

				resultList.add(units + ((useLongLabels) ? TimeLabels.secondLabel() : "s"));

				millis -= (units * 1000L);
			}
		}

		if (showMillis)
		{
			// Whatever is left below the smallest unit already emitted is written as a raw count
			// with an "ms" label.
			if ((millis >= 0) && (resultList.size() < maxUnits) && passesMinimum(partialUnits, localMillis, 1))
				resultList.add(millis + "ms");
		}

		if (!includeZeroUnits)
		{
			// Walks from the end and stops at the first non-zero entry, so zeros inside the list
			// are kept.
			for (int index = resultList.size() - 1; index >= 0; index--)
			{
				String item = resultList.stringAt(index);

				long value = StringUtils.parseLongOrZero(item);

				if (value == 0)
					resultList.remove(index);
				else
					break;
			}
		}

		String result;

		// Negative spans get either the suffix or a leading minus. Example: minus 90 minutes with
		// short labels gives "1h 30m ago" when the suffix is "ago", and "-1h 30m" when there is no
		// suffix.
		if (StringUtils.isBlank(sign))
			result = SmartList.join(resultList, " ");
		else
			if (!StringUtils.isBlank(suffix))
			{
				resultList.add(suffix);
				result = SmartList.join(resultList, " ");
			}
			else
				result = sign + SmartList.join(resultList, " ");

		millis = savedMillis;

		return result;
	}

	public DurationText(long initialMillis, boolean showSeconds)
	{
		// All other options keep their field defaults; only the span and the seconds display are
		// set here.
		millis = initialMillis;

		this.showSeconds = showSeconds;
	}
}
