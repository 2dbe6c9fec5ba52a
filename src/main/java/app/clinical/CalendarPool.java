/*
 * Hands out cleared Calendar instances for the default zone and for UTC, reusing released ones
 * from two separate lists so repeated date work avoids building new calendars. Callers take a
 * calendar with obtainCalendar or obtainUtcCalendar and give it back through the matching release
 * method. Each list is locked on itself during take and add. When the static disablePooling flag
 * is set, default-zone calendars come from a per-thread instance and their releases are ignored,
 * while UTC calendars stay pooled.
 */
package app.clinical;

import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

public final class CalendarPool
{
  /**
   * Static, so this switches the default-zone path for every CalendarPool instance at once.
   */
  private static boolean disablePooling = false;

  private TimeZone utcZone;
  private TimeZone defaultZone;
  private SmartList<Calendar> calendarPool = null;
  private SmartList<Calendar> utcCalendarPool = null;

  /**
   * Used only when pooling is disabled. Each thread gets one calendar that is cleared and handed
   * out again on every call, so a caller must be done with it before obtaining again on the same
   * thread.
   */
  private ThreadLocal<Calendar> threadLocalCalendar;

  public CalendarPool()
  {
    utcZone = TimeZone.getTimeZone("UTC");
    defaultZone = TimeZone.getDefault();

    calendarPool = new SmartList<Calendar>();
    utcCalendarPool = new SmartList<Calendar>();

    threadLocalCalendar = new ThreadLocal<Calendar>()
    {
      @Override
      protected Calendar initialValue()
      {
        return Calendar.getInstance(defaultZone);
      }
    };
  }

  /**
   * Removes the most recently released calendar under the list's lock, then creates, zone-checks
   * and clears it outside the lock. An empty list yields a new calendar.
   */
  private Calendar takeFromPool(final TimeZone timeZone, SmartList<Calendar> calendarPool)
  {
    Calendar calendarFromPool = null;

    synchronized (calendarPool)
    {
      int size = calendarPool.size();

      if (size > 0)
      {
        calendarFromPool = calendarPool.remove(size - 1);
      }
    }

    Calendar result = null;

    if (calendarFromPool == null)
    {
      result = Calendar.getInstance(timeZone);
    }
    else
    {
      result = reuseIfSameZone(calendarFromPool, timeZone);
    }

      // Ensure the calendar is definitely clean

    result.clear();
    result.set(Calendar.MILLISECOND, 0);

    return result;
  }

  private Calendar reuseIfSameZone(Calendar calendarFromPool, TimeZone timeZone)
  {
    Calendar result = calendarFromPool;

    TimeZone calendarTimeZone = calendarFromPool.getTimeZone();

    // Zones are compared by their rules, not by identity, so a calendar in an equivalent zone is
    // kept. Otherwise the pooled one is dropped and a new one is created. For example, a
    // default-zone calendar released into the UTC list gets replaced when it is taken.
    if (!calendarTimeZone.hasSameRules(timeZone))
    {
      Logger.log("Requested calendar of tz " +
                 timeZone.getDisplayName() +
                 " but the cached calendar has tz " +
                 calendarTimeZone.getDisplayName() +
                 ". Discarding.");

      result = Calendar.getInstance(timeZone);
    }

    return result;
  }

  private Calendar getThreadLocalCalendar()
  {
    Calendar calendarFromThreadLocal = threadLocalCalendar.get();
    calendarFromThreadLocal.clear();
    calendarFromThreadLocal.set(Calendar.MILLISECOND, 0);

    return calendarFromThreadLocal;
  }

  private void returnToPool(Calendar calendar, SmartList<Calendar> calendarPool)
  {
    // Null is rejected with a NullPointerException before locking, so neither list ever holds
    // null.
    Objects.requireNonNull(calendar, "Attempt to return null calendar to the pool");

    synchronized (calendarPool)
    {
      calendarPool.add(calendar);
    }
  }

  public Calendar obtainCalendar()
  {
    Calendar result = null;

    if (disablePooling)
    {
      result = getThreadLocalCalendar();
    }
    else
    {
      result = takeFromPool(defaultZone, calendarPool);
    }

    return result;
  }

  public Calendar obtainUtcCalendar()
  {
    return takeFromPool(utcZone, utcCalendarPool);
  }

  /**
   * With pooling disabled the calendar came from the thread-local slot and stays owned by that
   * thread, so it is not added to the list.
   */
  public void releaseCalendar(Calendar calendar)
  {
    if (!disablePooling)
    {
      returnToPool(calendar, calendarPool);
    }
  }

  public void releaseUtcCalendar(Calendar calendar)
  {
    returnToPool(calendar, utcCalendarPool);
  }
}
