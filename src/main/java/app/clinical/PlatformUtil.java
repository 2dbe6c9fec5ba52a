/*
 * Static helpers for hashing object arrays, for reading the running Java major version, and for a
 * feature flag backed by a checker registered through setFeatureChecker.
 */
package app.clinical;

public final class PlatformUtil {
    private static Checkable checker;


    /**
     * Uses the same formula as java.util.Arrays.hashCode, with null counting as 0. For example,
     * seed 1 with the single value "a" gives 31*1+97=128.
     */
    public static int combineHash(int h, Object[] values) {
        for (int i = 0; i < values.length; ++i) {
            h = 31 * h + (values[i] != null ? values[i].hashCode() : 0);
        }
        return h;
    }


    public static int hashOf(Object[] values) {
        return combineHash(1, values);
    }


    /**
     * "1.8.0_25" loses its "1." to become "8.0_25" and yields 8; "11.0.2" yields 11; "17" yields
     * 17. A major part that cannot be parsed is logged and gives -1.
     */
    public static int getJavaMajorVersion() {
        String vers = System.getProperty("java.version");

        // Older versions look like "1.8.0_25"; drop the leading "1.".
        if (vers.startsWith("1.")) {
            vers = vers.substring(2);
        }

        int first = vers.indexOf(".");
        String major;
        if (first > -1) {
            major = vers.substring(0, first);
        } else {
            major = vers;
        }

        try {
            return Integer.parseInt(major);
        } catch (NumberFormatException e) {
            Logger.log("Unknown java version: " + System.getProperty("java.version"));
            Logger.logError(e);
            return -1;
        }
    }


    public static boolean isFeatureEnabled() {
        // Stays false until setFeatureChecker supplies a non-null checker.
        if (checker != null) {
            return checker.isChecked();
        }
        return false;
    }


    public static boolean isJavaVersionAtLeast(int needed) {
        // A java.version of "0" is treated as satisfying any requirement.
        if (System.getProperty("java.version").equals("0")) {
            return true;
        }
        int major = getJavaMajorVersion();
        return major >= needed;
    }


    public static void setFeatureChecker(Checkable check) {
        checker = check;
    }

}
