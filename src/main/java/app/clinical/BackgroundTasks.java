package app.clinical;

public final class BackgroundTasks {

  /**
   * Must be set through setBackend first; every method except reportMessage throws
   * NullPointerException while it is null.
   */
  private static TaskHandler backend;

  public static boolean isProgressTaskRunning() {
    return BackgroundTasks.backend.isBusy();
  }

  public static boolean isBusy() {
    return BackgroundTasks.backend.hasActiveTask();
  }

  /**
   * Runs through runSilently; a null callback is allowed and skipped.
   */
  public static <T> void runAsync(final Runnable backgroundTask, final Runnable callBackTask, String staticStringForThisTask) {
    execute(new Provider<Void>() {
      @Override
      public Void get() {
        backgroundTask.run();
        return null;
      }
    }, new Consumer<Void>() {
      @Override
      public void accept(Void t) {
        if (callBackTask != null) {
          callBackTask.run();
        }
      }
    }, staticStringForThisTask);

  }

  /**
   * Runs a task in the background with a tag, then runs the callback.
   *
   * @param backgroundTask   code that will run in the background
   * @param callBackTask     code that will run after the background task
   */
  public static <T> void runAsyncWithTag(final Runnable backgroundTask, final Runnable callBackTask, String staticStringForThisTask, String tag) {
    final Provider<Void> provider = new Provider<Void>() {
      @Override
      public Void get() {
        backgroundTask.run();
        return null;
      }
    };
    Consumer<Void> consumer = new Consumer<Void>() {
      @Override
      public void accept(Void t) {
        // Unlike runAsync, callBackTask is not checked for null here.
        callBackTask.run();
      }
    };
    // Goes through runWithProgress with the tag, whereas runAsync goes through runSilently.
    BackgroundTasks.backend.runWithProgress(provider, consumer, staticStringForThisTask, tag);
  }

  /** Provide a task to execute asynchronously, with a title */
  public static <T> void execute(Provider<T> backgroundTask, Consumer<T> callBackTask, String taskTitle) {
    BackgroundTasks.backend.runSilently(backgroundTask, callBackTask, taskTitle);
  }

  /** Provide a task to execute asynchronously, with a title and a tag */
  public static <T> void executeWithTag(Provider<T> backgroundTask, Consumer<T> callBackTask, String taskTitle, String taskTag) {
    BackgroundTasks.backend.runWithProgress(backgroundTask, callBackTask, taskTitle, taskTag);
  }

  /** Provide a backend implementation */
  public static void setBackend(TaskHandler backend) {
    BackgroundTasks.backend = backend;
  }

  /**
   * Reports a message, e. g. after a background task completed.
   * 
   * @param newMessage The new message
   */
  public static void reportMessage(String newMessage) {
    // Silently drops the message when no backend has been set.
    if (BackgroundTasks.backend != null) {
      BackgroundTasks.backend.show(Localizer.translate(newMessage));
    }
  }

}
