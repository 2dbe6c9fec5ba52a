package app.clinical;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * SimpleDateFormat is not thread-safe, so each instance is taken from a per-pattern pool and used
 * by one caller at a time.
 */
public final class DateTimes {

   private static String fullDateTimePattern;
   private static String fullDateTimeMillisPattern;

   /**
    * True when the Z patterns are in use. Their +0000 offsets must then be converted to and from Z
    * and +hh:mm.
    */
   private static boolean usesOffsetZone;
   private static final MultiValueMap<String, ArrayBlockingQueue<SimpleDateFormat>> formatCache = new MultiValueMap<String, ArrayBlockingQueue<SimpleDateFormat>>();

   static {
      //Before Java 7 the XXX zone pattern is not supported so a different pattern is used
      if (PlatformUtil.isJavaVersionAtLeast(7) && !PlatformUtil.isFeatureEnabled()) {
         fullDateTimePattern = "yyyy-MM-dd'T'HH:mm:ssXXX";
         fullDateTimeMillisPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
         usesOffsetZone = false;
      }
      else {
         fullDateTimePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
         fullDateTimeMillisPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
         usesOffsetZone = true;
      }
      //Cache the lower level formats
      formatCache.put("HH:mm:ss", new ArrayBlockingQueue<SimpleDateFormat>(100));
      formatCache.put("HH:mm:ss.SSS", new ArrayBlockingQueue<SimpleDateFormat>(100));
      formatCache.put("yyyy", new ArrayBlockingQueue<SimpleDateFormat>(100));
      formatCache.put("yyyy-MM", new ArrayBlockingQueue<SimpleDateFormat>(100));
      formatCache.put("yyyy-MM-dd", new ArrayBlockingQueue<SimpleDateFormat>(100));
      formatCache.put(fullDateTimePattern, new ArrayBlockingQueue<SimpleDateFormat>(100));
      formatCache.put(fullDateTimeMillisPattern, new ArrayBlockingQueue<SimpleDateFormat>(100));
   }

   private static SimpleDateFormat acquireFormat(String pattern) {
      //Acquire a SimpleDateFormat
      ArrayBlockingQueue<SimpleDateFormat> cache = formatCache.get(pattern);
      // An empty pool creates a new instance. The time zone is set only at creation, and only for
      // offset patterns.
      SimpleDateFormat dateFormat = cache.poll();
      if (dateFormat == null) {
         dateFormat = new SimpleDateFormat(pattern);
         if (isOffsetPattern(pattern)) {
            dateFormat.setTimeZone(DateTime.defaultTimeZone);
         }
      }
      return dateFormat;
   }

   private static String formatDate(String pattern, Date date) {
      SimpleDateFormat dateFormat = acquireFormat(pattern);
      try {
         if (isOffsetPattern(pattern)) {
            //Have to subtract this offset because the dateFormat has a local TimeZone but we want UTC
            long timeInMillis = date.getTime();
            // This changes the caller's Date in place.
            date.setTime(timeInMillis - DateTime.defaultTimeZone.getOffset(timeInMillis));
         }
         String formatted = toIso8601(dateFormat.format(date), pattern);
         //A trailing Z is written out as +00:00
         return formatted.endsWith("Z") ? StringUtils.dropLast(formatted, 1) + "+00:00" : formatted;
      } finally {
         releaseFormat(dateFormat);
      }
   }

   private static String toIso8601(String ret, String pattern) {
      if (needsOffsetFix(pattern)) {
         //Now we have a string that may end in +0000 which needs to be changed to Z
         //or +1000 which needs to have a : inserted
         int len = ret.length();
         // Assumes a five-character offset at the end, as the Z patterns produce. For example,
         // +1000 becomes +10:00.
         if (ret.substring(len - 5).equals("+0000")) {
            ret = ret.substring(0, len - 5) + "Z";
         }
         else {
            ret = ret.substring(0, len - 2) + ':' + ret.substring(len - 2);
         }
      }
      return ret;
   }

   private static String fromIso8601(String value, String pattern) {
      if (needsOffsetFix(pattern)) {
         //Now we have a string that may end in Z which needs to be changed to +0000
         //or +10:00 which needs to have the : removed
         int len = value.length();
         if (value.charAt(len - 1) == 'Z') {
            value = value.substring(0, len - 1) + "+0000";
         }
         else {
            // Expects the colon three characters from the end. For example, +10:00 becomes +1000.
            value = value.substring(0, len - 3) + value.substring(len - 2);
         }
      }
      return value;
   }

   private static boolean isOffsetPattern(String pattern) {
      //Have to use reference equals since the strings are constants
      return pattern == fullDateTimePattern || pattern == fullDateTimeMillisPattern;
   }

   private static Date parseWithPattern(String pattern, String value) throws ParseException, ValidationException {
      SimpleDateFormat dateFormat = acquireFormat(pattern);
      // Strict parsing, so out-of-range fields are rejected rather than rolled over.
      dateFormat.setLenient(false);
      Date ret;
      try {
         ret = dateFormat.parse(fromIso8601(normalizeFractions(value, pattern), pattern));
      }
      catch (ParseException e) {
         throw new ValidationException(e.getMessage());
      }
      finally {
         releaseFormat(dateFormat);
      }

      if (isOffsetPattern(pattern) && ret != null) {
         //Have to add offset because the dateFormat has a local TimeZone but we want UTC
         long dateInMillis = ret.getTime();
         // Reverses the subtraction done in formatDate.
         ret.setTime(dateInMillis + DateTime.defaultTimeZone.getOffset(dateInMillis));
      }
      return ret;
   }

   private static DateTime parseTyped(String value, byte type) throws ParseException, ValidationException {
      DateTime ret;

      // Handle the time formats
      if (type == 2) {
         // Type 2 is a time. A '.' chooses the millisecond pattern.
         if (value.indexOf('.') > -1) {
            ret = DateTime.create(type, parseWithPattern("HH:mm:ss.SSS", value));
         }
         else {
            ret = DateTime.create(type, parseWithPattern("HH:mm:ss", value));
         }
      }
      else if (type == 1 || type == 0) {
         // The length decides exactness: 4 gives year (3), 7 gives month (2), 10 gives day (1),
         // and any other length gives full (0).
         int len = value.length();
         if (len == 4) {
            //Just a year exactness means we just want the year
            ret = DateTime.create(type, parseWithPattern("yyyy", value));
            ret.setExactness((byte) 3);
         }
         else if (len == 7) {
            //Just a month exactness means we just want the yyyy-MM
            ret = DateTime.create(type, parseWithPattern("yyyy-MM", value));
            ret.setExactness((byte) 2);
         }
         else if (len == 10) {
            //Just a day exactness means we just want the yyyy-MM-dd
            ret = DateTime.create(type, parseWithPattern("yyyy-MM-dd", value));
            ret.setExactness((byte) 1);
         }
         else if (value.indexOf('.') > -1) {
            //We have a full exactness but we have milliseconds
            ret = DateTime.create(type, parseWithPattern(fullDateTimeMillisPattern, value));
            ret.setExactness((byte) 0);
         }
         else {
            //We have a full exactness but we have no milliseconds
            ret = DateTime.create(type, parseWithPattern(fullDateTimePattern, value));
            ret.setExactness((byte) 0);
         }
      }
      else {
         Logger.logWarning("Unknown type " + type);
         // An unknown type returns null.
         ret = null;
      }
      return ret;
   }

   /**
    * Parses a date string whose exactness is given by its length.
    * @param dateStr the date string
    * @return the parsed date
    */
   public static DateTime parseDateTime(String dateStr) throws ParseException, ValidationException {
      return parseTyped(dateStr, (byte) 1);
   }

   public static DateTime parse(String dateStr) throws ParseException, ValidationException {
      return parseDateTime(dateStr);
   }

   private static void releaseFormat(SimpleDateFormat dateFormat) {
      //Release a SimpleDateFormat
      if (dateFormat != null) {
         // Returns the instance to the pool for its own pattern. If the pool is full, the instance
         // is dropped.
         formatCache.get(dateFormat.toPattern()).offer(dateFormat);
      }
   }

   /**
    * Pads or truncates the digits after the '.' to exactly 3 digits.
    */
   private static String normalizeFractions(String value, String pattern) {
      // Only the two millisecond patterns are changed. For example, "12:00:00.5" becomes
      // "12:00:00.500", and ".12345Z" becomes ".123Z".
      if ((pattern.equals(fullDateTimeMillisPattern) || pattern.equals("HH:mm:ss.SSS"))) {
         int index = value.indexOf('.');
         if (index == -1) {
            return value;
         }
         else {
            String end = value.substring(index + 1);
            String start = value.substring(0, index + 1);

            //Split off the offset
            int offsetIdx = StringUtils.indexOfAny(end, new SmartList<String>("Z", "+", "-"));
            String offset;
            if (offsetIdx == -1) {
               offset = "";
            }
            else {
               offset = end.substring(offsetIdx);
               end = end.substring(0, offsetIdx);
            }
            //Truncate then pad to 3 digits
            end = StringUtils.truncate(end, 3);
            end = StringUtils.padRight(end, 3, '0');
            return start + end + offset;
         }
      }
      else {
         return value;
      }
   }

   private static boolean needsOffsetFix(String pattern) {
      return usesOffsetZone && isOffsetPattern(pattern);
   }

   private static String formatTyped(byte type, DateTime dateTime) {
      if (dateTime == null) {
         return null;
      }
      else {
         byte exactness = dateTime.getExactness();
         Date date = dateTime.toDate();
         String ret;

         if (type == 2) {
            // Times are always written without milliseconds.
            ret = formatDate("HH:mm:ss", date);
         }
         else if (type == 1 || type == 0) {
            //Write out the date based on the exactness
            if (exactness == 1) {
               ret = formatDate("yyyy-MM-dd", date);
            }
            else if (exactness == 2) {
               ret = formatDate("yyyy-MM", date);
            }
            else if (exactness == 3) {
               ret = formatDate("yyyy", date);
            }
            else if (exactness == 4) {
               // Exactness 4 is written as an empty string.
               Logger.logWarning("Trying to write out a date with no exactness " + date);
               ret = "";
            }
            else if (exactness == 0) {
               // Full exactness keeps the time only for type 0. Type 1 is written as a date only.
               if (type == 0) {
                  ret = formatDate(fullDateTimePattern, date);
               }
               else {
                  ret = formatDate("yyyy-MM-dd", date);
               }
            }
            else {
               Logger.logWarning("Unknown exactness " + exactness);
               ret = "";
            }
         }
         else {
            Logger.logWarning("Unknown type " + type);
            ret = "";
         }
         return ret;
      }
   }

   /**
    * Formats a date according to its exactness.
    * @param dateTime the date to format
    * @return the formatted date, or null if dateTime is null
    */
   public static String format(DateTime dateTime) {
      return formatTyped((byte) 0, dateTime);
   }

}
