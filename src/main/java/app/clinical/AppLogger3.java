/*
 * Declares a logging contract that takes messages at several levels and also takes throwables.
 */
package app.clinical;

public interface AppLogger3 {
   void logDebug(String message);
   void logInfo(String message);
   void logThrowable(Throwable error);
   void log(String message);
}
