/*
 * Static helpers that build display strings from argument arrays, either through MessageFormat
 * patterns or by plain joining.
 */
package app.clinical;

import java.text.MessageFormat;

public final class MessageFormatter {
    public static String format(String message, Object[] args) {
        String s;
        String str = null;
        // A null array returns the message untouched, with no quote escaping.
        if (args == null) {
            return message;
        }
        int length = args.length;
        Object[] arr = new Object[length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // A null argument becomes the text "null" and logs a warning with its index. For args
            // [null, 5], the formatter receives "null" and "5" and one warning is logged.
            if (arg == null) {
                str = "null";
                Logger.logWarning("Message format with null parameter at [" + i + "]. See CR 370999.");
            } else {
                str = arg.toString();
            }
            arr[i] = str;
        }
        // An empty array also skips escaping and formatting, so the message comes back exactly as
        // given.
        if (length == 0) {
            s = message;
        } else {
            s = MessageFormat.format(StringUtils.escapeQuotes(message, false), arr);
        }
        return s;
    }

    /**
     * Joins the string values of args with no separator; a null element prints as "null".
     */
    public static String concatenate(Object[] args) {
        StringBuilder sb = new StringBuilder();
        // args must not be null, because its length is read directly.
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
        }
        return sb.toString();
    }
}
