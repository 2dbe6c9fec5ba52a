/*
 * Converts between DateTime values and fixed-width text. parse picks a reader by string length,
 * and format writes date-time (type 0), date-only (type 1) or raw (type 2) text. Both directions
 * borrow a Calendar from the shared DateTime pool through getCalendar and hand it back through
 * releaseCalendar. releaseCalendar repeats the same local-or-UTC test, so the calendar returns to
 * the pool it came from. The static useUtcCalendar flag is process-wide and picks that pool for
 * non-local types.
 */
package app.clinical;

import java.util.Calendar;
import java.util.Date;

final public class ClinicalDateFormat
{
	/**
	 * Off by default, so every type uses the ordinary calendar until setUseUtcCalendar(true) is
	 * called.
	 */
	private static boolean useUtcCalendar = false;

	private static Calendar getCalendar(byte dateType)
	{
		CalendarPool calendarPool = DateTime.getCalendarPool();
		return DateTime.isLocalType(dateType) || !useUtcCalendar
			? calendarPool.obtainCalendar()
			: calendarPool.obtainUtcCalendar();
	}
	
	private static DateTime parseDate(String value)
	{
		// 0123456789012345678
		// yyyy-MM-dd
		String year  = value.substring(0,4);
		String month = value.substring(5,7);
		String day   = value.substring(8, 10);

		int dateYear  = Integer.parseInt(year);
		// Calendar months count from zero, so a month field of 03 becomes 2.
		int dateMonth = Integer.parseInt(month) - 1;
		int dateDay   = Integer.parseInt(day);

		// type 1: date only
		byte dateType = 1;
		// All substring and parseInt calls run before a calendar is borrowed, so a malformed
		// string throws without taking one from the pool.
		Calendar dateCal = getCalendar(dateType);
		// clear() resets every field, including milliseconds, so nothing from the pooled
		// calendar's earlier use reaches the result.
		dateCal.clear();
		dateCal.set(dateYear, dateMonth, dateDay, 0, 0, 0);
		dateCal.set(Calendar.MILLISECOND, 0);
		Date date = dateCal.getTime();
		releaseCalendar(dateCal, dateType);
		return DateTime.fromDate(dateType, date);
	}

	private static DateTime parseDateTime(String value)
	{
		// 0123456789012345678
		// yyyy-MM-ddThh:mm:ss
		String year    = value.substring(0,4);
		String month   = value.substring(5,7);
		String day     = value.substring(8, 10);
		String hour    = value.substring(11,13);
		String minute  = value.substring(14,16);
		String second  = value.substring(17,19);

		int dateYear  = Integer.parseInt(year);
		int dateMonth = Integer.parseInt(month) - 1;
		int dateDay   = Integer.parseInt(day);
		int dateHour  = Integer.parseInt(hour);
		int dateMin   = Integer.parseInt(minute);
		int dateSec   = Integer.parseInt(second);

		// type 0: date and time
		byte dateType = 0;
		Calendar dateCal = getCalendar(dateType);
		dateCal.clear();
		dateCal.set(dateYear, dateMonth, dateDay, dateHour, dateMin, dateSec);
		Date date = dateCal.getTime();
		DateTime dateTime = DateTime.fromDate(dateType, date);
		releaseCalendar(dateCal, dateType);
		return dateTime;
	}

	public static DateTime parse(String raw, byte type)
	{
		// 22 characters is the length format writes for types 0 and 1 (yyyy-MM-ddThh:mm:ss.0Z), 10
		// is a bare date, and a five-character value goes to DateTime.parseTime.
		boolean isDateTime = raw.length() == 22;
		boolean isDateLocal = raw.length() == 10;
		boolean isDateTemplate = raw.length() == 5;

		if (!isDateTime && !isDateLocal && !isDateTemplate)
		{
			Logger.logWarning("Invalid date time format " + raw);
			return null;
		}
		else
		{
			try
			{
				// A local date type sends even a 22-character string to the date-only reader,
				// which keeps only its first ten characters.
				if (isDateLocal || DateTime.isLocalType(type))
				{
					return parseDate(raw);
				}
				else if (isDateTime)
				{
					return parseDateTime(raw);
				}
				else if (isDateTemplate)
				{
					return DateTime.parseTime(raw);
				}
				else
				{
					Logger.logWarning("Unexpected date format");
				}
			}
			catch(Throwable throwable)
			{
				// Any failure, such as a non-digit in a numeric field, is logged, and the method
				// then returns null.
				Logger.logError(throwable);
			}
			return null;
		}
	}

	private static void releaseCalendar(Calendar calendar, byte dateType)
	{
		CalendarPool calendarPool = DateTime.getCalendarPool();
		if (DateTime.isLocalType(dateType) || !useUtcCalendar)
		{
			calendarPool.releaseCalendar(calendar);
		}
		else
		{
			calendarPool.releaseUtcCalendar(calendar);
		}
	}

	public static void setUseUtcCalendar(boolean u)
	{
		useUtcCalendar = u;
	}

	public static String format(DateTime dateTime)
	{
		StringBuilder builder = new StringBuilder();
		Calendar calendar = getCalendar(dateTime.getType());
		calendar.setTimeInMillis(dateTime.getMillis());
		
		byte type = dateTime.getType();
		if (type == 0)
		{
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			builder.append(year);
			builder.append('-');
			// Fields below 10 get a leading zero, so month 3 prints as 03; the year is written
			// unpadded.
			if (month < 10) { builder.append(0); }
			builder.append(month);
			builder.append('-');
			if (day < 10) { builder.append(0); }
			builder.append(day);
			
			int hour =  calendar.get(Calendar.HOUR_OF_DAY);
			int min =  calendar.get(Calendar.MINUTE);
			int sec =  calendar.get(Calendar.SECOND);
			builder.append('T');
			if (hour < 10) { builder.append(0); }
			builder.append(hour);
			builder.append(':');
			if (min < 10) { builder.append(0); }
			builder.append(min);
			builder.append(':');
			if (sec < 10) { builder.append(0); }
			builder.append(sec);
			builder.append(".0Z");
		}
		else if (type == 1)
		{
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			builder.append(year);
			builder.append('-');
			if (month < 10) { builder.append(0); }
			builder.append(month);
			builder.append('-');
			if (day < 10) { builder.append(0); }
			builder.append(day);
			builder.append("T00:00:00.0Z");
		}
		else if (type == 2)
		{
			builder.append(dateTime.toRawString());
		}
		else
		{
			// An unknown type leaves the builder empty, so the result is an empty string.
			Logger.logWarning("Invalid Date: "+dateTime);
		}
		releaseCalendar(calendar, dateTime.getType());
		return builder.toString();
	}
}
