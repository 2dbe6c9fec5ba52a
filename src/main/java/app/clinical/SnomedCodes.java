package app.clinical;

/**
 * Helpers for interpreting Snomed ids and codes
 */
public abstract class SnomedCodes
{
    //==============================================================================================
    // STATIC METHODS
    //==============================================================================================
    /** @return true if the string is a valid Snomed identifier */
    public static boolean isSnomedId(String id)
    {
        // A null id throws a NullPointerException.
        return id.startsWith("SNOMED:");
    }

    /**
     * Decode the drug description id from Snomed
     * @param id to decomposed
     * @return pair of the parts before and after the separator, or "-1" and the id if it is malformed
     */
    public static Pair<String, String> parseDrugDescriptionId(String id)
    {
        if (!isSnomedId(id))
        {
            Logger.logWarning("Not a Snomed drugDescriptionId " + id);
            return new Pair<>("-1", id);
        }

        // Strips the 7-character "SNOMED:" prefix. For example, "SNOMED:123;456" gives ("123",
        // "456").
        id = id.substring(7);

        int separator = id.indexOf(';');
        // A missing ';' yields "-1" together with the id after the prefix has been stripped.
        if (separator == -1)
        {
            Logger.logWarning("Badly formed drugDescriptionId " + id);
            return new Pair<>("-1", id);
        }
        else
        {
            int length = id.length();
            String before = id.substring(0, separator);
            String after = id.substring(separator + 1, length);

            return new Pair<>(before, after);
        }
    }

    /**
     * Combine a code and a group into a single sort key
     *
     * @param code to place within the group
     * @param icdGroup multiplied into the key
     *
     * @return sort key, negated for codes of -100 or below
     */
    public static long toSortKey(long code, long icdGroup)
    {
        // The group takes the digits above one million. For example, code 5 in group 3 gives
        // 3000005, and code -150 in group 3 gives -(3000000 + 150) = -3000150.
        long result = icdGroup * 1000000L;

        if (code <= -100)
        {
            return -(result - code);
        }
        return result + code;
    }

    /**
     * True if the code is one of the known type codes
     *
     * @param code to test
     * @return true if it is known about otherwise assumed to be some other type of tag
     */
    public static boolean isKnownTypeCode(long code)
    {
        return code == 14 ||
               code == 15 ||
               code == 16 ||
               code == 17 ||
               code == 18 ||
               code == 19 ||
               code == 20 ||
               code == 21 ||
               code == 22 ||
               code == 24 ||
               code == 23 ||
               code == 25 ||
               code == 27 ||
               code == 29;
    }
}
