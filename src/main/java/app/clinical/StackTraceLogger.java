package app.clinical;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public abstract class StackTraceLogger
{
    /**
     * Find the stack trace element that should be shown to the user as the location where the Throwable occurred.
     * Elements from the logging classes are skipped, and the first element from the given package is used,
     * to help provide context for the bug report.
     * @param throwable A Throwable.
     * @param packagePrefix Prefix that the element's class name must start with; empty to accept any class.
     * @return First matching stack trace element if found, else the first element, or null.
     */
    public StackTraceElement findCallerElement(Throwable throwable, String packagePrefix)
    {
        // Logging classes are skipped even when they match the prefix, so the reported location is
        // the code that called the logger.
        final ArrayList loggingClassNames = SmartList.ofAll(new String[] {AppLogger.class.getName(), LoggerAdapter.class.getName(), Logger.class.getName()});
        final StackTraceElement stackTraces[] = throwable.getStackTrace();
        // The scan starts at index 1. Element 0 is used only as the fallback when no other element
        // matches.
        for (int i = 1; i < stackTraces.length; ++i)
        {
            StackTraceElement ste = stackTraces[i];
            final String className = ste.getClassName();
            final boolean matchesPrefix = StringUtils.isNullOrEmpty(packagePrefix) || className.startsWith(packagePrefix);
            final boolean notLoggingClass = loggingClassNames.contains(className) == false;
            if (matchesPrefix && notLoggingClass)
            {
                return ste;
            }
        }
        if (stackTraces.length > 0)
        {
            // No luck looking for a good package name - just take the first element, which should be where the
            // logging call or stack trace comes from.
            return stackTraces[0];
        }
        // An empty stack trace gives null.
        return null;
    }

    public String stackTraceToString(Throwable t)
    {
        StringWriter stringWriter = new StringWriter(8 * 1024);
        // A null throwable yields a fixed placeholder text instead of failing.
        if (t == null)
        {
            stringWriter.append("null throwable");
        }
        else
        {
            t.printStackTrace(new PrintWriter(stringWriter));
        }
        return stringWriter.toString();
    }

    public abstract void appendLogs(StringBuffer stringBuffer);

    public abstract void appendErrors(StringBuffer stringBuffer);

    public abstract void flush();

    public abstract boolean isEnabled();

    public abstract void logMessage(String callerListPrefix, int level);

    public abstract String formatMessage(String logMessage);

    public abstract boolean isFatal(Throwable throwable);

    public abstract void logWarning(String logMessage);

    public abstract void logThrowable(Throwable throwable);
}
