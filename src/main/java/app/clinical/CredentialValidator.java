/*
 * Validates passwords, usernames and email addresses; each validate method returns null when the
 * input is acceptable and otherwise a localized message for the first rule it breaks. Password
 * checks run in a fixed order: a blank value, a length under 8 or fewer than two character groups
 * all give one combined message, and only then are spaces and runs of repeated characters checked.
 * Email validation reuses the password character set, then requires exactly one '@' with text on
 * both sides and a dotted domain.
 */
package app.clinical;

/**
 * Utility class that validates passwords, usernames and email addresses.
 */
public final class CredentialValidator {
    public static int maxLength = 50;

    /**
     * Checks if the argument is a permitted character.
     *
     * @param ch The character to be checked.
     * @return True if the character is permitted, false otherwise.
     */
    public static boolean isPermittedPasswordChar(char ch) {
        // Apart from letters and digits, only these twelve punctuation marks are allowed, so a
        // space or '#' returns false; letters and digits are judged by Character, so non-ASCII
        // letters also pass.
        if (ch == '.' || ch == '@' || ch == '-' || ch == '_')
            return true;
        if (ch == '~' || ch == '!' || ch == '$' || ch == '&')
            return true;
        if (ch == '\'' || ch == '*' || ch == '+' || ch == '=')
            return true;
        if (Character.isDigit(ch) || Character.isLetter(ch))
            return true;

        return false;
    }

    public static String validatePassword(String password) {
        if (
                (StringUtils.isBlank(password, false) ||
                        password.length() < 8 ||
                        !CredentialValidator.hasEnoughCharacterGroups(password))
        )
            return Localizer.translateSimple(
                    "Your password must be at least 8 characters long.\n" +
                            "It must contain characters from 2 out of the 4 character groups:\n" +
                            "Upper case letters (A-Z)\n" +
                            "Lower case letters (a-z)\n" +
                            "Numeric characters (0-9)\n" +
                            "Non alphanumeric characters (such as !, ?, $ etc.)");

        final String repeatsError = CredentialValidator
                .hasTooManyRepeats(password);
        if (null != repeatsError)
            return repeatsError;
        return null;
    }

    private static boolean hasEnoughCharacterGroups(String password) {
        // One character can set more than one flag, but each group adds at most one to the count;
        // for example "abcdefg1" has lower case letters and digits, giving 2, and passes.
        final int requiredCount = 2;
        boolean hasSymbols = false;
        boolean hasDigit = false;
        boolean hasUpperCase = false;
        boolean hasLowerCase = false;
        int groupCount = 0;

        for (int i = 0; i < password.length(); i++) {
            final char ch = password.charAt(i);
            if (Character.isUpperCase(ch))
                hasUpperCase = true;
            if (Character.isLowerCase(ch))
                hasLowerCase = true;
            if (Character.isDigit(ch))
                hasDigit = true;
            // Any character other than a space that is neither a letter nor a digit counts as a
            // symbol, including punctuation outside the permitted set.
            if (!Character.isLetterOrDigit(ch) && ch != ' ')
                hasSymbols = true;
        }

        if (hasSymbols)
            groupCount++;
        if (hasUpperCase)
            groupCount++;
        if (hasLowerCase)
            groupCount++;
        if (hasDigit)
            groupCount++;

        return groupCount >= requiredCount;
    }

    private static String hasTooManyRepeats(String password) {
        char lastChar = ' ';
        int repeats = 0;
        int maxRepeats = 0;

        for (int i = 0; i < password.length(); i++) {
            final char ch = password.charAt(i);
            // A space anywhere returns at once, before the repetition limit is judged.
            if (ch == ' ')
                return Localizer.translateSimple("Passwords must not contain spaces.");

            // repeats counts the copies after the first in a run, so "aaa" peaks at 2 and is
            // allowed, while "aaaa" reaches 3 and is rejected.
            if (ch == lastChar)
                repeats++;
            else
                repeats = 0;
            maxRepeats = Math.max(maxRepeats, repeats);
            lastChar = ch;
        }

        if (maxRepeats > 2)
            return Localizer.translateSimple("The password contains too many repetitions of the same characters. Enter a different password.");

        return null;
    }

    public static String validateUsername(String username) {
        // These local bounds are the ones this method applies; the class field maxLength of 50 is
        // not read here.
        final int minLength = 6, maxLength = 40;
        if (
                StringUtils.isBlank(username, false) ||
                        username.length() < minLength ||
                        username.length() > maxLength)
            return Localizer.formatTwoInts("The username must be between {0} and {1} characters long.", minLength, maxLength);
        if (username.indexOf(' ') > -1)
            return Localizer.translateSimple("The username cannot contain spaces.");

        return null;
    }

    public static String validateEmail(String email) {
        final char[] emailChars = email.toCharArray();

        for (int i = 0; i < emailChars.length; i++) {
            final char ch = emailChars[i];
            if (!CredentialValidator.isPermittedPasswordChar(ch))
                return Localizer.formatObject("'{0}' is not a permitted character.", String.valueOf(ch));
        }
        final int atCount = StringUtils.countOccurrences(email, '@');
        // Together these conditions reject zero or several '@' characters, so exactly one is
        // required.
        if (atCount < 1 || atCount > 1)
            return Localizer.translateSimple("Email addresses require a single '@' character.");

        final int atPosition = email.indexOf('@');

        // The '@' may be neither the first nor the last character, so "@host.com" and "name@" both
        // fail here.
        if (atPosition == 0 || atPosition + 1 == email.length())
            return Localizer.translateSimple("An email address should have an alias or name before the '@' and a domain after.");

        final String domain = email.substring(atPosition + 1);

        // For "a@mail..com" the domain "mail..com" fails this test; "a@localhost" passes it but
        // fails the next one.
        if (
                domain.startsWith(".") || domain.endsWith(".") ||
                        domain.indexOf("..") > -1
        )
            return Localizer.translateInContext(
                    "The domain must not start or end with a stop, or contain two stops adjacent to each other.",
                    "email");

        if (!domain.contains("."))
            return Localizer.translateInContext(
                    "The domain must contain at least one full stop.", "email");

        return null;
    }
}
