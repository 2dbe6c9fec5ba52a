package app.clinical;

import java.text.MessageFormat;

public final class MessageFormatter {
    /**
     * Null args return the message untouched. Null elements print as "null" and log a warning.
     * Quotes are escaped before MessageFormat, which treats single quotes specially.
     */
    public static String format(String message, Object[] args) {
        String s;
        String str = null;
        if (args == null) {
            return message;
        }
        int length = args.length;
        Object[] arr = new Object[length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                str = "null";
                Logger.logWarning("Message format with null parameter at [" + i + "]. See CR 370999.");
            } else {
                str = arg.toString();
            }
            arr[i] = str;
        }
        // With zero args, MessageFormat is skipped, so braces stay literal.
        if (length == 0) {
            s = message;
        } else {
            s = MessageFormat.format(StringUtils.escapeQuotes(message, false), arr);
        }
        return s;
    }
}
