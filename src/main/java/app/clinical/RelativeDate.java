/*
 * Resolves a stored date rule into a concrete date. An absolute rule copies its anchor. A relative
 * rule starts from now, from another RelativeDate given to setAnchor, or from a fixed anchor
 * stepped in chunks, then shifts by offset days, months or years, with rollover day and month
 * moving period boundaries. The result stays cached in resolvedDate until setAnchor or a failure
 * clears it; bad settings are logged and give null. transform applies the rule to an event date on
 * a copy.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;

public class RelativeDate implements Transform
{
  private int            chunkSize        = 1;
  private TreeNode        anchor           = DateTime.now();
  private int            offset           = 0;
  private int            rolloverDay      = 1;
  private int            rolloverMonth    = 0;
  private int            dayOfMonth       = 1;
  private int            month            = 0;
  private int            advanceType      = 1;
  private boolean        isRelative         = false;
  private int            relativeTo       = -1;
  private boolean        addExtraTimePeriod = false;
  private long           timePeriod       = 0;
  /**
   * Cache of the last result; null means resolve must compute it again.
   */
  private DateTime        resolvedDate     = null;
  /**
   * When set, this is the start point for the day-of-month, month-offset and month-and-day rules;
   * otherwise they start from now. The chunked rule never reads it.
   */
  private RelativeDate    anchorRelative   = null;

  public RelativeDate(TreeNode aAnchor)
  {
    super();
    isRelative = false;
    anchor = aAnchor;
  }

  /**
   * For example, offset -7 gives the date one week before the current resolved date.
   */
  private void addOffsetDays()
  {
    // Days as a relative
    resolvedDate.addDays(offset);
  }

  /**
   * Works in months that begin on rolloverDay. For example, on 3 March with rolloverDay 5, offset
   * 0 and dayOfMonth 15, stepping back 4 days reaches 27 February, the first of that month is 1
   * February, and the result is 15 February.
   */
  private void resolveDayOfMonth(Calendar aCal)
  {
    // DayOfMonth as a relative
    if (anchorRelative != null)
    {
      aCal.setTimeInMillis(anchorRelative.getResolvedDate().getId());
    }
    else
    {
      aCal.setTimeInMillis(resolvedDate.getId());
    }

    int maxDayOfMonth = aCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    // A rolloverDay of -1, or one past this month's last day, steps back by the whole month
    // length.
    if ((rolloverDay != -1) && (rolloverDay <= maxDayOfMonth))
    {
      aCal.add(Calendar.DAY_OF_YEAR, 1 - rolloverDay);
    }
    else
    {
      aCal.add(Calendar.DAY_OF_YEAR, 1 - maxDayOfMonth);
    }

    // then roll the month offset
    aCal.set(Calendar.DAY_OF_MONTH, 1);
    aCal.add(Calendar.MONTH, offset);

    int dOM = dayOfMonth;

    maxDayOfMonth = aCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    // A dayOfMonth of -1 or past the month end picks the last day, so 31 in February gives the
    // 28th or 29th.
    if ((dOM == -1) || (dOM > maxDayOfMonth))
    {
      aCal.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
    }
    else
    {
      aCal.set(Calendar.DAY_OF_MONTH, dOM);
    }

    resolvedDate.setTime(aCal.getTime());
  }

  /**
   * Calendar.add keeps the day inside the target month, so 31 January plus one month gives the
   * last day of February.
   */
  private void resolveMonthOffset(Calendar aCal)
  {
    // Month Offset as a relative

    if (anchorRelative != null)
    {
      aCal.setTimeInMillis(anchorRelative.getResolvedDate().getId());
    }
    else
    {
      aCal.setTimeInMillis(resolvedDate.getId());
    }

    aCal.add(Calendar.MONTH, offset);

    resolvedDate.setTime(aCal.getTime());
  }

  /**
   * Works like resolveDayOfMonth, but rolloverMonth moves the year boundary. For example, on 3
   * February with rolloverDay 1, rolloverMonth 3, offset 0, month 6 and dayOfMonth 1, going back 3
   * months reaches November of last year. 1 January of that year follows, and the result is 1 July
   * of last year.
   */
  private void resolveMonthAndDay(Calendar aCal) throws ServiceException
  {
    // MonthAndDay as a relative

    if (anchorRelative != null)
    {
      aCal.setTimeInMillis(anchorRelative.getResolvedDate().getId());
    }
    else
    {
      aCal.setTimeInMillis(resolvedDate.getId());
    }

    int maxDayOfMonth = aCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    if ((rolloverDay != -1) && (rolloverDay <= maxDayOfMonth))
    {
      aCal.add(Calendar.DAY_OF_YEAR, 1 - rolloverDay);
    }
    else
    {
      aCal.add(Calendar.DAY_OF_YEAR, 1 - maxDayOfMonth);
    }

    // then roll the month offset
    aCal.add(Calendar.MONTH, -rolloverMonth);
    aCal.set(Calendar.DAY_OF_MONTH, 1);
    aCal.set(Calendar.MONTH, Calendar.JANUARY);

    // Roll to the correct year
    aCal.add(Calendar.YEAR, offset);

    // Roll to the correct month
    int month_ = month;
    if ((month_ > 11) || (month_ < 0))
    {
      throw new ServiceException("Invalid month: " + Integer.toString(month));
    }
    aCal.set(Calendar.MONTH, month_);

    int dOM = dayOfMonth;
    maxDayOfMonth = aCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    if ((dOM == -1) || (dOM > maxDayOfMonth))
    {
      aCal.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
    }
    else
    {
      aCal.set(Calendar.DAY_OF_MONTH, dOM);
    }

    resolvedDate.setTime(aCal.getTime());
  }

  /**
   * Copies the anchor's millis and flags into a new DateTime, which also becomes the cached
   * result.
   */
  private DateTime createFromAnchor()
  {
    resolvedDate = DateTime.fromMillis(anchor.getId());
    byte flags = anchor.getFlags();
    resolvedDate.setFlags(flags);
    return resolvedDate;
  }

  /**
   * Steps from the anchor in chunks of chunkSize days, months or years. The steps end at the first
   * one after today, where today is first moved back by the rollover day and month; offset then
   * picks one step.
   */
  private void resolveChunked() throws ServiceException
  {
    Calendar cal = DateTime.obtainCalendar();
    try
    {
      DateTime temp = DateTime.now();
      long todayMillis;
      cal.setTimeInMillis(temp.getId());
      // Roll back to the rollover day
      int maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      if ((rolloverDay != -1) && (rolloverDay <= maxDayOfMonth))
      {
        cal.add(Calendar.DAY_OF_YEAR, 1 - rolloverDay);
      }
      else
      {
        cal.add(Calendar.DAY_OF_YEAR, 1 - maxDayOfMonth);
      }

      // then roll the month offset
      cal.add(Calendar.MONTH, -rolloverMonth);

      temp.setTime(cal.getTime());
      todayMillis = temp.getId();

      // Month and year steps start from the first of the anchor's month. The real day and month
      // are restored after a step is picked.
      cal.setTimeInMillis(anchor.getId());
      int calendarField;

      switch (advanceType)
      {
        case 1:
        {
          calendarField = Calendar.DAY_OF_MONTH;
          break;
        }

        case 2:
        {
          calendarField = Calendar.MONTH;
          cal.set(Calendar.DAY_OF_MONTH, 1);
          break;
        }

        case 3:
        {
          calendarField = Calendar.YEAR;
          cal.set(Calendar.DAY_OF_MONTH, 1);
          break;
        }

        default:
        {
          throw new ServiceException("Invalid advanceType - " + Integer.toString(advanceType));
        }
      }

      DateTime anchorDate = DateTime.fromDate(cal.getTime());
      long anchorMillis = anchorDate.getId();

      SmartList<Long> dates = new SmartList<Long>(100);
      dates.addLong(anchorMillis);

      // Every step up to and including today is kept, plus the first step after it. An anchor
      // already after today therefore leaves one entry, and a non-positive offset then throws.
      while (!(anchorMillis > todayMillis))
      {
        cal.add(calendarField, chunkSize);
        anchorDate.setTime(cal.getTime());
        anchorMillis = anchorDate.getId();
        dates.addLong(anchorMillis);
      }

      // With anchor 1 January, month chunks of 3, rolloverDay 1, rolloverMonth 0 and today 10 May,
      // the list is January, April and July. Offset 0 gives index 1, the April step; -1 gives the
      // January step; -2 throws.
      if (offset <= 0)
      {
        long idCount = dates.size();
        long index = idCount - 2 + offset;
        if (index < 0)
        {
          throw new ServiceException("Offset out of range: " + Integer.toString(offset));
        }
        resolvedDate = DateTime.fromMillis(dates.longAt((int)index));
      }
      else
      {
        // Offset 1 keeps the first step after today, the July step above. Each further unit adds
        // one more chunk, so 2 gives the October step.
        int loopVar = 1;
        while (!(loopVar >= offset))
        {
          cal.add(calendarField, chunkSize);
          anchorDate.setTime(cal.getTime());
          loopVar++;
        }
        resolvedDate = anchorDate;
      }

      cal.setTimeInMillis(resolvedDate.getId());

      if (advanceType == 3)
      {
        // For year steps, the month comes from anchor.getChildCount() and must be 0 to 11.
        int monthValue = anchor.getChildCount();
        if ((monthValue >= 0) && (monthValue <= 11))
        {
          cal.set(Calendar.MONTH, monthValue);
        }
        else
        {
          throw new ServiceException("Invalid month: " + Integer.toString(monthValue));
        }
      }

      if ((advanceType == 2) || (advanceType == 3))
      {
        // The day comes from anchor.getSize() and is clamped to the last day of the resolved
        // month.
        int nDayOfMonth = anchor.getSize();
        int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        if (nDayOfMonth > lastDayOfMonth)
        {
          cal.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
        }
        else
        {
          cal.set(Calendar.DAY_OF_MONTH, nDayOfMonth);
        }
      }

      resolvedDate.setTime(cal.getTime());
    }
    finally
    {
      // The calendar from obtainCalendar is released on every path, including ones that throw.
      if (cal != null)
      {
        DateTime.releaseCalendar(cal);
      }
    }
  }

  /**
   * Starts from now. Advance types other than 1, 2, 3 and 5 throw.
   */
  private void resolveDirect() throws ServiceException
  {
    Calendar cal = DateTime.obtainCalendar();

    try
    {
      resolvedDate = DateTime.now();

      switch (advanceType)
      {
        case 1:
        {
          addOffsetDays();
          break;
        }

        case 2:
        {
          resolveDayOfMonth(cal);
          break;
        }

        case 3:
        {
          resolveMonthAndDay(cal);
          break;
        }

        case 5:
        {
          resolveMonthOffset(cal);
          break;
        }

        default:
        {
          throw new ServiceException("Invalid advanceType - " + Integer.toString(advanceType));
        }
      }
    }
    finally
    {
      if (cal != null)
      {
        DateTime.releaseCalendar(cal);
      }
    }
  }

  private void clearResolved()
  {
    resolvedDate = null;
  }

  private void logBadData(Throwable e)
  {
    Logger.log("BAD DATA IN RELATIVE DATE");
    Logger.log("isRelative = " + isRelative);
    Logger.log("anchor = " + anchor);
    Logger.log("chunkSize = " + chunkSize);
    Logger.log("offset = " + offset);
    Logger.log("rolloverDay = " + rolloverDay);
    Logger.log("rolloverMonth = " + rolloverMonth);
    Logger.log("dayOfMonth = " + dayOfMonth);
    Logger.log("month = " + month);
    Logger.log("advanceType = " + advanceType);
    Logger.log("relativeTo = " + relativeTo);
    Logger.log("addExtraTimePeriod = " + addExtraTimePeriod);
    Logger.log("timePeriod = " + timePeriod);

    if (e == null)
    {
      Logger.logWarning("");
    }
    else
    {
      Logger.logError(e);
    }
  }

  /**
   * Works on a copy, so this object's cached date and anchor are left as they are. An absolute
   * rule ignores the event and returns this rule's own resolved date.
   */
  @Override // implements Transform
  public TreeNode transform(TreeNode event)
  {
    RelativeDate relative = new RelativeDate(this);

    if (relative.isRelative() == false)
    {
      return toDate();
    }

    final TreeNode result;
    // Day rules add offset and any extra period directly to the event's millis.
    if (relative.getAdvanceType() == 1)
    {
      DateTime temp = DateTime.fromMillis(event.getId());
      temp.addDays((int)relative.getOffset());
      if (relative.isAddExtraTimePeriod())
      {
        temp.addDays((int)relative.getTimePeriod());
      }
      result = temp;
    }
    else
    {
      // Other types resolve from the event through anchorRelative, which only the non-chunked
      // rules read.
      relative.setAnchor(new RelativeDate(event));
      result = relative.getResolvedDate();
    }

    return result;
  }

  public TreeNode toDate()
  {
    return getResolvedDate();
  }

  public boolean isAddExtraTimePeriod()
  {
    return addExtraTimePeriod;
  }

  public long getAdvanceType()
  {
    return advanceType;
  }

  public boolean isRelative()
  {
    return this.isRelative;
  }

  public long getOffset()
  {
    return offset;
  }

  public DateTime getResolvedDate()
  {
    return resolve(true);
  }

  /**
   * chunkSize 1 resolves from now or anchorRelative, larger values step from the anchor, and
   * anything below 1 is rejected. After a success, the anchor becomes the result before the extra
   * days are added. The returned value, extra days included, is what stays cached.
   */
  public DateTime resolve(boolean aBoolean)
  {
    if (resolvedDate != null)
    {
      // Resolved already
      return resolvedDate;
    }

    if (isRelative == false)
    {
      return createFromAnchor();
    }

    try
    {
      if (chunkSize == 1)
      {
        resolveDirect();
      }
      else if (chunkSize > 1)
      {
        resolveChunked();
      }
      else
      {
        throw new ServiceException("ChunkSizes < 1 are not allowed");
      }

      // Set the anchor to the time we have resolved
      anchor = DateTime.copyOf(resolvedDate);

      if (addExtraTimePeriod)
      {
        resolvedDate.addDays((int)timePeriod);
      }

      return resolvedDate;
    }
    catch (ServiceException e)
    {
      // A failure clears the cache, so every later call tries again and returns null for as long
      // as the settings stay bad.
      logBadData(e);
      clearResolved();
      return null;
    }
  }

  public long getTimePeriod()
  {
    return timePeriod;
  }

  /**
   * A different anchor clears the cache so the next resolve uses it. An equal anchor keeps the
   * cached result.
   */
  public void setAnchor(RelativeDate aAnchor)
  {
    if ((anchorRelative == null) || (anchorRelative.equals(aAnchor) == false))
    {
      anchorRelative = aAnchor;
      clearResolved();
    }
  }

  /**
   * Copies the settings and the anchor's millis, but not resolvedDate or anchorRelative, so the
   * copy resolves afresh.
   */
  public RelativeDate(RelativeDate aOther)
  {
    super();
    TreeNode aAnchor = aOther.anchor;
    chunkSize = aOther.chunkSize;
    anchor = DateTime.fromMillis(aAnchor.getId());
    offset = aOther.offset;
    rolloverDay = aOther.rolloverDay;
    rolloverMonth = aOther.rolloverMonth;
    dayOfMonth = aOther.dayOfMonth;
    month = aOther.month;
    advanceType = aOther.advanceType;
    isRelative = aOther.isRelative;
    relativeTo = aOther.relativeTo;
    addExtraTimePeriod = aOther.addExtraTimePeriod;
    timePeriod = aOther.timePeriod;
  }

  /**
   * Parses semicolon-separated fields. "R" in the first field marks a relative rule; otherwise
   * field 1 is the anchor in millis. For example, "R;2;-1;1;0;15;0;1" gives advance type 2, offset
   * -1, rolloverDay 1, rolloverMonth 0, dayOfMonth 15, month 0 and chunkSize 1. Any parse or index
   * error is logged and rethrown as ServiceException.
   */
  public RelativeDate(String dateString) throws ServiceException
  {
    super();

    try
    {
      ArrayList fields = StringUtils.split(dateString, ";");

      isRelative = ((String)fields.get(0)).equals("R");
      if (isRelative == false)
      {
        anchor = DateTime.fromMillis(Long.valueOf((String)fields.get(1)));
      }
      else
      {
        advanceType = Integer.parseInt(((String)fields.get(1)));
        offset = Integer.parseInt(((String)fields.get(2)));
        rolloverDay = Integer.parseInt(((String)fields.get(3)));
        rolloverMonth = Integer.parseInt(((String)fields.get(4)));
        dayOfMonth = Integer.parseInt(((String)fields.get(5)));
        month = Integer.parseInt(((String)fields.get(6)));

        chunkSize = Integer.parseInt(((String)fields.get(7)));
        // Only chunked rules carry an anchor, in field 8.
        if (chunkSize > 1)
        {
          anchor = DateTime.fromMillis(Long.parseLong(((String)fields.get(8))));
        }

        if (fields.size() > 9)
        {
          relativeTo = Integer.parseInt(((String)fields.get(9)));
        }

        // More than ten fields means both field 10 and field 11 are expected.
        if (fields.size() > 10)
        {
          addExtraTimePeriod = Boolean.parseBoolean(((String)fields.get(10)));
          timePeriod = Long.parseLong(((String)fields.get(11)));
        }
      }
      clearResolved();
    }
    catch (Throwable t)
    {
      Logger.log("Error constructing PxRelative date from String: [" + dateString + "]");
      throw new ServiceException(t);
    }
  }

}
