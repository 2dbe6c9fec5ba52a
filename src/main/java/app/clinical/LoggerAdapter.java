/*
 * Adapts LogSink to AppLogger: debug goes to logPlain, info to reportMessage, log to logInfo, and
 * throwables to logThrowable.
 */
package app.clinical;

public class LoggerAdapter implements LogSink
{
   @Override
   public void logDebug(String message)
   {
      AppLogger.logPlain(message);
   }

   @Override
   public void logInfo(String message)
   {
      AppLogger.reportMessage(message);
   }

   @Override
   public void logThrowable(Throwable t)
   {
      AppLogger.logThrowable(t);
   }

   @Override
   public void log(String message)
   {
      AppLogger.logInfo(message);
   }
}
