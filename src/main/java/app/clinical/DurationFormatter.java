/*
 * Breaks a millisecond duration into years of 365 days, weeks, days, hours and whole minutes,
 * joined with spaces. Seconds and leftover milliseconds are dropped, and a duration under one
 * minute adds no part.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Converts time in millis to a formatted duration.
 */
public class DurationFormatter
{
	/**
	 * Duration in millis.
	 */
	private long millis = -1;

	/**
	 * Create a duration for formatting.
	 *
	 * @param millis Duration in millis.
	 */
	public DurationFormatter(long millis)
	{
		this.millis = millis;
	}

	public static String formatMillis(long duration)
	{
		DurationFormatter formatter = new DurationFormatter(duration);
		return formatter.format();
	}

	public String format()
	{
		ArrayList<String> parts = new SmartList<String>();
		
		long millis = this.millis;
		// Each unit is taken off the remainder before the next test. For 90,061,000 ms the steps
		// give 1 days, then 1 hours, then 1 minutes, producing "1 days 1 hours 1 minutes", because
		// units are never made singular.
		if(millis >= 31536000000L)
		{
			long years = (int)(millis / 31536000000L);
			parts.add(years+" years");
			millis -= (years * 31536000000L);
		}
		if(millis >= 604800000L)
		{
			long weeks = (int)(millis / 604800000L);
			parts.add(weeks+" weeks");
			millis -= (weeks * 604800000L);
		}
		if(millis >= 86400000L)
		{
			long days = millis / 86400000L;
			parts.add(days+" days");
			millis -= (days * 86400000L);
		}
		if(millis >= 3600000L)
		{
			long hours = millis / 3600000L;
			parts.add(hours+" hours");
			millis -= (hours * 3600000L);
		}
		if(millis >= 60000L)
		{
			long minutes = millis / 60000L;
			parts.add(minutes+" minutes");
		}
		
		return SmartList.join(parts," ");
	}
}
