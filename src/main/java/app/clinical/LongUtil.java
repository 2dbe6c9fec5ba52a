package app.clinical;

public class LongUtil {
    /**
     * Null or malformed text both make parseLong throw NumberFormatException, which yields
     * defaultValue.
     */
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
        long difference = first - second;
        int result = difference > 0 ? 1 : (difference < 0 ? -1 : 0);
        return result;
    }
}
