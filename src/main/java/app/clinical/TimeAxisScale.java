/*
 * Chooses a tick interval for a time range and computes four, five or six aligned tick times,
 * latest first. The constructor does this through computeTicks. formatLabel and toFloatPositions
 * turn the ticks into labels and float positions.
 */
package app.clinical;

import java.util.Calendar;

public class TimeAxisScale
{
  private long interval = -1;
  private long[] ticks = null;

  public TimeAxisScale(DateTime startDate, DateTime endDate)
  {
    long start = startDate.toMillis();
    long end = endDate.toMillis();
    computeTicks(start, end);
  }

  /**
   * An unset time gives an empty label. Intervals up to an hour show the time, and longer ones
   * show a date truncated more coarsely as the interval grows.
   */
  public static String formatLabel(long time, long interval)
  {
    DateTime dt = DateTime.fromMillis(time);

    if (dt.isUnset())
    {
      return "";
    }

    boolean lessThanOneHour = interval <= 3600000L;

    if (lessThanOneHour)
    {
      return dt.toTimeString();
    }

    boolean lessThanOneDay = interval <= 86400000L;

    if (lessThanOneDay)
    {
      dt.truncateTo((byte) 1);
    }
    else if (interval <= 2419200000L)
    {
      dt.truncateTo((byte) 2);
    }
    else
    {
      dt.truncateTo((byte) 3);
    }

    return dt.toDateString();
  }

  /**
   * Tries 6, 5 and 4 and, if none divides the value, retries with the value one lower, so the
   * result is always 4, 5 or 6; for 11 it drops to 10 and returns 5.
   */
  private int findDivisor(long adjustedDiff, long interval)
  {
    for (int i = 6; i >= 4; i--)
    {
      boolean isDivisible = adjustedDiff % i == 0;

      if (isDivisible == false)
      {
        continue;
      }

      return i;
    }

    return findDivisor(adjustedDiff - 1, interval);
  }

  private long[] buildTicks(long end, int count, long step, long interval)
  {
    long[] ticks = new long[count];

    for (int i = 0; i < count; i++)
    {
      long time = end - (i * step);
      ticks[i] = alignDate(time, interval);
    }

    return ticks;
  }

  /**
   * Only the even slots of the doubled array are filled; the odd slots stay 0.
   */
  public static float[] toFloatPositions(long[] ticks)
  {
    int length = ticks.length;
    float[] result = new float[length * 2];

    for (int i = 0; i < length; i++)
    {
      DateTime dt = DateTime.fromMillis(ticks[i]);
      result[i * 2] = LabelledValueField.toFloat(dt);
    }

    return result;
  }

  /**
   * Always zeroes minutes and smaller fields, then also clears the hour, the day of month and the
   * month once the interval exceeds an hour, a day and four weeks.
   */
  private long alignDate(long date, long interval)
  {
    DateTime dt = DateTime.fromMillis(date);
    dt.setField(Calendar.MILLISECOND, 0);
    dt.setField(Calendar.SECOND, 0);
    dt.setField(Calendar.MINUTE, 0);

    if (interval > 3600000L)
    {
      dt.setField(Calendar.HOUR_OF_DAY, 0);
    }

    if (interval > 86400000L)
    {
      dt.setField(Calendar.DAY_OF_MONTH, 1);
    }

    if (interval > 2419200000L)
    {
      dt.setField(Calendar.MONTH, 0);
    }

    return dt.toMillis();
  }

  private long truncateDate(long time, long interval)
  {
    DateTime dt = DateTime.fromMillis(time);
    dt.adjust(interval, false);
    return alignDate(dt.toMillis(), interval);
  }

  public long[] getTicks()
  {
    return ticks;
  }

  public long getInterval()
  {
    return interval;
  }

  /**
   * Example: aligned ends 10 days apart with a day interval give adjustedDiff 10, findDivisor(11)
   * returns 5, factor is 2 and step is 3 days, so five ticks run back from the end over 12 days.
   */
  public void computeTicks(long start, long end)
  {
    interval = chooseInterval(start, end);
    long startDate = truncateDate(start, interval);
    long endDate = alignDate(end, interval);

    long diff = endDate - startDate;
    long adjustedDiff = diff / interval;
    int count = findDivisor(adjustedDiff + 1, interval);
    long factor = adjustedDiff / count;
    long step = (factor + 1) * interval;
    ticks = buildTicks(endDate, count, step, interval);
  }

  // Picks an hour, day, four-week or year interval from the length of the range.
  private long chooseInterval(long startDate, long endDate)
  {
    // The thresholds are 3 days, 90 days and 1095 days in milliseconds.
    float diff = endDate - startDate;
    if (diff < 2.592E08F) return 3600000L;
    if (diff < 7.776E09F) return 86400000L;
    if (diff < 9.4608E10F) return 2419200000L;
    return 31536000000L;
  }
}
