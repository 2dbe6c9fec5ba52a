/*
 * Parses a date string with the given format, passing on any ParseException unchanged.
 */
package app.clinical;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {
    public static Date parseDate(SimpleDateFormat format, String date) throws ParseException {
        return format.parse(date);
    }
}
