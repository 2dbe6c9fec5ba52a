/*
 * Static predicates over numeric reply codes. isSpecialCode covers the status codes by calling
 * isStatusCode, and defaultIds builds a new one-element list holding "317" on each call.
 */
package app.clinical;

public final class ReplyCodes
{
    public static boolean isSpecialCode(long value)
    {
        // For example, 333 counts as special through isStatusCode, while 308 is known but not
        // special.
        boolean result =
                (value == 16L
                        || value == 317L
                        || isStatusCode(value)
                        || value == 337L
                        || value == 345L);
        return result;
    }

    public static SmartList<String> defaultIds()
    {
        SmartList<String> result = new SmartList();
        result.add("317");
        return result;
    }

    public static boolean isStatusCode(long code)
    {
        return (code == 332L || code == 333L);
    }

    public static boolean isKnownCode(long code)
    {
        return (code == 308L || code == 309L || code == 335L || code == 334L);
    }

    /**
     * Takes an int and matches only 333, a value that isStatusCode also accepts.
     */
    public static boolean isRequestTypeCode(int othCode)
    {
        return (othCode == 333);
    }
}
