package app.clinical;

import java.util.regex.Pattern;

/**
 * Matches entered text against a trigger pattern.
 */
public final class TriggerTextMatcher {

    private TriggerTextMatcher() {
    }

    /**
     * With isRegex the compiled pattern must be found somewhere in the value; otherwise the value
     * must contain the lower-case pattern, ignoring case. A null value never matches.
     */
    public static boolean matches(String value, boolean isRegex, Pattern compiledPattern, String lowerCasePattern) {
        if (value == null) {
            return false;
        }
        if (isRegex) {
            return compiledPattern.matcher(value).find();
        }
        return StringUtils.containsIgnoreCase(value, lowerCasePattern);
    }
}
