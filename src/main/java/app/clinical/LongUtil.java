/*
 * Parses a long, returning the default for malformed or null text, and compares two longs as -1, 0
 * or 1.
 */
package app.clinical;

public class LongUtil {
    public static long parseLongOrDefault(String text, long defaultValue) {
        long result;
        try {
            result = Long.parseLong(text);
        } catch (NumberFormatException e) {
            result = defaultValue;
        }

        return result;
    }
    public static int compareLongs(long first, long second) {
        return first > second ? 1 : (first < second ? -1 : 0);
    }
}
