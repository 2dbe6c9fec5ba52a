/*
 * Holds a point in time as a mutable java.util.Date with two bytes beside it: a type, which
 * normaliseToType uses to cut the value to a date or a time of day or to leave it whole, and an
 * exactness, which formatAs narrows through adjustType and localisedPattern to pick a localised
 * SimpleDateFormat pattern. Methods that need a Calendar borrow one from a shared CalendarPool and
 * hand it back with releaseCalendar, and the shared static formats are locked while in use. Values
 * for "now" can be moved onto a server clock through the static LogonState delegate, and
 * setDelegate warns when it is registered after such a value already exists. The minimum and
 * maximum dates serve as the "empty" and "never" sentinels, and most members further down are thin
 * aliases for the core ones.
 */
package app.clinical;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Equality, hashing and ordering all look only at the stored Date, so two values of different type
 * or exactness that hold the same instant are equal. The raw Comparable is why compareTo takes an
 * Object and casts it.
 */
@SuppressWarnings({"UnusedDeclaration", "unchecked"})
/**
 * A point in time. The type (0 date and time, 1 date, 2 time of day on 1 Jan 1900) decides how the value
 * is normalised; the exactness decides how it is formatted.
 */
public final class DateTime implements Comparable, Serializable, TreeNode {

    public static TimeZone defaultTimeZone = TimeZone.getTimeZone("Europe/London");

    // Declared before maxDateTime, minDateTime and defaultDateTime because static fields
    // initialise in text order, and building those values borrows a Calendar from this pool;
    // declared below them, it would still be null at that point.
    private static CalendarPool calendarPool = new CalendarPool();

    // Three single-character symbols that japaneseDateFormat's pattern places after the year,
    // month and day digits.
    public static final String yearSymbol = String.valueOf('\u5e74');
    public static final String monthSymbol = String.valueOf('\u6708');
    public static final String daySymbol = String.valueOf('\u65e5');

    // The shared formats below are single instances reachable from any thread. SimpleDateFormat
    // keeps working state inside itself, so formatWith, parseAny, parseMonthExact and parseOrNull
    // lock the format object while using it. These are default, lenient formats, unlike those from
    // createFormat.
    private static final SimpleDateFormat ukDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static final SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    // File-name stamps: fileTimestampFormat gives e.g. 20210303_1437_05123, with seconds and
    // milliseconds run together, and fileDateTimeFormat gives 20210303_143705.
    private static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS");
    private static final SimpleDateFormat fileDateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private static final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE");

    private static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");

    private static final SimpleDateFormat japaneseDateFormat;

    static {
        // Set in a static block placed above dateFormatsOther, so the format already exists when
        // that array is filled.
        japaneseDateFormat = new SimpleDateFormat("yyyy" + yearSymbol + "MM" + monthSymbol + "dd" + daySymbol);
    }

    private static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");

    // The 'Z' in these patterns is a quoted literal, so the text carries no real zone and the
    // digits are in the format's default zone.
    private static final SimpleDateFormat dateTimeHyphenFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
    // A single S prints the milliseconds without padding, e.g. 7 ms gives .7 and 250 ms gives
    // .250.
    private static final SimpleDateFormat dateTimeTenthSecondFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'S'Z'");

    private static final SimpleDateFormat dateHyphenFormat = new SimpleDateFormat("yyyy'-'MM'-'dd");

    private static final SimpleDateFormat smallDateTimeFormat = new SimpleDateFormat("dd MMM HH:mm");

    private static final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy");

    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    private static final SimpleDateFormat shortCompactDateFormat = new SimpleDateFormat("yyMMdd");

    private static final SimpleDateFormat compactIsoFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMM");

    private static final SimpleDateFormat ukDateTimeMillisFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

    private static final SimpleDateFormat dayMonthSlashFormat = new SimpleDateFormat("dd/MM");

    private static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    private static final SimpleDateFormat weekdayDayMonthFormat = new SimpleDateFormat("EEEE dd MMMM");

    // The three anchor values are 31 Dec 9999, the "never" sentinel tested by isLeaf; 1 Jan 1900,
    // the "empty" sentinel tested by isMinDate; and 1 Jan 1850, the "unknown" date. All are type
    // 1, so they sit at local midnight. Callers get fresh copies through maxDate, minDate and
    // unknown, and these shared instances are never handed out.
    private static final DateTime maxDateTime = ofYmd(9999, 12, 31);

    private static final DateTime minDateTime = ofYmd(1900, 1, 1);

    private static final DateTime defaultDateTime = ofYmd(1850, 1, 1);

    // Always normalises, so the stored instant fits the type: a type 1 value loses its time and a
    // type 2 value moves to 1 Jan 1900.
    public DateTime(byte type, Date date) {
        this(type, date, true);
    }

    // The Date is stored as given, not copied. With normalise false (ofTypeDate), the caller and
    // this value share one mutable Date until something replaces it. normaliseToType replaces it
    // with a new Date, which ends the sharing.
    private DateTime(byte type, Date date, boolean normalise) {
        this.type = type;
        this.date = date;
        if (normalise) {
            normaliseToType();
        }
    }

    // A type 2 copy whose exactness becomes adjustType(source exactness, 2). That is 7, the
    // time-only pattern, unless the source exactness is 4.
    public static DateTime copyAsTime(DateTime d) {
        return copyOf(d, (byte) 2, true);
    }

    @Override
    public String getLabel() {
        return toString();
    }

    // Measures startTime minus endTime, adjusted for zone offsets, and picks the largest unit that
    // fits: under a minute is "Now", then minutes, hours, days, and weeks up to six weeks. Counts
    // are truncated, e.g. 150 minutes gives 2 h. A positive difference means endTime is earlier,
    // so the wording is "ago". Beyond six weeks the end is shown as a month instead.
    public static String relativeTimeFrom(DateTime startTime, DateTime endTime, boolean includedDirection) {
        long timeToNow = unitsBetween(endTime, startTime, 1L);
        boolean inPast = true;

        // Negative spans are flipped so that the thresholds below test the size; the sign survives
        // only in inPast.
        if (timeToNow < 0) {
            inPast = false;
            timeToNow = -timeToNow;
        }

        if (timeToNow < 60000L) {
            return Localizer.translateSimple("Now");
        } else if (timeToNow < 3600000L) {
            long minuteDiff = timeToNow / 60000L;
            return minutesText(includedDirection, inPast, minuteDiff);
        } else if (timeToNow < 86400000L) {
            long hourDiff = timeToNow / 3600000L;
            return hoursText(includedDirection, inPast, hourDiff);
        } else if (timeToNow < 604800000L) {
            long dayDiff = timeToNow / 86400000L;
            return daysText(includedDirection, inPast, dayDiff);
        } else if (timeToNow < 3628800000L) { // six weeks
            long weekDiff = timeToNow / 604800000L;
            return weeksText(includedDirection, inPast, weekDiff);
        } else {
            // The end is copied as a date with exactness 2, which adjustType keeps at date
            // precision. formatDisplay then prints "MMM" within the current year and "MMM yyyy"
            // otherwise.
            DateTime date = DateTime.asDateOnly(endTime);
            date.setDateType((byte) 2);
            return date.formatDisplay();
        }

    }

    public static String relativeText(DateTime startTime, DateTime endTime) {
        return relativeTimeFrom(startTime, endTime, true);
    }

    // Rewrites date through a pooled Calendar so that the instant fits the type. Type 1 keeps the
    // day and drops the time; type 2 keeps the time and drops the day. Type 0 passes through, and
    // any other type is kept as it is after a warning. Every path ends with a fresh Date from
    // calendar.getTime().
    private void normaliseToType() {
        Calendar calendar = getCalendar();
        calendar.setTime(date);

        if (type == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else if (type == 2) {
            // Time-of-day values all sit on 1 Jan 1900
            calendar.set(Calendar.YEAR, 1900);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if (type != 0) {
            Logger.logWarning("Unexpected type " + type);
        }
        // Replacing the Date here ends any sharing with a Date the caller passed in.
        date = calendar.getTime();
        releaseCalendar(calendar);
    }

    // Starts from now(), which is type 1, so the result is a date at midnight; e.g. -1 gives
    // yesterday.
    public static DateTime ofDaysFromNow(int days) {
        DateTime now = DateTime.now();
        now.addDaysInt(days);
        return now;
    }

    // The four unit helpers differ only in the unit. includeDirection chooses between the
    // "ago"/"in" wording and the bare amount, and each text is looked up by its context note in
    // Localizer.
    private static String hoursText(boolean includeDirection, boolean inPast, long hourDiff) {
        if (includeDirection) {
            if (inPast) {
                return Localizer.formatLongInContext("{0} h ago", "Length of time in hours ago (i.e. in the past)", hourDiff);
            } else {
                return Localizer.formatLongInContext("in {0} h", "Length of time in hours in the future", hourDiff);
            }
        } else {
            return Localizer.formatLongInContext("{0} h", "Length of time in hours", hourDiff);
        }
    }

    // Each Calendar taken here must be handed back through releaseCalendar; the methods here that
    // borrow one release it before returning.
    public static Calendar getCalendar() {
        return calendarPool.obtainCalendar();
    }

    // Exactness 4 makes localisedPattern return an empty pattern, so this max date formats as an
    // empty string while isLeaf still recognises it.
    public static DateTime maxDateNoTime() {
        DateTime today = DateTime.maxDate();
        today.setDateType((byte) 4);
        return today;
    }

    public static DateTime minDateNoTime() {
        DateTime minDate = DateTime.minDate();
        minDate.setDateType((byte) 4);
        return minDate;
    }

    // Goes through nowServer, so with a read-only clock delegate the result is the server-adjusted
    // time rather than the raw device clock.
    public static long nowMillis() {
        return DateTime.nowServer().getMillis();
    }

    // Integer division truncates toward zero, e.g. 90 minutes with a one-hour unit gives 1 and -90
    // minutes gives -1. The result is positive when secondObj is later.
    public static long unitsBetween(TreeNode firstObj, TreeNode secondObj, long millisPerUnit) {
        return offsetAdjustedMillis(firstObj, secondObj) / millisPerUnit;
    }

    private static String minutesText(boolean includeDirection, boolean inPast, long minuteDiff) {
        if (includeDirection) {
            if (inPast) {
                return Localizer.formatLongInContext("{0} m ago", "Length of time in minutes ago (i.e. in the past)", minuteDiff);
            } else {
                return Localizer.formatLongInContext("in {0} m", "Length of time in minutes in the future", minuteDiff);
            }
        } else {
            return Localizer.formatLongInContext("{0} m", "Length of time in minutes", minuteDiff);
        }
    }

    private static String weeksText(boolean includeDirection, boolean inPast, long weekDiff) {
        if (includeDirection) {
            if (inPast) {
                return Localizer.formatLongInContext("{0} w ago", "Length of time in weeks ago (i.e. in the past)", weekDiff);
            } else {
                return Localizer.formatLongInContext("in {0} w", "Length of time in weeks in the future", weekDiff);
            }
        } else {
            return Localizer.formatLongInContext("{0} w", "Length of time in weeks", weekDiff);
        }
    }

    // Counts calendar month boundaries and ignores days: 31 Jan to 1 Feb gives 1, while 1 Jan to
    // 31 Jan gives 0. Calendar months start at 0, but only their difference is used.
    public static int monthsBetween(DateTime start, DateTime end) {
        int monthDiff = ((end.getField(Calendar.YEAR) - start.getField(Calendar.YEAR)) * 12) + (end.getField(Calendar.MONTH) - start.getField(Calendar.MONTH));
        return monthDiff;
    }

    /**
     * Subtracts the two time values, shifting each by the time zone offset that applies at that instant.
     *
     * @param start The start value
     * @param end   The end value
     * @return The difference, in milliseconds
     */
    public static long offsetAdjustedMillis(TreeNode start, TreeNode end) {
        // Each value's epoch millis are read through TreeNode.getId, which DateTime implements as
        // getEpochMillis.
        long startLong = start.getId();
        long endLong = end.getId();

        // Only the pooled Calendar's time zone is needed, so the Calendar is released straight
        // after the two offsets are read.
        Calendar cal = DateTime.getCalendar();
        final TimeZone timeZone = cal.getTimeZone();
        int startOffset = timeZone.getOffset(startLong);
        int endOffset = timeZone.getOffset(endLong);
        releaseCalendar(cal);

        // Adding the offset difference turns the gap between instants into a wall-clock gap. E.g.
        // start at 00:00 UTC with offset 0 and end at 02:00 UTC with offset 3,600,000 gives
        // 7,200,000 + 3,600,000 = 10,800,000, which is three hours on the local clock.
        return endLong - startLong + endOffset - startOffset;
    }

    // Both sides are cut to type 1 midnight and their Dates compared, so 09:00 and 23:59 on the
    // same local day match. A null argument gives false.
    public boolean isSameDay(DateTime otherDate) {
        if (otherDate == null) {
            return false;
        }
        return DateTime.asDateOnly(this).equals(DateTime.asDateOnly(otherDate));
    }

    // Treats ranges as half-open. Ranges that only touch, such as 09:00-10:00 and 10:00-11:00, do
    // not overlap: aEnd on or before bStart ends the test, and otherwise aStart must be strictly
    // before bEnd. Neither pair may hold nulls.
    public static boolean rangesOverlap(Pair<DateTime, DateTime> rangeA, Pair<DateTime, DateTime> rangeB) {
        DateTime aStart = rangeA.getFirst();
        DateTime aEnd = rangeA.getSecond();
        DateTime bStart = rangeB.getFirst();
        DateTime bEnd = rangeB.getSecond();

        if (aEnd.isOnOrBefore(bStart)) {
            return false;
        }

        return !aStart.isNotBefore(bEnd);
    }

    /**
     * Returns the current server time as "yyyy/MM/dd HH:mm:ss:SSS".
     */
    public static String nowAsString() {
        // Builds the text by hand from Calendar fields, padding each part with leading zeros. E.g.
        // 5 Mar 2021 09:07:03 and 42 ms gives 2021/03/05 09:07:03:042; milliseconds get two zeros
        // below 10 and one below 100.
        DateTime now = DateTime.nowServer();
        StringBuilder result = new StringBuilder();

        Calendar cal = getCalendar();
        cal.setTime(now.rawDate());
        int year = cal.get(Calendar.YEAR);
        // Calendar months count from 0, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        result.append(year).append('/');
        if (month < 10) {
            result.append('0');
        }
        result.append(month).append('/');
        if (day < 10) {
            result.append('0');
        }
        result.append(day).append(' ');

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        int milli = cal.get(Calendar.MILLISECOND);

        if (hour < 10) {
            result.append('0');
        }
        result.append(hour).append(':');
        if (minutes < 10) {
            result.append('0');
        }
        result.append(minutes).append(':');
        if (seconds < 10) {
            result.append('0');
        }
        result.append(seconds).append(':');
        if (milli < 10) {
            result.append("00");
        } else if (milli < 100) {
            result.append('0');
        }
        result.append(milli);
        releaseCalendar(cal);

        return result.toString();
    }

    public static String nowCompactMillis() {
        return nowServer().formatWith(fileTimestampFormat);
    }

    public static String nowCompactDateTime() {
        return nowServer().formatWith(fileDateTimeFormat);
    }

    /**
     * Returns true if both are null or sentinel values, otherwise whether they're equal
     */
    public static boolean equalOrBothNull(DateTime start, DateTime end) {
        // Null, the minimum date and the maximum date all count as the same "no value", so null
        // against the minimum date is true.
        if (isNullOrSentinel(start) && isNullOrSentinel(end)) {
            return true;
        } else {
            return ObjectUtils.areEqualNullSafe(start, end);
        }
    }

    // Passes the type as the precision argument. A type 0 value formats with its time, type 1 as a
    // date, and type 2 as HH:mm through adjustType, with the stored exactness narrowed to match. A
    // null argument throws.
    public static String toDisplayString(DateTime date) {
        return DateTime.formatWithPrecision(date, date.getType());
    }

    // Month lengths for the Calendar's month and year, with February decided by isLeapYear. Only
    // spanAbbreviated uses it, to borrow days from the start month.
    private static int daysInMonth(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH);
        int daysInMonth;
        switch (month) {
            case Calendar.JANUARY:
                daysInMonth = 31;
                break;
            case Calendar.FEBRUARY:
                daysInMonth = isLeapYear(calendar) ? 29 : 28;
                break;
            case Calendar.MARCH:
                daysInMonth = 31;
                break;
            case Calendar.APRIL:
                daysInMonth = 30;
                break;
            case Calendar.MAY:
                daysInMonth = 31;
                break;
            case Calendar.JUNE:
                daysInMonth = 30;
                break;
            case Calendar.JULY:
                daysInMonth = 31;
                break;
            case Calendar.AUGUST:
                daysInMonth = 31;
                break;
            case Calendar.SEPTEMBER:
                daysInMonth = 30;
                break;
            case Calendar.OCTOBER:
                daysInMonth = 31;
                break;
            case Calendar.NOVEMBER:
                daysInMonth = 30;
                break;
            case Calendar.DECEMBER:
                daysInMonth = 31;
                break;
            default:
                Logger.logWarning("Unexpected calendar month [" + month + "]");
                daysInMonth = 30;
                break;
        }
        return daysInMonth;
    }

    // The Gregorian rule: 2000 and 2024 are leap years, 1900 and 2100 are not.
    private static boolean isLeapYear(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        if (year % 400 == 0) {
            return true;
        }
        if (year % 100 == 0) {
            return false;
        }
        return year % 4 == 0;
    }

    // The month argument is 1-based. clear() first zeroes every field, so the time starts at
    // 00:00:00.000 and no state left in a pooled Calendar leaks in. The result is type 1.
    public static DateTime ofYmd(int year, int month, int day) {
        // Calendar months start at 0 for January
        Calendar calendar = DateTime.getCalendar();
        calendar.clear();
        calendar.set(year, month - 1, day);
        Date date = calendar.getTime();
        releaseCalendar(calendar);
        return ofDate(date);
    }

    // Always includes the year. The precision narrows the stored exactness, not the type; see
    // adjustType.
    public static String formatWithPrecision(DateTime epoch, int precision) {
        return formatAs(epoch, precision, true);
    }

    // The TreeNode members map onto date parts: a depth set here is added as days, getDepth reads
    // back the year, getChildCount the month and getSize the day.
    @Override
    public void setDepth(int value) {
        addDaysInt(value);
    }

    @Override
    public int getDepth() {
        return getYear();
    }

    public static DateTime now() {
        long now = System.currentTimeMillis();
        DateTime result = ofDateMillis(now);
        result.syncWithServer(now);
        return result;
    }

    public static DateTime ofDateMillis(long millis) {
        return ofDate(new Date(millis));
    }

    // True only at 00:00:00.000.
    public boolean isMidnight() {
        return getField(Calendar.HOUR_OF_DAY) == 0 && getField(Calendar.MINUTE) == 0
                && getField(Calendar.SECOND) == 0 && getField(Calendar.MILLISECOND) == 0;
    }

    // The "never" test: true only when the Date equals 31 Dec 9999 at local midnight, which is why
    // isSentinel, isNever and the empty checks rely on it. A max date with a later time of day
    // does not match.
    @Override
    public boolean isLeaf() {
        Date end = DateTime.maxDateTime.rawDate();
        return date.equals(end);
    }

    // Returns the 0-based Calendar month, e.g. 0 for January. A type 2 value also gives 0, because
    // fieldValue only reads types 0 and 1.
    @Override
    public int getChildCount() {
        return getMonth();
    }

    public String formatShortCompact() {
        return formatWith(DateTime.getShortCompactFormat());
    }

    // Reads any Calendar field straight from the Date whatever the type, unlike fieldValue, so
    // getHour works on a time-of-day value. Each call borrows and returns one Calendar.
    public int getField(int calendarField) {
        Calendar calendar = DateTime.getCalendar();
        calendar.setTime(date);
        int value = calendar.get(calendarField);
        DateTime.releaseCalendar(calendar);
        return value;
    }

    // Day of month; a time-of-day value gives 0.
    @Override
    public int getSize() {
        return fieldValue(Calendar.DATE);
    }

    // Requires the exact class and compares only the Dates, so type, exactness and timeAdjustment
    // are ignored; a type 1 and a type 0 value at the same midnight are equal. hashCode follows
    // the same Date.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        final Class<?> oClass = o.getClass();
        if (DateTime.class != oClass) {
            return false;
        }
        return ((DateTime)o).date.equals(date);
    }

    // Adds from to the Calendar field numbered to, through addToField.
    @Override
    public void setRange(int from, int to) {
        addToField(from, to);
    }

    /** The date as shown; an empty date shows as no text, as the screens that show one expect. */
    @Override
    public String toString() {
        return isEmpty() ? "" : toDisplayString(this);
    }

    /**
     * Formats at date precision, without the time.
     */
    public String formatDate() {
        return DateTime.formatWithPrecision(this, 1);
    }

    // Same result as toDisplayString(this): the type is used as the precision.
    public String formatByType() {
        return formatWithPrecision(this, type);
    }

    // Inclusive at both ends, e.g. 10:00 counts as between 10:00 and 11:00.
    public boolean isBetween(DateTime from, DateTime until) {
        return isNotBefore(from) && isOnOrBefore(until);
    }

    // 0-based (January is 0). Type 2 values also give 0.
    public int getMonth() {
        return fieldValue(Calendar.MONTH);
    }

    public int getHour() {
        return getField(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return getField(Calendar.MINUTE);
    }

    public String formatFull() {
        return formatWithPrecision(this, 0);
    }

    // Drops the time when the value is exactly midnight, so a date-time at 00:00 prints like a
    // date.
    public String formatSmart() {
        if (isMidnight()) {
            return formatWithPrecision(this, 1);
        } else {
            return formatWithPrecision(this, 0);
        }
    }

    // For a midnight value, returns a new type 0 copy one millisecond earlier, e.g. 5 Mar 00:00
    // becomes 4 Mar 23:59:59.999. Any other value is returned as this same object, so changes to
    // the result reach this value.
    public DateTime lastMillisOfPrevDay() {
        if (this.isMidnight()) {
            DateTime previous = DateTime.asDateAndTime(this);
            // The copy is type 0 so that normalising after addMillis keeps the time instead of
            // cutting it back to midnight.
            previous.addMillis(-1);
            return previous;
        } else {
            return this;
        }
    }

    // Compares with now(), which is today's midnight, so any time later today counts as future.
    // Null gives false.
    @Deprecated
    public static boolean isFutureDate(DateTime date) {
        if (date == null) {
            return false;
        }
        return date.isAfterDate(now());
    }

    // A non-datetime type is still compared, after the warning, against nowServer. Null gives
    // false.
    @Deprecated
    public static boolean isPastDateTime(DateTime date) {
        if (date != null && date.getType() != 0) {
            Logger.logWarning("Trying to call isPastDateTime on a non-datetime type. You should use methods that handle different datetime types appropriately.");
        }
        if (date == null) {
            return false;
        }
        return date.isBeforeDate(DateTime.nowServer());
    }

    // Calendar.DAY_OF_WEEK numbers Sunday 1 to Saturday 7; each maps to a short name translated in
    // the Days context.
    public String dayOfWeekName() {
        int day = getField(Calendar.DAY_OF_WEEK);
        String dayOfWeek;
        if (day == Calendar.MONDAY) {
            dayOfWeek = Localizer.translateInContext("Mon", "Days");
        } else if (day == Calendar.TUESDAY) {
            dayOfWeek = Localizer.translateInContext("Tue", "Days");
        } else if (day == Calendar.WEDNESDAY) {
            dayOfWeek = Localizer.translateInContext("Wed", "Days");
        } else if (day == Calendar.THURSDAY) {
            dayOfWeek = Localizer.translateInContext("Thu", "Days");
        } else if (day == Calendar.FRIDAY) {
            dayOfWeek = Localizer.translateInContext("Fri", "Days");
        } else if (day == Calendar.SATURDAY) {
            dayOfWeek = Localizer.translateInContext("Sat", "Days");
        } else if (day == Calendar.SUNDAY) {
            dayOfWeek = Localizer.translateInContext("Sun", "Days");
        } else {
            Logger.logWarning("Unexpected day of week [" + day + "]");
            dayOfWeek = "";
        }
        return dayOfWeek;
    }

    private static String daysText(boolean includeDirection, boolean inPast, long dayDiff) {
        if (includeDirection) {
            if (inPast) {
                return Localizer.formatLongInContext("{0} d ago", "Length of time in days ago (i.e. in the past)", dayDiff);
            } else {
                return Localizer.formatLongInContext("in {0} d", "Length of time in days in the future", dayDiff);
            }
        } else {
            return Localizer.formatLongInContext("{0} d", "Length of time in days", dayDiff);
        }
    }

    public void addDaysInt(int days) {
        addToField(days, Calendar.DATE);
    }

    // Narrowed with intValue, so a value beyond int range wraps around; a null Long throws.
    public void addDaysLong(Long days) {
        addDaysInt(days.intValue());
    }

    // Calendar.HOUR is the 12-hour field, but add() moves by whole hours just as HOUR_OF_DAY
    // would.
    public void addHours(int hours) {
        addToField(hours, Calendar.HOUR);
    }

    public void addMinutes(int minutes) {
        addToField(minutes, Calendar.MINUTE);
    }

    // Resets the time of day to midnight in place. Unlike addToField, it neither renormalises nor
    // moves timeAdjustment.
    @Override
    public void clear() {
        setTimeOfDay(0, 0, 0, 0);
    }

    // Moves the value with Calendar.add, which carries into larger fields and clamps the day: 31
    // Jan plus one month becomes 28 or 29 Feb. It then renormalises for the type, so hours added
    // to a type 1 value are cut back to midnight and only whole days or more change it.
    public void addToField(int amount, int calendarField) {
        long oldTime = getMillis();
        Calendar calendar = DateTime.getCalendar();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        date = calendar.getTime();
        DateTime.releaseCalendar(calendar);

        normaliseToType();

        // -1 means no adjustment. Any other value moves by the same amount as the date, e.g.
        // 1,000,000 becomes 1,060,000 after one minute is added, so a later resyncAdjustment lands
        // on the moved time.
        if (timeAdjustment > -1) {
            // Keep the server time adjustment in step with the change
            long newTime = getMillis();
            timeAdjustment = timeAdjustment + (newTime - oldTime);
        }
    }

    // Type 1 compares directly with now(). Type 0 is first cut to its date by building a type 1
    // copy, so any time today matches. Type 2 has no date and answers true with a warning.
    public boolean isToday() {
        final DateTime today = DateTime.now();
        switch (DateTime.this.type) {
            case 2:
                Logger.logWarning("Unexpected type " + type);
                return true;
            case 1:
                return DateTime.this.equals(today);
            case 0:
                long time = DateTime.this.date.getTime();
                Date date = new Date(time);
                return DateTime.ofDate(date).equals(today);
        }
        Logger.logWarning("Unexpected type " + type);
        return false;
    }

    // A strict comparison of the raw Dates that ignores type, so a type 2 value, sitting in 1900,
    // is before any later date.
    public boolean isAfterDate(final DateTime dt) {
        final Date rawDate = dt.rawDate();
        return date.after(rawDate);
    }

    // The negation of isAfterDate, so equal instants count as on or before.
    public boolean isOnOrBefore(DateTime date) {
        return !isAfterDate(date);

    }

    public int getDayField() {
        return fieldValue(Calendar.DATE);
    }

    // Reads the field only for types 0 and 1; any other type gives 0. E.g. getYear on a time of
    // day returns 0, not 1900.
    private int fieldValue(int calendarField) {
        Calendar calendar = getCalendar();
        calendar.setTime(date);
        int value = 0;
        if (type == 0 || type == 1) {
            value = calendar.get(calendarField);
        }
        releaseCalendar(calendar);
        return value;
    }

    public static boolean isDateType(byte type) {
        return type == 1;
    }

    // The smallest and largest by compareTo. Collections.min and max throw NoSuchElementException
    // on an empty list, and a null element throws as well.
    public static Pair<DateTime, DateTime> rangeOf(SmartList<DateTime> dates) {
        final DateTime min = Collections.min(dates);
        final DateTime max = Collections.max(dates);
        return new Pair<DateTime, DateTime>(min, max);
    }

    /**
     * Whether the string looks like an ISO date (a '-' after the four-digit year).
     */
    public static boolean isIsoDate(String s) {
        // Only the fifth character is checked: "2021-03-05" and "2021-xx" pass, "05/03/2021"
        // fails, and anything shorter than five characters fails.
        if (s.length() < 5) {
            return false;
        }
        if (s.charAt(4) != '-') {
            return false;
        }
        return true;
    }

    public long getMillis() {
        return date.getTime();
    }

    /**
     * This creates a datetime with what *looks* like the same value, according to the time zone in the
     * TPP.TIMEZONE system property (Europe/London by default).
     */
    public static DateTime convertMillisToLocalTimeZone(long millis) {
        // Shifts the instant by the zone's offset at that moment. E.g. with an offset of
        // 3,600,000, 12:00 UTC becomes 13:00 UTC, which shows as 13:00 on a UTC clock. The result
        // is type 0, and the property is read on every call.
        TimeZone timeZone = TimeZone.getTimeZone(System.getProperty("TPP.TIMEZONE", "Europe/London"));
        final int rawOffset = timeZone.getOffset(millis);
        return DateTime.ofMillis(millis + rawOffset);
    }

    public long getEpochMillis() {
        return date.getTime();
    }

    public String toEpochString() {
        return String.valueOf(getMillis());
    }

    // Builds a fresh format on each call, so no locking is needed, but the pattern is parsed every
    // time.
    public String formatPattern(String pattern) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(date);
    }

    // Locks the format object because the shared static SimpleDateFormat instances cannot be used
    // from two threads at once; every caller formatting through here takes the same per-format
    // lock.
    public String formatWith(SimpleDateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }

    // Copies the millis into the existing Date rather than replacing it, so any holder of that
    // Date object sees the change. No normalising follows.
    public void setDate(Date d) {
        long millis = d.getTime();
        date.setTime(millis);
    }

    public String formatTimeStamp() {
        return formatWith(slashDateTimeFormat);
    }

    // Sets one field with Calendar.set, leaving type and timeAdjustment alone and not
    // renormalising. Setting the hour on a type 1 value therefore leaves it off midnight.
    public void setField(int calendarField, int value) {
        Calendar calendar = DateTime.getCalendar();
        calendar.setTime(date);
        calendar.set(calendarField, value);
        date = calendar.getTime();
        DateTime.releaseCalendar(calendar);
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public DateTime toTimeOnly() {
        return asTimeOnly(this);
    }

    public long getTimeAdjustment() {
        return timeAdjustment;
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    public String formatWeekdayDate() {
        return formatWith(weekdayDayMonthFormat);
    }

    public void setTimeAdjustment(long timeAdjustment) {
        this.timeAdjustment = timeAdjustment;
    }

    public byte getType() {
        return type;
    }

    public void addMillis(long milliseconds) {
        DateTime.this.addMillisWithWarning(milliseconds, true);
    }

    // The warning fires only for positive spans over a day and only when warn is set. The change
    // is made in place on the Date and then renormalised, so on a type 1 value adding 3,600,000 is
    // cut straight back to midnight. timeAdjustment is not moved, unlike in addToField.
    public void addMillisWithWarning(long milliseconds, boolean warn) {
        if (milliseconds > 86400000L && warn) {
            Logger.logWarning("Using addMillis for a timeframe greater than a day. Consider using a different method, like addDays.");
        }
        long millis = date.getTime();
        millis += milliseconds;
        date.setTime(millis);
        normaliseToType();
    }

    /**
     * @return formatted display string; the year is shown if it is not the current year.
     */
    public String formatDisplay() {
        // Passes the type as the precision and leaves the year out only when it equals now()'s
        // year. E.g. a type 1 value with exactness 0 prints "05 Mar" in the current year and "05
        // Mar 2019" otherwise.
        final DateTime now = DateTime.now();
        final boolean isThisYear = now.getYear() == getYear();
        return formatAs(DateTime.this, type, !isThisYear);
    }

    // For today, precision 2 becomes the time-only HH:mm pattern through adjustType, unless
    // exactness is 4; other days use formatDisplay.
    public String formatDisplayOrMonth() {
        if (isToday()) {
            return formatWithPrecision(this, 2);
        } else {
            return formatDisplay();
        }
    }

    // Four separate setField calls, each with its own pooled Calendar. Nothing is renormalised, so
    // a type 1 value keeps the time exactly as set here.
    public void setTimeOfDay(final int hour, final int minute, final int second, final int millisecond) {
        setField(Calendar.HOUR_OF_DAY, hour);
        setField(Calendar.MINUTE, minute);
        setField(Calendar.SECOND, second);
        setField(Calendar.MILLISECOND, millisecond);
    }

    public boolean isNotBefore(DateTime date) {
        return !isBeforeDate(date);
    }

    // Feeds the stored adjustment back through syncWithServer, which first resets timeAdjustment
    // to -1. With a read-only delegate the value becomes the adjustment minus the delegate's
    // timeout; otherwise the same adjustment is stored again. With no delegate, the adjustment
    // stays at -1.
    public void resyncAdjustment() {
        long adjustment = getTimeAdjustment();
        syncWithServer(adjustment);
    }

    // Casts the node to DateTime and returns whether this value is strictly before it, so a node
    // of any other class throws ClassCastException.
    @Override
    public boolean isSameAs(final TreeNode hi) {
        return isBeforeDate((DateTime) hi);
    }

    // Changes the type only; the Date is not renormalised until the next add or sync.
    public void setType(byte type) {
        this.type = type;
    }

    // nowServer is the start and this value the end, so a value 5 minutes ago reads "5 m ago".
    public String relativeToNow() {
        return DateTime.relativeText(DateTime.nowServer(), this);
    }

    // Done through addToField with a negative amount so that timeAdjustment moves by the same
    // millis. E.g. 10:00:00.250 becomes 10:00:00.000 and the adjustment drops by 250.
    public void clearMilliseconds() {
        addToField(-getField(Calendar.MILLISECOND), Calendar.MILLISECOND);
    }

    public boolean isBeforeDate(final DateTime other) {
        final Date rawDate = other.rawDate();
        return date.before(rawDate);
    }

    @Override
    public DateTime getParentRef() {
        return this;
    }

    // A new Date on each call, so callers cannot change this value through it, unlike rawDate.
    public Date toDate() {
        long millis = date.getTime();
        return new Date(millis);
    }

    // Narrows a stored exactness to the requested precision: 0 keeps the time, 1 drops it, 2 shows only the time.
    private static byte adjustType(byte type, int exactness) {
        // E.g. exactness 6 with precision 1 gives 1, the date pattern; precision 2 turns anything
        // but 4 into 7, the HH:mm pattern; precision 0 only maps 7 back to 0; any other precision
        // passes the exactness through.
        byte adjustedType = type;
        if (exactness == 0) {
            if (adjustedType == 7) {
                adjustedType = 0;
            }
        } else if (exactness == 1) {
            if (adjustedType == 7 || adjustedType == 6 || adjustedType == 0) {
                adjustedType = 1;
            }
        } else if (exactness == 2 && adjustedType != 4) {
            adjustedType = 7;
        }
        return adjustedType;
    }

    // Starts from the stored exactness (getFlags), not the type, narrows it with adjustType, and
    // formats with a freshly built, localised, non-lenient format for the current language.
    public static String formatAs(final DateTime dateTime, int exactness, boolean includeYear) {
        final byte randomType = adjustType(dateTime.getFlags(), exactness);

        // Builds a format depending on language, includeYear, and the target type.
        final SimpleDateFormat format = buildFormat(randomType, Localization.getLanguage(), includeYear);

        return dateTime.formatWith(format);

    }

    private static SimpleDateFormat buildFormat(byte type, String language, boolean includeYear) {
        return createLocalFormat(localisedPattern(type, language, includeYear));
    }

    // Picks the pattern for an exactness and passes it through Localizer.translateWithNote, so a
    // language can reorder it; the language "TESTING" is sent as a null language ID. Without the
    // year, only 6, 0, 1 and 2 have short patterns. Every other value, 4 and 7 among them,
    // recurses with includeYear true, so 7 still gives HH:mm.
    private static String localisedPattern(final byte type, final String language, final boolean includeYear) {
        String formatString;
        String languageID = language;
        if (language.equals("TESTING")) {
            languageID = null;
        }
        if (includeYear) {
            switch (type) {
                case 3:
                    formatString = Localizer.translateWithNote("yyyy", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 5:
                    formatString = Localizer.translateWithNote("yyyy", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 7:
                    formatString = Localizer.translateWithNote("HH:mm", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 6:
                    formatString = Localizer.translateWithNote("dd MMM yyyy HH:mm:ss", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 0:
                    formatString = Localizer.translateWithNote("dd MMM yyyy HH:mm", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 1:
                    formatString = Localizer.translateWithNote("dd MMM yyyy", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 2:
                    formatString = Localizer.translateWithNote("MMM yyyy", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 4:
                    // An empty pattern, so values with exactness 4, as from maxDateNoTime and
                    // minDateNoTime, format as an empty string.
                    formatString = "";
                    break;
                default:
                    Logger.logWarning("Unknown exactness value [" + type + "]");
                    formatString = Localizer.translateWithNote("dd MMM yyyy HH:mm", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
            }
        } else {
            switch (type) {
                case 6:
                    formatString = Localizer.translateWithNote("dd MMM HH:mm:ss", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 0:
                    formatString = Localizer.translateWithNote("dd MMM HH:mm", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 1:
                    formatString = Localizer.translateWithNote("dd MMM", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                case 2:
                    formatString = Localizer.translateWithNote("MMM", "SimpleDateFormat string - talk to a coder if unsure how to translate", languageID);
                    break;
                default:
                    formatString = localisedPattern(type, language, true);
                    break;
            }
        }
        return formatString;
    }

    // Built from exactness 0, so precision 0 gives dd MMM yyyy HH:mm, 1 gives dd MMM yyyy and 2
    // gives HH:mm. A new format object is returned on each call.
    public static SimpleDateFormat getFormat(int exactness) {
        return buildFormat(adjustType((byte) 0, exactness), Localization.getLanguage(), true);
    }

    // The minimum and maximum sentinel dates give ""; any other value formats at date precision.
    public String formatOrEmpty() {
        if (isEmptyOrNull(this)) {
            return "";
        }
        return formatDate();
    }

    // Built with the public constructor, so the Date is normalised to newType and never shared
    // with src. A positive time adjustment on a non-sentinel source is carried across through
    // syncWithServer. With truncateOnly, the exactness becomes adjustType(src exactness, newType),
    // reusing newType as the precision; without it, the copy keeps the default exactness 0. Null
    // gives null.
    private static DateTime copyOf(DateTime src, byte newType, boolean truncateOnly) {
        if (src == null) {
            return null;
        }
        Date otherDate = src.rawDate();
        DateTime result = new DateTime(newType, otherDate);
        if (src.hasTimeAdjustment()) {
            long adjustment = src.getTimeAdjustment();
            result.syncWithServer(adjustment);
        }
        if (truncateOnly) {
            result.setDateType(adjustType(src.getFlags(), newType));
        }
        return result;
    }

    // Picks the copier that matches the type, so the copy keeps the type and a narrowed exactness.
    // An unexpected type falls back to a type 1 copy.
    @Override
    public TreeNode copy() {
        if (type == 1) {
            return copyAsDate(this);
        } else if (type == 2) {
            return copyAsTime(this);
        } else if (type == 0) {
            return copyAsDateAndTime(this);
        }
        Logger.logWarning("Unexpected type [" + type + "]");
        return DateTime.asDateOnly(this);
    }

    // Returns the exactness, which only formatting reads; getType is the separate byte that drives
    // normalising.
    @Override
    public byte getFlags() {
        return this.exactness;
    }

    // The parsed value goes through the normalising constructor, so a type 2 result sits on 1 Jan
    // 1900.
    public static DateTime parseAsTime(String dateString, SimpleDateFormat format) {
        return parseOrNull((byte) 2, dateString, format);
    }

    public String formatDayMonth() {
        return formatWith(dayMonthFormat);
    }

    // Counts only positive adjustments, while addToField still moves an adjustment of 0. Sentinels
    // never report one, so copies of the min and max dates are not moved onto the server clock.
    public boolean hasTimeAdjustment() {
        return timeAdjustment > 0 && !isSentinel();
    }

    public String formatShortTime() {
        return formatWith(shortTimeFormat);
    }

    @Override
    public long getId() {
        return getEpochMillis();
    }

    public String formatCompactIso() {
        return formatWith(compactIsoFormat);
    }

    // Orders by the raw Date alone, consistent with equals; any other class throws
    // ClassCastException.
    @Override
    public int compareTo(Object otherObj) {
        final Date otherDate = ((DateTime) otherObj).rawDate();
        return date.compareTo(otherDate);
    }

    // False for sentinels and for values for which isPast is true. Otherwise true when later than
    // now() moved back 125 years, so a date 124 years ago passes and one 126 years ago fails.
    public boolean isWithinAgeRange() {
        if (isSentinel()) {
            return false;
        }
        if (isPast()) {
            return false;
        }
        DateTime minAge = DateTime.nowPlus(-125, Calendar.YEAR);
        return isAfterDate(minAge);
    }

    public String formatUkDate() {
        return formatWith(ukDateFormat);
    }

    public String formatSlash() {
        return formatWith(slashDateFormat);
    }

    public String formatDayMonthSlash() {
        return formatWith(dayMonthSlashFormat);
    }

    // Truncates both values to the minute with one pooled Calendar and compares them, so
    // 10:15:59.999 and 10:15:00 match, while 10:15:59 and 10:16:00 do not. Null gives false.
    public boolean isSameMinute(final DateTime other) {
        if (other == null) {
            return false;
        }
        Calendar calendar = DateTime.getCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final Date thisDate = calendar.getTime();
        calendar.setTime(other.rawDate());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final Date compareDate = calendar.getTime();
        releaseCalendar(calendar);
        return compareDate.equals(thisDate);
    }

    // True for the "empty" (minimum) and "never" (maximum) dates.
    public boolean isSentinel() {
        return isMinDate() || isLeaf();
    }

    public boolean isMinDate() {
        final Date data = DateTime.minDateTime.rawDate();
        return date.equals(data);
    }

    // Null and the maximum date give true. The minimum date gives true unless its type is 2, where
    // 1 Jan 1900 00:00 is the time-of-day value midnight() produces. Every other value gives
    // false.
    public static boolean isNullOrPast(DateTime date) {
        if (date == null) {
            return true;
        }
        if (date.isMinDate()) {
            if (date.getType() != 2) {
                return true;
            }
            return false;
        }

        if (date.isLeaf()) {
            return true;
        }
        return false;
    }

    // Compares against the current time in the matching form: today's date for type 1, the current
    // time of day on 1 Jan 1900 for type 2, and the server date-time for type 0. The result is
    // true when this value is after it; other types warn and give false.
    public boolean isPast() {
        final byte flags = this.getType();
        if (flags == 1) {
            return isAfterDate(now());
        } else if (flags == 2) {
            return isAfterDate(DateTime.nowMonthExact());
        } else if (flags == 0) {
            return isAfterDate(DateTime.nowServer());
        }
        Logger.logWarning("Unexpected type " + type);
        return false;
    }

    /**
     * Returns true if defaultDate is null, the minimum date or the maximum date
     */
    public static boolean isEmptyOrNull(DateTime defaultDate) {
        if (defaultDate == null) {
            return true;
        }
        // Also true for a type 2 value at 00:00, because midnight() lands on the same 1 Jan 1900
        // instant as the minimum date.
        if (defaultDate.isMinDate()) {
            return true;
        }
        if (defaultDate.isLeaf()) {
            return true;
        }
        return false;
    }

    public int getYear() {
        return fieldValue(Calendar.YEAR);
    }

    // Type 1 compares exactly. Type 0 cuts both sides to their dates, so two times on one day
    // match. Type 2 answers true with a warning.
    public boolean isEqualByType(DateTime date) {
        if (type == 1) {
            return this.equals(date);
        } else if (type == 2) {
            Logger.logWarning("Unexpected type " + type);
            return true;
        } else if (type == 0) {
            long time = this.date.getTime();
            Date ownDate = new Date(time);
            return DateTime.ofDate(ownDate).equals(DateTime.asDateOnly(date));
        }
        Logger.logWarning("Unexpected type " + type);
        return false;
    }

    /**
     * Tries the date formats for the current language in turn.
     *
     * @param dateString The date to parse.
     * @return The first successful parse, or null
     */
    public static DateTime parseAny(String dateString) {
        // The language's patterns come first, then the localised dd MMM yyyy, and the first that
        // parses wins, so the order decides ambiguous text. DateFormat.parse(String) need not use
        // the whole text, so a format matching a leading part also wins. Results are type 1.
        final ArrayList<SimpleDateFormat> list = formatList();
        for (int i = 0; i < list.size(); i++) {
            SimpleDateFormat format = list.get(i);
            try {
                Date date;
                synchronized (format) {
                    date = format.parse(dateString);
                }
                return DateTime.ofDate(date);
            } catch (ParseException e) {
                // not successfully parsed, carry on to the next one
                continue;
            }
        }
        return null;
    }

    public static DateTime parseAsDate(String dateString, SimpleDateFormat format) {
        return parseOrNull((byte) 1, dateString, format);
    }

    // HH:mm, HHmm, then getFormat(2), which is the localised HH:mm pattern. Only parseMonthExact
    // uses this list.
    private static SmartList<SimpleDateFormat> dateParseFormats() {
        SmartList<SimpleDateFormat> formatList = SmartList.of(timeFormats);
        SimpleDateFormat monthYearFormat = getFormat(2);
        formatList.add(monthYearFormat);
        return formatList;
    }

    public static DateTime parseAsDateAndTime(String dateString, SimpleDateFormat format) {
        return parseOrNull((byte) 0, dateString, format);
    }

    // A ParseException is logged as an error and becomes null, as does a null from DateParser. A
    // successful parse is normalised to the given type.
    private static DateTime parseOrNull(byte type, String dateString, SimpleDateFormat format) {
        Date date = null;
        try {
            synchronized (format) {
                date = DateParser.parseDate(format, dateString);
            }
        } catch (ParseException e) {
            Logger.logError(e);
        }
        if (date == null) {
            return null;
        }
        return new DateTime(type, date);
    }

    // Type 1, so any time in the Date drops to local midnight.
    public static DateTime ofDate(Date date) {
        return new DateTime((byte) 1, date);
    }

    // Copies without truncateOnly, so the copy's exactness is the default 0.
    public static DateTime asDateOnly(DateTime dt) {
        return copyOf(dt, (byte) 1, false);
    }

    // Sets the exactness byte used for formatting; the type byte is untouched.
    public void setDateType(byte type) {
        this.exactness = type;
    }

    public static DateTime ofTime(Date date) {
        return new DateTime((byte) 2, date);
    }

    public static DateTime ofDateAndTime(Date date) {
        return new DateTime((byte) 0, date);
    }

    // The live Date itself. Callers in this class only read from it or pass it to the normalising
    // constructor, which replaces it.
    private Date rawDate() {
        return this.date;
    }

    // Starts from now() (type 1, midnight), so moving by hours is cut back to the day. E.g.
    // nowPlus(-125, Calendar.YEAR) is today's date 125 years ago.
    public static DateTime nowPlus(int amount, int unit) {
        DateTime result = DateTime.now();
        result.addToField(amount, unit);
        return result;
    }

    public static boolean isNullOrSentinelStatic(DateTime value) {
        return isNullOrSentinel(value);
    }

    // Adds the first argument to the Calendar field numbered by the second, on a type 0 server
    // value, e.g. (-1, Calendar.DATE) is this time yesterday. relativeToNow and its aliases call
    // it that way.
    public static DateTime nowWithMonthDay(int month, int day) {
        DateTime result = nowServer();
        result.addToField(month, day);
        return result;
    }

    // A type 1 copy, so hours or minutes added here are cut away again by normalising.
    public static DateTime copyAdd(DateTime dt, int amount, int field) {
        dt = DateTime.asDateOnly(dt);
        dt.addToField(amount, field);
        return dt;
    }

    // A type 0 copy, so every field moves.
    public static DateTime copyDateTimeAdd(DateTime dt, int amount, int field) {
        dt = DateTime.asDateAndTime(dt);
        dt.addToField(amount, field);
        return dt;
    }

    /**
     * The date of the first value combined with the time of day of the second, as a date-time.
     */
    public static DateTime combineDateAndTime(DateTime date, DateTime time) {
        // The time fields come from getField, which also works on type 2 values. The result is
        // type 0 on the first value's day, e.g. 5 Mar 2021 and 14:30 give 5 Mar 2021 14:30:00.000.
        long millis = date.rawDate().getTime();
        int hour = time.getField(Calendar.HOUR_OF_DAY);
        int minute = time.getField(Calendar.MINUTE);
        int second = time.getField(Calendar.SECOND);
        int millisecond = time.getField(Calendar.MILLISECOND);
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        Date combined = calendar.getTime();
        releaseCalendar(calendar);
        return new DateTime((byte) 0, combined);
    }

    // getDelegate, getClock and getLogonState all return the same static delegate.
    public static LogonState getDelegate() {
        return clockDelegate;
    }

    /** The clock delegate; with a ServerTimeClock it keeps the server's time. */
    public static LogonState getClock() {
        return clockDelegate;
    }

    public static LogonState getLogonState() {
        return clockDelegate;
    }

    // A type 0 copy moved by millis; addMillis warns above one day.
    public static DateTime copyWithMillis(DateTime dt, long millis) {
        dt = DateTime.asDateAndTime(dt);
        dt.addMillis(millis);
        return dt;
    }

    @Override
    public boolean isChildOf(TreeNode hi) {
        return isAfterDate((DateTime) hi);
    }

    // Within one day, prints the date once followed by both times, e.g. "05 Mar 2021 09:00 -
    // 10:30". Across days, prints each value with toDisplayString.
    public static String rangeDisplay(DateTime from, DateTime until) {
        final DateTime fromDay = DateTime.asDateOnly(from);
        final DateTime untilDay = DateTime.asDateOnly(until);
        StringBuilder result = new StringBuilder();
        final boolean sameDay = fromDay.equals(untilDay);
        if (sameDay) {
            result.append(DateTime.toDisplayString(fromDay)).append(" ").append(DateTime.formatWithPrecision(from, 2)).append(" - ").append(DateTime.formatWithPrecision(until, 2));
        } else {
            result.append(DateTime.toDisplayString(from)).append(" - ").append(DateTime.toDisplayString(until));
        }
        return result.toString();
    }

    // Compares only the month number, so March 2020 and March 2021 count as the same month. Both
    // ends are copied as dates with exactness 2, the month pattern: one month gives "Mar" or "Mar
    // 2019", and two give e.g. "Nov / Dec 2019", with the first always printed without a year.
    public static String rangeDisplayShort(DateTime from, DateTime until) {
        if (from.getMonth() == until.getMonth()) {
            from = DateTime.asDateOnly(from);
            from.setDateType((byte) 2);
            return from.formatDisplay();
        } else {
            String result;
            from = DateTime.asDateOnly(from);
            from.setDateType((byte) 2);
            result = DateTime.formatAs(from, 1, false);
            until = DateTime.asDateOnly(until);
            until.setDateType((byte) 2);
            result += " / " + until.formatDisplay();
            return result;
        }
    }

    // Starts from midnight() on 1 Jan 1900 and adds the time as millis, e.g. 9 and 30 add
    // 34,200,000 for 09:30. Type 2 normalising pulls any overflow past 24 hours back onto 1 Jan.
    public static DateTime ofTimeOfDay(int hour, int minute) {
        DateTime processed = DateTime.midnight();
        long hoursInMillis = hour * 3600000L;
        long minutesInMillis = minute * 60000L;
        processed.addMillis(hoursInMillis + minutesInMillis);
        return processed;
    }

    public static CalendarPool getCalendarPool() {
        return calendarPool;
    }

    public static SimpleDateFormat getCompactFormat() {
        return compactDateFormat;
    }

    public static SimpleDateFormat getCompactDateTimeFormat() {
        return compactDateTimeFormat;
    }

    // Tries HH:mm, HHmm and the localised HH:mm in turn and returns the first success as a type 2
    // value on 1 Jan 1900, or null when none parses.
    public static DateTime parseMonthExact(String dateString) {
        final ArrayList<SimpleDateFormat> simpleDateFormats = dateParseFormats();
        for (int i = 0; i < simpleDateFormats.size(); i++) {
            SimpleDateFormat format = simpleDateFormats.get(i);
            try {
                Date rebased;
                synchronized (format) {
                    rebased = format.parse(dateString);
                }
                final DateTime result = DateTime.ofTime(rebased);
                return result;
            } catch (ParseException e) {
                // not successfully parsed, carry on to the next one
                continue;
            }
        }
        return null;
    }

    public static SimpleDateFormat getShortCompactFormat() {
        return shortCompactDateFormat;
    }

    // Non-lenient, so out-of-range fields such as month 13 fail to parse instead of rolling over.
    public static SimpleDateFormat createFormat(String format) {
        SimpleDateFormat result = new SimpleDateFormat(format);
        result.setLenient(false);
        return result;
    }

    // E.g. a pattern starting "y[" becomes "'y'[", the letter made literal; other patterns pass
    // through unchanged, and the result is non-lenient.
    public static SimpleDateFormat createLocalFormat(String format) {
        String translatedFormat = format;
        if (Localization.isLocalizationActive() || Localization.isTesting()) {
            // Quote a leading x, y or z that is followed by '['
            translatedFormat = format.replaceAll("^([x-z])\\[", "'$1'[");
        }
        return DateTime.createFormat(translatedFormat);
    }

    // Records that a now-style value exists, which setDelegate checks, and resets timeAdjustment
    // to -1. With no delegate, the value keeps the device time and has no adjustment. With a
    // read-only delegate, the Date becomes the given reading minus the delegate's getTimeout and
    // is renormalised; otherwise the reading is stored as timeAdjustment for a later
    // resyncAdjustment.
    private void syncWithServer(long adjustment) {
        nowCreated.set(true);
        this.setTimeAdjustment(-1);

        if (clockDelegate != null) {
            if (clockDelegate.isReadOnly()) {
                long timeAdjustmentMillis = clockDelegate.getTimeout();
                long timeForAdjustment = adjustment;

                // The reading is rebuilt with the same type so that the minute check compares like
                // with like. A value changed by addToField or setField since it was made fails the
                // check and logs its details before being replaced.
                DateTime copyForWarningMessage = new DateTime(type, new Date(timeForAdjustment));
                if (!copyForWarningMessage.isSameMinute(this)) {
                    Logger.log("creationTime (local device time) [" + DateTime.ofMillis(creationTime) + "]");
                    Logger.log("timeForAdjustment [" + timeForAdjustment + "]. timeAdjustmentMillis [" + timeAdjustmentMillis + "]");
                    Logger.log("Time adjusted to: " + DateTime.ofMillis(timeForAdjustment - timeAdjustmentMillis));
                    Logger.log("Date Type: " + type);
                    Logger.logWarning("About to adjust a datetime to match the server, but it has changed since I created it. Original time: " + copyForWarningMessage + ". New time: " + this);
                }

                // The millis are set in place and then normalised, so a type 1 value ends at the
                // server's local midnight.
                this.date.setTime(timeForAdjustment - timeAdjustmentMillis);
                normaliseToType();
            } else {
                this.setTimeAdjustment(adjustment);
            }
        }
    }

    // Takes tomorrow's midnight from ofDaysFromNow(1) and switches it to type 0 before
    // subtracting, so the normalise inside addToField does not cut 23:59 back to midnight. The
    // result is today at 23:59:00.000.
    public static DateTime lastMinuteOfToday() {
        DateTime result = DateTime.ofDaysFromNow(1);
        result.type = 0;
        result.addToField(-1, Calendar.MINUTE);
        return result;
    }

    public static DateTime ofMillis(long millis) {
        return ofDateAndTime(new Date(millis));
    }

    public static DateTime copyAsDateAndTime(DateTime src) {
        return copyOf(src, (byte) 0, true);
    }

    // "00:00" is parsed and normalised to type 2, giving 1 Jan 1900 00:00 local. That is the same
    // instant as the minimum date, so isEmptyOrNull and isSentinel count it as empty.
    public static DateTime midnight() {
        final String _00_00 = "00:00";
        return DateTime.parseAsTime(_00_00, shortTimeFormat);
    }

    // Gives the same result as isEmptyOrNull for every input.
    public static boolean isNullOrSentinel(DateTime date) {
        if (date == null) {
            return true;
        }
        if (date.isSentinel()) {
            return true;
        }
        return false;
    }

    /**
     * Parse a short String of this format "yyMMdd"
     */
    public static DateTime parseShort(String shortCompactDate) {
        return DateTime.parseAsDate(shortCompactDate, getShortCompactFormat());
    }

    /**
     * Abbreviated text for the time between startDate and endDate (or now), measured against the server time.
     */
    public static String ageOrSpanText(DateTime startDate, DateTime endDate) {
        return spanAbbreviated(startDate, endDate, DateTime.nowServer());
    }

    // Wrapped in single quotes, e.g. '05/03/2021 14:30:00.000'.
    public String formatQuoted() {
        return "'" + formatWith(ukDateTimeMillisFormat) + "'";
    }

    // Returns "" for an empty or never start. The end falls back to now when it is null, a
    // sentinel, or not before now, so a future end is never used. Month and year gaps are worked
    // out by borrowing across the calendar fields, while short spans use the exact millis. The
    // unit grows with the span, from minutes under two hours up to whole years from 18 years on.
    public static String spanAbbreviated(DateTime startDate, DateTime endDate, DateTime now) {
        if (startDate.isMinDate() || startDate.isLeaf()) {
            return "";
        } else {
            final Calendar StartCal = DateTime.getCalendar();
            StartCal.setTime(startDate.rawDate());
            int day = StartCal.get(Calendar.DAY_OF_MONTH);
            int month = StartCal.get(Calendar.MONTH);
            int year = StartCal.get(Calendar.YEAR);

            final Calendar EndCal = DateTime.getCalendar();

            if (endDate == null || endDate.isLeaf() || endDate.isMinDate()) {
                EndCal.setTime(now.rawDate());
            } else if (endDate.isBeforeDate(now)) {
                EndCal.setTime(endDate.rawDate());
            } else {
                // future datetime is not acceptable for the end date.
                EndCal.setTime(now.rawDate());
            }

            StringBuilder text = new StringBuilder();
            int eyear;
            int emonth;

            DateTime dateTimeStart = DateTime.ofDateAndTime(StartCal.getTime());
            DateTime dateTimeEnd = DateTime.ofDateAndTime(EndCal.getTime());

            long dateDiff = DateTime.unitsBetween(dateTimeStart, dateTimeEnd, 1);
            int eday = EndCal.get(Calendar.DAY_OF_MONTH);
            emonth = EndCal.get(Calendar.MONTH);
            eyear = EndCal.get(Calendar.YEAR);

            // Borrow from the month and year where the differences go negative
            if (eday - day < 0) {
                emonth--;
                // E.g. start 15 Mar 2010, end 10 Jun 2020: 10 - 15 is negative, so one month is
                // borrowed and eday becomes -5 + 31 (March, the start month) = 26. Months then
                // give 4 - 2 = 2 and years 10, so the text is "10y 2m".
                eday = eday - day + daysInMonth(StartCal);
            } else {
                eday = eday - day;
            }

            if (emonth - month < 0) {
                emonth = emonth - month + 12;
                eyear--;
            } else {
                emonth = emonth - month;
            }
            eyear = eyear - year;

            // A start after the end makes the year count negative and gives the empty string; both
            // Calendars are released first.
            if (eyear < 0) {
                releaseCalendar(StartCal);
                releaseCalendar(EndCal);
                return "";
            }

            // Under 2 hours the span is shown in minutes, under 2 days in hours, and under 28 days
            // in days, e.g. 30 hours gives "30hrs".
            if (dateDiff < 7200000L) {
                int diffMins = (int) DateTime.unitsBetween(dateTimeStart, dateTimeEnd, 60000L);
                text.append(Localizer.formatLongInContext("{0}min", "minutes abbreviated", diffMins));
            } else if (dateDiff < 172800000L) {
                int diffHours = (int) DateTime.unitsBetween(dateTimeStart, dateTimeEnd, 3600000L);
                text.append(Localizer.formatLongInContext("{0}hrs", "hour abbreviated", diffHours));
            } else if (dateDiff < 2419200000L) { // 28 days
                int diffDays = (int) DateTime.unitsBetween(dateTimeStart, dateTimeEnd, 86400000L);
                text.append(Localizer.formatLongInContext("{0}d", "day abbreviated", diffDays));
            } else if (eyear < 1) {
                int diffDays = (int) DateTime.unitsBetween(dateTimeStart, dateTimeEnd, 86400000L);
                final int weeks = diffDays / 7;
                final int days = diffDays % 7;
                text.append(Localizer.formatTwoLongsInContext("{0}w {1}d", "week and day abbreviated", weeks, days));
            } else if (eyear < 2) {
                int monthsBetween = emonth + eyear * 12;
                if (eday > 0) {
                    text.append(Localizer.formatTwoLongsInContext("{0}m {1}d", "month and day abbreviated", monthsBetween, eday));
                } else {
                    text.append(Localizer.formatLongInContext("{0}m", "month abbreviated", monthsBetween));
                }
            } else if (eyear < 18) {
                text.append(Localizer.formatTwoLongsInContext("{0}y {1}m", "year and month abbreviated (person age)", eyear, emonth));
            } else {
                text.append(Localizer.formatLongInContext("{0}y", "year abbreviated (person age)", eyear));
            }
            releaseCalendar(StartCal);
            releaseCalendar(EndCal);

            return text.toString();
        }
    }

    public static DateTime asTimeOnly(DateTime date) {
        return copyOf(date, (byte) 2, false);
    }

    // Like asDateOnly, leaves the exactness at 0.
    public static DateTime asDateAndTime(DateTime difference) {
        return copyOf(difference, (byte) 0, false);
    }

    // Counts whole months: monthsBetween, less one when the end's day of month is earlier. E.g. 31
    // Jan to 1 Mar gives 2 - 1 = 1, shown as "1m".
    public static String monthsBetweenText(final DateTime date, final DateTime endDate) {
        int dayDiff = endDate.getField(Calendar.DAY_OF_MONTH) - date.getField(Calendar.DAY_OF_MONTH);
        int yearMonth = 0;
        if (dayDiff >= 0) {
            yearMonth = monthsBetween(date, endDate);
        } else {
            yearMonth = monthsBetween(date, endDate) - 1;
        }
        String txtMonth = Localizer.formatLongInContext("{0}m", "month abbreviated", yearMonth);

        return txtMonth;
    }

    // Sentinels and null show as "".
    public static String toDisplayStringOrEmpty(DateTime dateTime) {
        if (isValid(dateTime))
            return toDisplayString(dateTime);
        else
            return "";
    }

    /**
     * Similar to a null check, except it also checks out sentinel values
     */
    public static boolean isValid(DateTime start) {
        return !isEmptyOrNull(start);
    }

    public static DateTime copyAsDate(DateTime source) {
        return copyOf(source, (byte) 1, true);
    }

    public static DateTime parseCompact(String compactDateString) {
        return parseAsDate(compactDateString, compactDateFormat);
    }

    // Day-first parse patterns, tried in this order; all are non-lenient from createFormat.
    private static final SimpleDateFormat[] dateFormatsEnglish = new SimpleDateFormat[]{
            createFormat("dd.MM.yy"), createFormat("dd MM yy"), createFormat("dd MMM yyyy"), createFormat("ddMMyy"),
            createFormat("dd/MM/yy"), createFormat("ddMMyyyy"), createFormat("dd/MM/yyyy"), createFormat("yyyy-MM-dd")};

    // The year-first list, ending with the year-month-day symbol format.
    private static final SimpleDateFormat[] dateFormatsOther = new SimpleDateFormat[]{
            createFormat("yy.MM.dd"), createFormat("yy MM dd"), createFormat("yyyy MMM dd"), createFormat("yyMMdd"),
            createFormat("yy/MM/dd"), createFormat("yyyyMMdd"), createFormat("yyyy/MM/dd"), japaneseDateFormat};

    // The default language and testing use the day-first list, and Chinese the year-first list.
    // Any other language logs a warning and falls back to day-first.
    private static SimpleDateFormat[] formatsForLocale() {
        if (Localization.isDefaultLanguage()) {
            return dateFormatsEnglish;
        } else if (Localization.isChinese()) {
            return dateFormatsOther;
        } else if (Localization.isTesting()) {
            return dateFormatsEnglish;
        } else {
            Logger.logWarning("Date format for language not implemented. Resorting to English formats. Language = " + Localization.getLanguage());
            return dateFormatsEnglish;
        }
    }

    // Appends the localised date-precision pattern, dd MMM yyyy, after the language's own
    // patterns.
    private static SmartList<SimpleDateFormat> formatList() {
        final SmartList<SimpleDateFormat> arrayList = SmartList.of(formatsForLocale());
        arrayList.add(DateTime.getFormat(1));
        return arrayList;
    }

    public boolean isTodayOrPast() {
        return isToday() || isPast();
    }

    // No normalising. Types other than 0, 1 and 2 give null with a warning.
    public static DateTime ofTypeMillisChecked(byte type, long millis) {
        return ofTypeDate(type, new Date(millis));
    }

    // Type 0 keeps the full device time, and syncWithServer then applies the server clock when a
    // read-only delegate is set.
    public static DateTime nowServer() {
        long now = System.currentTimeMillis();
        DateTime result = ofMillis(now);
        result.syncWithServer(now);
        return result;
    }

    // Registering after a now-style value was made with no delegate prints a stack trace but still
    // registers. Replacing one delegate with another raises nothing.
    public static void setDelegate(LogonState client) {
        if (nowCreated.get() && clockDelegate == null) {
            final Throwable throwable = new Throwable("Registering delegate too late - we have already created a 'now' time");
            throwable.printStackTrace();
        }
        clockDelegate = client;
    }

    // A fresh type 1 copy of the shared minimum date, made without normalising.
    public static DateTime minDate() {
        return DateTime.ofTypeCopy((byte) 1, DateTime.minDateTime);
    }

    public static DateTime maxDate() {
        return DateTime.ofTypeCopy((byte) 1, DateTime.maxDateTime);
    }

    // Keeps the caller's Date object as this value's own, so later changes to either affect both.
    // There is no normalising, so a type 1 value may carry a time.
    public static DateTime ofTypeDate(byte type, Date date) {
        if (type != 1 && type != 2 && type != 0) {
            Logger.logWarning("Unknown type " + type);
            return null;
        }
        return new DateTime(type, date, false);
    }

    // A new Date from the target's millis, so nothing is shared, and no normalising.
    public static DateTime ofTypeCopy(final byte type, final DateTime target) {
        return DateTime.ofTypeMillisChecked(type, target.rawDate().getTime());
    }

    // Type 2: the current time of day on 1 Jan 1900, the form isPast compares time-of-day values
    // against.
    public static DateTime nowMonthExact() {
        final long now = System.currentTimeMillis();
        final DateTime result = DateTime.ofTypeMillis((byte) 2, now);
        result.syncWithServer(now);
        return result;
    }

    public static void releaseCalendar(Calendar calendar) {
        calendarPool.releaseCalendar(calendar);
    }

    // Normalised and without a type check, unlike ofTypeMillisChecked.
    public static DateTime ofTypeMillis(byte exactness, long millis) {
        Date date = new Date(millis);
        return new DateTime(exactness, date);
    }

    // Declared after shortTimeFormat, which it holds. HHmm accepts e.g. "0930".
    private static SimpleDateFormat[] timeFormats = new SimpleDateFormat[]{DateTime.shortTimeFormat, createFormat("HHmm")};

    // dd/MM/yyyy into a type 1 value, e.g. "05/03/2021" is 5 March 2021.
    public static DateTime parseDefault(String date) {
        return DateTime.parseAsDate(date, ukDateFormat);
    }

    public static boolean isDateTypeStatic(byte type) {
        return isDateType(type);
    }

    // A grouping key by day: a type 1 copy at midnight.
    public static final KeyExtractor<DateTime, DateTime> dateOnlyMapper = new KeyExtractor<DateTime, DateTime>() {
        @Override
        public DateTime keyOf(DateTime value) {
            return DateTime.asDateOnly(value);
        }
    };

    // A key for the start of the value's hour: a type 0 copy with minutes, seconds and millis
    // zeroed, e.g. 14:37:12 gives 14:00:00.
    public static final KeyExtractor<DateTime, DateTime> dayStartMapper = new KeyExtractor<DateTime, DateTime>() {
        @Override
        public DateTime keyOf(DateTime value) {
            final DateTime dateTime = DateTime.asDateAndTime(value);
            dateTime.setTimeOfDay(dateTime.getHour(), 0, 0, 0);
            return dateTime;
        }
    };

    // Statics the former ClinicalDateTime callers use. "Empty" is the minimum-date sentinel that
    // isEmptyOrNull and formatOrEmpty treat as unset; the far future is the maximum date.

    /** A value of the given type holding the date as given (not normalised). */
    public static DateTime create(byte type, Date date) {
        return ofTypeDate(type, date);
    }

    /** The current date (type 1), like now. */
    public static DateTime today() {
        return now();
    }

    public static DateTime none() {
        return minDate();
    }

    public static DateTime blank() {
        return minDate();
    }

    public static DateTime createEmpty() {
        return minDate();
    }

    public static DateTime earliest() {
        return minDate();
    }

    public static DateTime farFuture() {
        return maxDate();
    }

    /** Neither null nor a sentinel. */
    public static boolean isPresent(DateTime date) {
        return isValid(date);
    }

    public static boolean isUnset(DateTime date) {
        return isEmptyOrNull(date);
    }

    public static boolean isNullOrUnset(DateTime date) {
        return isEmptyOrNull(date);
    }

    /** A copy of the same type; null stays null. */
    public static DateTime copyOf(DateTime date) {
        // Goes through copy(), so the result keeps the type, and its exactness is narrowed by
        // adjustType; e.g. a type 1 copy of exactness 6 has exactness 1.
        return date == null ? null : (DateTime) date.copy();
    }

    public static DateTime from(DateTime date) {
        return copyOf(date);
    }

    /** A copy moved by amount of the Calendar field, e.g. add(d, 1, Calendar.DATE). */
    public static DateTime add(DateTime date, int amount, int calendarField) {
        // The copy keeps the type, so hours added to a date are cut back by normalising. A null
        // date throws.
        DateTime result = copyOf(date);
        result.addToField(amount, calendarField);
        return result;
    }

    /** The time of day of the value (type 2). */
    public static DateTime timeOf(DateTime date) {
        return asTimeOnly(date);
    }

    /** The current date and time moved by amount of the Calendar field. */
    public static DateTime relativeToNow(int amount, int calendarField) {
        return nowWithMonthDay(amount, calendarField);
    }

    /** A date-time copy moved by the milliseconds. */
    public static DateTime plusMillis(DateTime date, long millis) {
        return copyWithMillis(date, millis);
    }

    public static String format(DateTime date) {
        return toDisplayString(date);
    }

    /** The short range heading of a date picker page. */
    public static String formatRange(DateTime from, DateTime until) {
        return rangeDisplayShort(from, until);
    }

    // ---------------------------------------------------------------------------------------
    // The names the rest of the code gives these values. The sentinels keep one meaning each:
    // "empty" (also unset, null, none, zero, minimum, default) is the minimum date, which
    // isEmptyOrNull and formatOrEmpty treat as no value; "never" (maximum, unbounded) is the
    // maximum date; "unknown" is 1 Jan 1850, a date that is set but not known.

    public static DateTime empty() {
        return minDate();
    }

    public static DateTime unset() {
        return minDate();
    }

    public static DateTime unsetDate() {
        return minDate();
    }

    public static DateTime nullDate() {
        return minDate();
    }

    public static DateTime nullDateTime() {
        return minDate();
    }

    public static DateTime emptyDate() {
        return minDate();
    }

    public static DateTime getEmptyDate() {
        return minDate();
    }

    public static DateTime noDate() {
        return minDate();
    }

    public static DateTime zero() {
        return minDate();
    }

    public static DateTime zeroDate() {
        return minDate();
    }

    public static DateTime minValue() {
        return minDate();
    }

    public static DateTime minimum() {
        return minDate();
    }

    public static DateTime defaultValue() {
        return minDate();
    }

    public static DateTime getDefault() {
        return minDate();
    }

    public static DateTime createDefault() {
        return minDate();
    }

    public static DateTime defaultStart() {
        return minDate();
    }

    public static DateTime newInstance() {
        return minDate();
    }

    public static DateTime create() {
        return minDate();
    }

    /** 00:00 on 1 Jan 1900 (type 2), the empty time of day. */
    public static DateTime nullTime() {
        return midnight();
    }

    public static DateTime emptyTime() {
        return midnight();
    }

    public static DateTime never() {
        return maxDate();
    }

    public static DateTime maxValue() {
        return maxDate();
    }

    public static DateTime maximum() {
        return maxDate();
    }

    public static DateTime defaultEnd() {
        return maxDate();
    }

    // A fresh type 1 copy of 1 Jan 1850. isEmptyOrNull does not treat it as empty; only isUnknown
    // recognises it.
    public static DateTime unknown() {
        return DateTime.ofTypeCopy((byte) 1, DateTime.defaultDateTime);
    }

    // The end a medication shows when it has none (MedicationBase.appendDateRange): no value, so
    // the medication reads "From <start>" and not "to 01 Jan 1850".
    public static DateTime unknownDate() {
        return minDate();
    }

    /** The latest date a chart shows: today. */
    public static DateTime getMaxDate() {
        return now();
    }

    // Null becomes the minimum date, so later isEmptyOrNull checks still report it as empty.
    public static DateTime orDefault(DateTime date) {
        return date == null ? empty() : date;
    }

    public boolean isEmpty() {
        return isEmptyOrNull(this);
    }

    public static boolean isEmpty(DateTime date) {
        return isEmptyOrNull(date);
    }

    public boolean isNull() {
        return isEmptyOrNull(this);
    }

    public static boolean isNull(DateTime date) {
        return isEmptyOrNull(date);
    }

    public boolean isNullDate() {
        return isEmptyOrNull(this);
    }

    public boolean isUnset() {
        return isEmptyOrNull(this);
    }

    public boolean isNotSet() {
        return isEmptyOrNull(this);
    }

    public boolean isNone() {
        return isEmptyOrNull(this);
    }

    public boolean isBlank() {
        return isEmptyOrNull(this);
    }

    public boolean isCleared() {
        return isEmptyOrNull(this);
    }

    public boolean isDefault() {
        return isEmptyOrNull(this);
    }

    public boolean isZero() {
        return isEmptyOrNull(this);
    }

    public static boolean isZero(DateTime date) {
        return isEmptyOrNull(date);
    }

    public boolean isEmptyDate() {
        return isEmptyOrNull(this);
    }

    public static boolean isEmptyDate(DateTime date) {
        return isEmptyOrNull(date);
    }

    public static boolean isEmptyValue(DateTime date) {
        return isEmptyOrNull(date);
    }

    public static boolean isMissing(DateTime date) {
        return isEmptyOrNull(date);
    }

    public static boolean isNullOrEmpty(DateTime date) {
        return isEmptyOrNull(date);
    }

    public static boolean isNullOrBlank(DateTime date) {
        return isEmptyOrNull(date);
    }

    public boolean isSet() {
        return !isEmptyOrNull(this);
    }

    public static boolean isSet(DateTime date) {
        return !isEmptyOrNull(date);
    }

    public boolean isPresent() {
        return !isEmptyOrNull(this);
    }

    public boolean hasValue() {
        return !isEmptyOrNull(this);
    }

    public static boolean hasValue(DateTime date) {
        return !isEmptyOrNull(date);
    }

    public boolean hasDate() {
        return !isEmptyOrNull(this);
    }

    public boolean isValid() {
        return !isEmptyOrNull(this);
    }

    public boolean isNever() {
        return isLeaf();
    }

    public boolean isUnbounded() {
        return isLeaf();
    }

    public boolean isUnknown() {
        // An exact match on the 1850 midnight instant; a time later that day does not count.
        return date.equals(DateTime.defaultDateTime.rawDate());
    }

    public static boolean isUnknown(DateTime date) {
        // Null counts as unknown here.
        return date == null || date.isUnknown();
    }

    // ----- now and offsets from it

    public static DateTime currentDate() {
        // currentDate, currentDay and defaultEventDate are type 1 dates from now(); the three
        // after them give type 0 from nowServer.
        return now();
    }

    public static DateTime currentDay() {
        return now();
    }

    public static DateTime defaultEventDate() {
        return now();
    }

    /** The current date and time (type 0). */
    public static DateTime currentTime() {
        return nowServer();
    }

    public static DateTime currentDateTime() {
        return nowServer();
    }

    public static DateTime ofNow() {
        return nowServer();
    }

    public static long currentMillis() {
        return nowMillis();
    }

    public static String currentTimestamp() {
        return nowAsString();
    }

    /** A file-name stamp of the current time, to the millisecond. */
    public static String nowStamp() {
        return nowCompactMillis();
    }

    public static String createUniqueId() {
        // The millisecond stamp, so two calls within the same millisecond can give the same text.
        return nowCompactMillis();
    }

    public static TreeNode createTreeNode() {
        return now();
    }

    public static TreeNode asTreeNode(DateTime date) {
        return date;
    }

    public static DateTime endOfToday() {
        return lastMinuteOfToday();
    }

    /** Today at the given hour and minute (type 0). */
    public static DateTime todayAt(int hour, int minute) {
        return combineDateAndTime(now(), ofTimeOfDay(hour, minute));
    }

    // Each of these is the current date and time moved by amount of a Calendar field, e.g.
    // fromNow(-1, Calendar.DATE) is this time yesterday.

    public static DateTime fromNow(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime offsetFromNow(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime offset(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime ofOffset(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime addToNow(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime plus(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime createOffset(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime ofUnits(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    // Like the others, moves the field the caller passes, which need not be minutes.
    public static DateTime fromMinutes(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime daysRange(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime of(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    public static DateTime create(int amount, int calendarField) {
        return relativeToNow(amount, calendarField);
    }

    /** Today's date moved by amount of the Calendar field (type 1). */
    public static DateTime offsetFromToday(int amount, int calendarField) {
        // Unlike relativeToNow, starts from now() (type 1), so the time is dropped.
        return nowPlus(amount, calendarField);
    }

    // ----- building and copying

    public static DateTime of(int year, int month, int day) {
        return ofYmd(year, month, day);
    }

    public static DateTime of(DateTime date) {
        return copyOf(date);
    }

    public static DateTime create(byte type, long millis) {
        return ofTypeMillisChecked(type, millis);
    }

    public static DateTime fromMillis(long millis) {
        return ofMillis(millis);
    }

    public static DateTime fromMillis(DateTime date) {
        return copyOf(date);
    }

    public static DateTime fromTimeMillis(long millis) {
        return ofMillis(millis);
    }

    public static DateTime fromMillisLocal(long millis) {
        return convertMillisToLocalTimeZone(millis);
    }

    // A normalised type 0 value at the Date's instant, not sharing the Date.
    public static DateTime fromDate(Date date) {
        return ofDateAndTime(date);
    }

    public static DateTime fromDate(byte type, Date date) {
        // Unnormalised, and it shares the caller's Date, through create.
        return create(type, date);
    }

    /** Stored values need no conversion; the value itself is returned. */
    public static DateTime fromLegacy(DateTime date) {
        return date;
    }

    public static DateTime dateOnly(DateTime date) {
        return asDateOnly(date);
    }

    public static DateTime dateOf(DateTime date) {
        return asDateOnly(date);
    }

    public static DateTime startOfDay(DateTime date) {
        // A type 1 copy at local midnight with exactness 0.
        return asDateOnly(date);
    }

    public static DateTime truncate(DateTime date) {
        return asDateOnly(date);
    }

    public DateTime toDayStart() {
        return asDateOnly(this);
    }

    public static DateTime combine(DateTime date, DateTime time) {
        return combineDateAndTime(date, time);
    }

    public static DateTime addDays(DateTime date, long days) {
        // The copy keeps the type; the days go through intValue.
        DateTime result = copyOf(date);
        result.addDaysLong(days);
        return result;
    }

    /** A date-time copy moved by amount of the Calendar field. */
    public static DateTime addUnits(DateTime date, int amount, int calendarField) {
        return copyDateTimeAdd(date, amount, calendarField);
    }

    public static DateTime offset(DateTime date, int amount, int calendarField) {
        return add(date, amount, calendarField);
    }

    public static DateTime offsetBy(DateTime date, int amount, int calendarField) {
        return add(date, amount, calendarField);
    }

    public static Pair<DateTime, DateTime> spanOf(SmartList<DateTime> dates) {
        return rangeOf(dates);
    }

    public static boolean overlaps(Pair<DateTime, DateTime> rangeA, Pair<DateTime, DateTime> rangeB) {
        return rangesOverlap(rangeA, rangeB);
    }

    public static Calendar obtainCalendar() {
        return getCalendar();
    }

    // ----- changing in place

    public void add(int amount, int calendarField) {
        addToField(amount, calendarField);
    }

    public void addOffset(int amount, int calendarField) {
        addToField(amount, calendarField);
    }

    /** The offset is in days (Drug.offsetDate's duration). */
    public void addOffset(Long offset) {
        addDaysLong(offset);
    }

    public void addDays(int days) {
        addDaysInt(days);
    }

    public void addDays(long days) {
        addDaysLong(days);
    }

    public void shiftBy(int days) {
        addDaysInt(days);
    }

    public void adjustBy(int minutes) {
        // Moves by minutes through addMinutes; on a type 1 value the move is cut away by
        // normalising.
        addMinutes(minutes);
    }

    public void set(int calendarField, int value) {
        setField(calendarField, value);
    }

    public void setTime(Date date) {
        // Copies the millis into this value's own Date, with no normalising.
        setDate(date);
    }

    public void setTime(int hour, int minute, int second, int millisecond) {
        setTimeOfDay(hour, minute, second, millisecond);
    }

    /**
     * Clears the fields below the interval's unit (minute, hour or day); with roundUp a value
     * that had anything cleared moves on by one unit.
     */
    public void adjust(long interval, boolean roundUp) {
        int[] fields = {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY};
        // E.g. a 15-minute interval (900,000) clears milliseconds and seconds, so 10:07:30 becomes
        // 10:07:00, or 10:08:00 with roundUp. A day or longer clears down to the hour and rounds
        // up by a whole day.
        int clear = interval >= 86400000L ? 4 : interval >= 3600000L ? 3 : interval >= 60000L ? 2 : 1;
        boolean changed = false;
        for (int i = 0; i < clear; i++) {
            changed |= getField(fields[i]) != 0;
            setField(fields[i], 0);
        }
        if (roundUp && changed) {
            // Rounding up uses addToField, so timeAdjustment moves with it, while the clearing
            // above goes through setField and leaves the adjustment alone.
            addToField(1, clear == 4 ? Calendar.DATE : fields[clear]);
        }
    }

    /** Cuts the value down to its day (1), month (2) or year (3). */
    public void truncateTo(byte exactness) {
        // Works through setField, so type, exactness and timeAdjustment stay as they were;
        // exactness above 3 still stops at the start of the year.
        setTimeOfDay(0, 0, 0, 0);
        if (exactness >= 2) {
            setField(Calendar.DAY_OF_MONTH, 1);
        }
        if (exactness >= 3) {
            setField(Calendar.MONTH, Calendar.JANUARY);
        }
    }

    public void setExactness(byte exactness) {
        setDateType(exactness);
    }

    public void setPrecision(byte exactness) {
        setDateType(exactness);
    }

    public void setFlags(byte exactness) {
        setDateType(exactness);
    }

    public void clearPrecision() {
        // Back to 0, the full date-time pattern.
        setDateType((byte) 0);
    }

    public byte getExactness() {
        return getFlags();
    }

    public byte getDateTimeType() {
        return getType();
    }

    public void setDateTimeType(byte type) {
        setType(type);
    }

    public boolean isAdjusted() {
        return hasTimeAdjustment();
    }

    public long getTimeForAdjustment() {
        return getTimeAdjustment();
    }

    public void setTimeForAdjustment(long adjustment) {
        setTimeAdjustment(adjustment);
    }

    /** Moves the value onto the server's time, as resyncAdjustment does, and clears the adjustment. */
    public void normalize() {
        resyncAdjustment();
    }

    // ----- comparing

    public boolean isAfter(DateTime other) {
        return isAfterDate(other);
    }

    public boolean isBefore(DateTime other) {
        return isBeforeDate(other);
    }

    public boolean isAtOrAfter(DateTime other) {
        return isNotBefore(other);
    }

    public boolean isOnOrAfter(DateTime other) {
        return isNotBefore(other);
    }

    public boolean isSameOrAfter(DateTime other) {
        return isNotBefore(other);
    }

    public boolean notAfter(DateTime other) {
        return isOnOrBefore(other);
    }

    public boolean isOnDay(DateTime other) {
        return isSameDay(other);
    }

    /** In the same minute. */
    public boolean isCloseTo(DateTime other) {
        return isSameMinute(other);
    }

    public boolean matches(DateTime other) {
        return equals(other);
    }

    public static boolean isSame(DateTime a, DateTime b) {
        return equalOrBothNull(a, b);
    }

    public static boolean isToday(DateTime date) {
        return date != null && date.isToday();
    }

    /** After the current date and time. */
    public boolean isFuture() {
        return isAfterDate(nowServer());
    }

    public static boolean isFuture(DateTime date) {
        return date != null && date.isFuture();
    }

    public boolean isInFuture() {
        return isFuture();
    }

    public boolean isFutureDate() {
        // Uses the deprecated static form, which compares with today's midnight, so a time earlier
        // today also counts as future. isFuture instead compares strictly with nowServer.
        return isFutureDate(this);
    }

    /** Before the current date and time. */
    public boolean isExpired() {
        return isBeforeDate(nowServer());
    }

    public static boolean isInPast(DateTime date) {
        return date != null && date.isExpired();
    }

    public static boolean isNotPast(DateTime date) {
        // Null gives true, because isInPast treats null as not past.
        return !isInPast(date);
    }

    public static boolean isEmptyOrFuture(DateTime date) {
        // Short-circuits, so a null never reaches isFuture.
        return isEmptyOrNull(date) || date.isFuture();
    }

    /** Date types (1) hold a local calendar day, not an instant. */
    public static boolean isLocalType(byte type) {
        return isDateType(type);
    }

    /** False for plain milliseconds ("1234567890"), true for any other text. */
    public static boolean isFormattedDate(String text) {
        // Any text other than digits with an optional leading minus counts as formatted, e.g.
        // "2021-03-05" or "12a".
        return !text.matches("-?\\d+");
    }

    public static long millisBetween(TreeNode start, TreeNode end) {
        return unitsBetween(start, end, 1L);
    }

    public static long millisBetweenTruncated(DateTime start, DateTime end, long millisPerUnit) {
        // Rounds the gap toward zero to whole units, e.g. 90 minutes with a one-hour unit gives
        // 3,600,000.
        return unitsBetween(start, end, millisPerUnit) * millisPerUnit;
    }

    public static long daysBetween(DateTime start, DateTime end) {
        // Counts 24-hour blocks of wall-clock time, so 23:00 to 01:00 the next day gives 0.
        return unitsBetween(start, end, 86400000L);
    }

    public static long difference(DateTime start, DateTime end, long millisPerUnit) {
        return unitsBetween(start, end, millisPerUnit);
    }

    public static long differenceIn(TreeNode start, TreeNode end, long millisPerUnit) {
        return unitsBetween(start, end, millisPerUnit);
    }

    // ----- reading fields

    public int getDay() {
        return getDayField();
    }

    public int getDayOfWeek(int calendarField) {
        // Reads whatever field is passed, through getField.
        return getField(calendarField);
    }

    public int getSeconds() {
        return getField(Calendar.SECOND);
    }

    public long toMillis() {
        return getMillis();
    }

    public long toEpochMillis() {
        return getMillis();
    }

    public long getTimeInMillis() {
        return getMillis();
    }

    public long getTimeMillis() {
        return getMillis();
    }

    // ----- text

    public String toDisplayString() {
        return toDisplayString(this);
    }

    public String toDisplayText() {
        return toDisplayString(this);
    }

    public String getDisplayText() {
        return toDisplayString(this);
    }

    public String getName() {
        return toDisplayString(this);
    }

    public String format() {
        return toDisplayString(this);
    }

    public String format(SimpleDateFormat format) {
        return formatWith(format);
    }

    public String toFormattedString(SimpleDateFormat format) {
        return formatWith(format);
    }

    public static String format(DateTime date, int exactness) {
        return formatWithPrecision(date, exactness);
    }

    public static String formatWithOffset(DateTime date, int exactness) {
        return formatWithPrecision(date, exactness);
    }

    public static String formatDate(DateTime date) {
        return date.formatDate();
    }

    public static String formatDate(DateTime date, int exactness) {
        return formatWithPrecision(date, exactness);
    }

    public String formatLong() {
        return toDisplayString(this);
    }

    public String toLongText() {
        return formatFull();
    }

    public String formatShort() {
        return formatDate();
    }

    public String toShortString() {
        return formatDate();
    }

    public String getDateText() {
        return formatDate();
    }

    public String toDateText() {
        return formatDate();
    }

    /** The date as "yyyyMMdd", the key public holidays are stored and looked up by. */
    public String toDateString() {
        return formatWith(compactDateFormat);
    }

    /** "yyyyMMddHHmmss", which sorts in time order. */
    public String toSortString() {
        return formatWith(compactDateTimeFormat);
    }

    public String formatDateTime() {
        return formatWithPrecision(this, 0);
    }

    public static String formatDateTime(DateTime date) {
        return date.formatDateTime();
    }

    /** "HH:mm". */
    public String formatTime() {
        return formatShortTime();
    }

    public static String formatTime(DateTime date) {
        return date.formatShortTime();
    }

    public String getTimeText() {
        return formatShortTime();
    }

    public String toTimeString() {
        return formatShortTime();
    }

    public String getDayName() {
        return dayOfWeekName();
    }

    public String formatYyMmDd() {
        return formatShortCompact();
    }

    /** "yyyy-MM-dd HH:mm:ss.SSS", for logs. */
    public String formatDetailed() {
        return formatWith(dateTimeFormat);
    }

    public String toLogString() {
        return formatWith(dateTimeFormat);
    }

    /** How long ago, for a time within the last day. */
    public String formatRecent() {
        return relativeToNow();
    }

    /** The UNTIL value of a calendar repeat rule: "yyyyMMdd'T'HHmmss'Z'" in UTC. */
    public String formatForRrule() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // A new format per call, set to UTC so that the 'Z' matches the text, unlike
        // compactIsoFormat, which prints local time with a literal Z. E.g. 14:30 local at offset
        // +1 h prints T133000Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A time of day as "HH:mm:ss", which parseTime reads back; other types in full. */
    public String toRawString() {
        if (type == 2) {
            // A fresh HH:mm:ss format; every other type uses the shared yyyy-MM-dd HH:mm:ss.SSS
            // format.
            return formatPattern("HH:mm:ss");
        }
        return formatWith(dateTimeFormat);
    }

    public static String formatTimestamp(long millis) {
        return formatWithPrecision(ofMillis(millis), 0);
    }

    public static String formatAgeBetween(DateTime start, DateTime end) {
        return ageOrSpanText(start, end);
    }

    public static String ageAt(DateTime birthDate, DateTime at) {
        return ageOrSpanText(birthDate, at);
    }

    // ----- parsing

    /** Day-first dates in the formats parseAny knows, e.g. "30/11/2020". */
    public static DateTime parse(String text) {
        return parseAny(text);
    }

    /** Null when the text does not fit the format. */
    public static DateTime parse(String text, SimpleDateFormat format) {
        return parseAsDateAndTime(text, format);
    }

    /** "yyyyMMdd". */
    public static DateTime parseLongDate(String text) {
        return parseCompact(text);
    }

    /** "yyMMdd". */
    public static DateTime parseShortDate(String text) {
        return parseShort(text);
    }

    public static SimpleDateFormat longDateFormat() {
        return getCompactFormat();
    }

    public static SimpleDateFormat shortDateFormat() {
        return getShortCompactFormat();
    }

    /** A time of day (type 2) from "HH:mm:ss" or "HH:mm"; null for anything else. */
    public static DateTime parseTime(String text) {
        // When seconds are present the first pattern reads them; text without seconds falls
        // through to the shared HH:mm format.
        DateTime result = parseAsTime(text, createFormat("HH:mm:ss"));
        return result != null ? result : parseAsTime(text, shortTimeFormat);
    }

    /** The date part of a value, for grouping by day. */
    public static final KeyExtractor<DateTime, DateTime> DATE_PART = dateOnlyMapper;

    /** The start of the value's hour as "yyyyMMddHHmmss", for grouping by hour. */
    public static final KeyExtractor<String, DateTime> DATE_KEY = new KeyExtractor<String, DateTime>() {
        @Override
        public String keyOf(DateTime value) {
            // E.g. 3 Mar 2021 14:37 gives "20210303140000".
            return dayStartMapper.keyOf(value).toSortString();
        }
    };

    /** The value itself, with null as the maximum date so that it sorts last. */
    public static final KeyExtractor<DateTime, DateTime> ORDER = new KeyExtractor<DateTime, DateTime>() {
        @Override
        public DateTime keyOf(DateTime value) {
            return value == null ? maxDate() : value;
        }
    };

    /** An end time of 00:00 stands for the whole day and becomes 23:59; any other stays. */
    public DateTime atEndOfDay() {
        // Only hour and minute are checked, so 00:00:30 also becomes 23:59:00. The copy keeps the
        // type, so a type 1 value is set to 23:59 on the same day without being renormalised.
        DateTime result = copyOf(this);
        if (getField(Calendar.HOUR_OF_DAY) == 0 && getField(Calendar.MINUTE) == 0) {
            result.setTimeOfDay(23, 59, 0, 0);
        }
        return result;
    }

    // Set by both constructors: 0 is date-time, 1 date, 2 time of day. normaliseToType reads it,
    // and setType changes it without renormalising.
    private byte type = -1;
    // The formatting precision read through getFlags: 0 by default, with 1 to 7 handled in
    // localisedPattern.
    private byte exactness = 0;
    // Holds the value. normaliseToType replaces it, while setDate, addMillis and syncWithServer
    // change it in place.
    private Date date = null;
    // -1 means no adjustment. syncWithServer resets it to -1 and then, with a delegate that is not
    // read-only, stores the device reading.
    private long timeAdjustment = -1L;
    // One clock delegate shared by every value, set through setDelegate and read by
    // syncWithServer.
    private static LogonState clockDelegate = null;
    // Set once any value is synced; setDelegate checks it to detect a late registration.
    private static final AtomicBoolean nowCreated = new AtomicBoolean(false);
    // The device time when this object was built, logged when syncWithServer finds that the value
    // has moved.
    private long creationTime = System.currentTimeMillis();
}
