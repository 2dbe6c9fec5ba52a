package app.clinical;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging front that sends every log call to one AppLogger3 sink. setLogSink must install
 * that sink before any log call, since logSink starts as null.
 */
public final class Logger {

    /**
     * Adds Logger itself to the caller's skip list, then returns the first stack frame whose class
     * is not in that list; if every frame is skipped, the last frame is returned.
     */
    public static StackTraceElement callerElement(SmartList<Class> skip)
    {
        skip.add(Logger.class);
        StackTraceElement[] el = new Throwable().getStackTrace();
        StackTraceElement canonicalElement = null;

        int len = SmartList.sizeOf(skip);
        SmartList<String> skipClasses = new SmartList<>(len);
        for (int i = 0; i < len; i++) {
            skipClasses.add(skip.get(i).getCanonicalName());
        }

        for (int i = 0; i < el.length; i++) {
            canonicalElement = el[i];
            if (!skipClasses.contains(canonicalElement.getClassName())) {
                break;
            }
        }

        return canonicalElement;
    }

    public static String stackTraceString(Throwable t)
    {
        StringWriter sw = new StringWriter(8192);
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public static void logInvalidMethod()
    {
        logSink.logInfo("Invalid Method");
    }

    public static void log(String s)
    {
        logSink.log(s);
    }

    public static void logError(Throwable t)
    {
        logSink.logThrowable(t);
    }

    public static void logErrorWithMessage(Throwable t, String message)
    {
        Logger.log(message);
        Logger.logError(t);
    }

    public static void logAll(Object... args)
    {
        log(MessageFormatter.concatenate(args));
    }


    private static AppLogger3 logSink;

    /**
     * Info messages go to the sink's debug level, and logWarning below goes to the sink's info
     * level.
     */
    public static void logInfo(String message)
    {
        logSink.logDebug(message);
    }


    public static void setLogSink(AppLogger3 logSink0)
    {
        logSink = logSink0;
    }

    public static void logWarning(String message)
    {
        logSink.logInfo(message);
    }
}
