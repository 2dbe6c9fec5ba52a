/*
 * Thread helpers built on a cached thread pool and a UI-thread runner, which must be installed
 * with setUiThreadChecker before any UI-thread check or post. Work can run on the pool, be posted
 * to the UI runner, or be posted and waited for. Pool tasks have their throwables caught and
 * logged, so those throwables do not escape the pool thread. The thread assertions only log
 * warnings and never throw.
 */
package app.clinical;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ThreadUtils {

   /**
    * A cached pool creates threads on demand and reuses idle ones, with no upper bound.
    */
   private static Executor executor    = Executors.newCachedThreadPool();
   /**
    * Null until setUiThreadChecker is called; isUiThread and the post methods dereference it.
    */
   private static AsyncRunner    uiThreadChecker = null;

   public static void assertBackgroundThread() {

      if(isUiThread()) {

         Logger.logWarning("Not in a background thread at this point, but should be.");
      }
   }

   public static void assertUiThread() {

      if(!isUiThread()) {

         Logger.logWarning("Not on the UI Thread at this point, but should be.");
      }
   }

   /**
    * Copies the thread's current stack into a Throwable so printStackTrace can format it; the
    * first line names java.lang.Throwable, not an exception from that thread.
    */
   public static String stackTraceOf(final Thread  thread) {

      final StackTraceElement[]  trace     = thread.getStackTrace();
      final Throwable            throwable = new Throwable();

      throwable.setStackTrace(trace);

      final StringWriter   sw = new StringWriter(8192);
      final PrintWriter    pw = new PrintWriter(sw);

      throwable.printStackTrace(pw);

      return(sw.toString());
   }

   public static boolean isUiThread() {

      return(uiThreadChecker.isRunning());
   }

   // Moves the work to the pool when called on the UI thread, otherwise runs it inline.
   public static void runOnUiThread(final Runnable runnable) {

      if(isUiThread()) { executeOnPool(runnable); }
      else             { runnable.run();          }
   }

   public static void postToUiThread(final Runnable runnable) {

      uiThreadChecker.post(runnable);
   }

   public static void runAndWait(final Runnable task) {

      // Completed in the finally block, so the wait ends once the task has run, even if the task
      // throws.
      final AsyncSignal<Object>   waiter = new AsyncSignal<Object>();

      postToUiThread(new Runnable() {

         @Override public void run() {

            try {

               task.run();
            }
            finally {

               waiter.complete(null);
            }
         }
      });

      // Long.MAX_VALUE makes the wait effectively unbounded.
      waiter.await(Long.MAX_VALUE);
   }

   public static void executeInBackground(final Runnable runnable) {

      executeAfterDelay(runnable, 0L);
   }

   /**
    * A pool thread sleeps for the delay and then posts the task to the UI runner, so the task
    * itself runs there, not on the pool; executeInBackground passes a delay of 0.
    */
   public static void executeAfterDelay(final Runnable  task, long delayMillis) {

      executeOnPool(new Runnable() {

         @Override public void run() {

            sleep(delayMillis);

            postToUiThread(task);
         }
      });
   }

   public static void executeOnPool(final Runnable task) {

      executor.execute(new Runnable() {

         @Override
         public void run() {

            try                                               { task.run(); }
            catch(final Throwable errorCausedByTheRunnable) {

               // RethrowOnlyException is swallowed without logging; every other throwable is
               // logged.
               if(!(errorCausedByTheRunnable instanceof RethrowOnlyException)) {

                  Logger.log("Uncaught exception in transient thread");
                  Logger.logError(errorCausedByTheRunnable);
               }
            }
         }
      });
   }

   public static void setUiThreadChecker(final AsyncRunner uiThreadChecker) {

      ThreadUtils.uiThreadChecker = uiThreadChecker;
   }

   public static void sleep(long millis) {

      sleepWithLogging(millis, true);
   }

   /**
    * An interruption ends the sleep early and the method returns normally, logging it only when
    * the flag is true.
    */
   public static void sleepWithLogging(long millis, boolean logAnyExceptionFiredByThread) {

      try {

         Thread.sleep(millis);
      }
      catch(InterruptedException interruption) {

         if(logAnyExceptionFiredByThread) {

            Logger.logError(interruption);
         }
      }
   }

   public static AsyncRunner getUiThreadChecker() {

      return(uiThreadChecker);
   }

   /**
    * Object.wait requires the caller to hold the object's monitor or it throws
    * IllegalMonitorStateException; millis of 0 waits until notified, and an interruption is logged
    * before returning.
    */
   public static void waitOn(final Object object, final int millis) {

      try {

         object.wait(millis);
      }
      catch(InterruptedException interruption) {

         Logger.logError(interruption);
      }
   }
}
