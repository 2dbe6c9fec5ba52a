package app.clinical;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A persistent queue of utility jobs, processed on the "Utility Job Processor"
 * thread.
 * <p>
 * Jobs are stored permanently and so can be reloaded after an app restart.
 * Jobs can also be removed based on content rather than identity.
 */
public final class JobQueue {
  /**
   * reset() replaces this instance, so a caller that kept the old reference keeps using the
   * stopped queue.
   */
  private static JobQueue instance = new JobQueue();

  /** A sequence of events in the queue. */
  private static AtomicLong sequenceCounter = new AtomicLong(0);

  /**
   * The items in the queue, in processing order. We lock to perform some
   * operations on this collection.
   */
  private SmartList<JobQueueItem> items = new SmartList<>();

  /** Jobs submitted before the queue was started. */
  private SmartList<Job> pendingJobs = new SmartList<>();

  /** Is this instance active? */
  private boolean started = false;

  /** Lock to use when we need to modify the collections above. */
  private Object lock = new Object();

  /** Lock handed out by {@link #getIdleLock()}. */
  private Object idleLock = new Object();

  /**
   * Set by start(); a non-null value means start() already ran, and the earlier call's stack is
   * logged on a second call.
   */
  private String startCallStack = null;

  /**
   * Guarded by its own monitor, not by lock; notifyListeners copies it before running the tasks.
   */
  private SmartList<Task2> listeners = new SmartList<>();

  /**
   * A counter rather than a flag: each notifyQueueChanged() adds one and each resume() removes
   * one. The queue is paused while the count is above zero, so every pause needs a matching
   * resume.
   */
  private AtomicInteger pauseCount = new AtomicInteger(0);

  /**
   * Null until start(), so releaseIfCurrent() can only be called after the queue has started.
   */
  private JobQueueProcessor processor = null;

  /**
   * Return a filter for jobs with the given job type and unique Id.
   *
   */
  public static RecordFilter2 matchingJob(final int jobType, final String uniqueId) {
    return new RecordFilter2() {
      @Override
      public boolean matches(Job job) {
        String juid = job.getUniqueId();
        // Calls equals on the job's id, so every job tested must have a non-null unique id. A null
        // uniqueId argument never matches.
        return (job.getJobType() == jobType) && juid.equals(uniqueId);
      }
    };
  }


  /**
   * Stops the old processor and wakes its waiters before replacing the instance. Its items and
   * pending jobs are not carried over, and the static sequence counter keeps counting.
   */
  public static void reset() {
    if (instance != null) {
      if (instance.processor != null) {
        instance.processor.setRunning(false);
      }
      // This leaves the old instance paused with no matching resume(); it is discarded on the next
      // line.
      instance.signalAll();
    }

    JobQueue.instance = new JobQueue();
  }

  public static String describeQueue() {
    return JobQueue.getInstance().getQueueSummary();
  }

  public static JobQueue getInstance() {
    return instance;
  }

  /**
   * Construct the message which is displayed to the user when save failed for a
   * patient.
   *
   */
  private String buildFailedSaveMessage(String uniqueId) {
    StringBuilder text = new StringBuilder();

    text.append("<HTML>");
    text.append("<B>");
    text.append(HtmlRenderer.encodeText(
        "The following patient failed to save."));
    text.append("</B><BR>");
    text.append(HtmlRenderer.encodeText(
        "Please manually add the information you recorded on this device into CareRecord, "
            + "and then delete the patient from this device."));

    Patient p = Patient.loadByUid(uniqueId);

    p.appendDetails(text);
    text.append("</HTML>");

    return text.toString();
  }

  /**
   * A string useful for debugging.
   *
   */
  private String getThreadInfo() {
    return "Thread: " + Thread.currentThread().getName() + ", now: " + DateTime.now().toLogString();
  }

  /**
   * Does this queue currently contain a pending job of the given type.
   *
   */
  private boolean hasPendingJobType(int jobType) {
    // Only pendingJobs is checked, and start() sets it to null. addIfNotQueued() calls this only
    // before start.
    synchronized (lock) {
      int n = SmartList.sizeOrZero(pendingJobs);

      for (int i = 0; i < n; i++) {
        Job j = pendingJobs.get(i);

        if ((j.getJobType() == jobType)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Log a duplicate save message along with the creation stacks involved.
   *
   */
  private void logDuplicateSave(
      SaveEntityJob newJob,
      JobQueueItem item,
      SaveEntityJob qItem,
      String jobQueueItemUniqueId) {
    int entityId = newJob.getEntityId();
    String entityUniqueId = newJob.getEntityUniqueId();
    Throwable queuedRunnableStack = qItem.getCreationTrace();
    Throwable queuedItemStack = item.getCreationTrace();
    Throwable runnableStack = newJob.getCreationTrace();

    StringWriter w = new StringWriter();
    PrintWriter e = new PrintWriter(w);
    e.append("Duplicate save message creation stacks follow\n");
    e.append("*** queuedRunnableCreationStack ***\n");
    queuedRunnableStack.printStackTrace(e);
    e.append("\n");
    e.append("*** queuedItemCreationStack ***\n");
    queuedItemStack.printStackTrace(e);
    e.append("\n");
    e.append("*** runnableCreationStack ***\n");
    runnableStack.printStackTrace(e);
    e.flush();

    AppLogger.logInfo(w.toString());
    AppLogger.reportMessage(
        "Adding duplicate save message to the queue"
            + " entityId=" + entityId
            + ", entityUniqueId=" + entityUniqueId
            + ", jobQueueItemUniqueId=" + jobQueueItemUniqueId);
  }

  /**
   * Reorder the items: priority items first, then login-required items, then
   * interactive items, then background items. The job order is then restamped.
   *
   */
  private void sortByPriority() {
    // Each item keeps its relative order within its group. A priority job goes first even if it
    // also needs login.
    ArrayList<JobQueueItem> priorityItems = new SmartList<>();
    ArrayList<JobQueueItem> loginItems = new SmartList<>();
    ArrayList<JobQueueItem> interactive = new SmartList<>();
    ArrayList<JobQueueItem> backgroundItems = new SmartList<>();

    synchronized (lock) {
      for (int i = 0; i < items.size(); i++) {
        JobQueueItem item = items.get(i);
        Job r = item.getRunnable();

        if (r.isPriority()) {
          priorityItems.add(item);
        }
        else {
          if (r.isLoginRequired()) {
            loginItems.add(item);
          } else if (r.isInteractive()) {
            interactive.add(item);
          } else {
            backgroundItems.add(item);
          }
        }
      }

      items.clear();
      items.addAll(priorityItems);
      items.addAll(loginItems);
      items.addAll(interactive);
      items.addAll(backgroundItems);

      // Restamps so job order matches the new positions; the lock is re-entrant, so stampAll() can
      // take it again.
      stampAll();
    }
  }

  /**
   * Pause the queue and wake the processing thread.
   *
   */
  private void notifyQueueChanged() {
    // Pauses without resuming, so the caller must call resume(). The notify wakes a thread in
    // takeNextJob(), which then sees the pause and returns null.
    warnIfFromServerFactory();
    pauseCount.incrementAndGet();

    synchronized (lock) {
      lock.notify();
    }
  }

  private static void warnIfFromServerFactory() {
    if (AppState.isDeviceApproved()) {

      String ourClass = ApiClient.class.getName();
      StackTraceElement[] stack = new Throwable().getStackTrace();

      for (int i = 0; i < stack.length; i++) {
        StackTraceElement e = stack[i];

        // Reports on the first ApiClient frame found and checks only when the device is approved.
        if (e.getClassName().equals(ourClass)) {
          AppLogger.reportMessage(
              "Should not be accessing the job queue from PxServerFactory"
              + ", this can lead to deadlocks.");
          return;
        }
      }
    }
  }

  /**
   * Save this item so that the job is persisted for later execution as an item
   * on the local job queue.
   *
   */
  private void persistJobItem(JobQueueItem item, Job r) {
    // Jobs marked not persisted stay only in memory, never get the item's uid, and are not
    // reloaded after a restart.
    boolean persistOnError = r.isNotPersisted();

    if (persistOnError) {
      return;
    }

    DatabaseService db = DatabaseService.getInstance();
    boolean saved = db.saveStorable(item);

    if (saved) {
      // Gives the job the stored item's uid, so later lookups by uid find the database row.
      r.setUniqueId(item.getUniqueId());
    } else {
      //
      // We have managed to fail to add an item to the job queue. This is
      // potentially very serious. Let's report it locally.
      //
      String uid = item.getUniqueId();
      AppLogger.reportMessage("Failed to persist job queue item "
          + ", type=" + r.getClass().getName() + " uid=" + uid);

      String ERR_MSG = "A serious error has occurred. Data on this device may"
            + " fail to save to the server.";

      // The message is shown on a pool thread so the caller, which holds lock, is not held up by
      // the UI.
      ThreadUtils.executeOnPool(new Runnable() { @Override public void run() {
        Dialogs.showLegacyLocalizedKeyed(ERR_MSG);
        Notification2.saveUserError(ERR_MSG);
      }});
    }
  }

  /**
   * Give each item a new job order, following the current order of the queue.
   */
  private void stampAll() {
    synchronized (lock) {
      for (int i = 0; i < items.size(); i++) {
        JobQueueItem item = items.get(i);

        item.setJobOrder(nextSequence());
      }
    }
  }

  /**
   * Remove the currently queued items of the given type.
   *
   */
  private void removeItemsOfType(int jobType) {
    // Walks backwards so removing index j does not shift items still to be visited. The caller
    // must hold lock. Transient items are removed from memory only.
    for (int j = items.size() - 1; j >= 0; j--) {
      JobQueueItem item = items.get(j);
      if (item.getJobType() == jobType) {
        items.remove(j);

        if (!item.isTransient()) {
          DatabaseService.getInstance().deleteStorable(item);
        }
      }
    }
  }

  /**
   * Remove the given jobs from the queue, stopping at the first job with a
   * non-zero result code.
   *
   */
  public static boolean cancelAll(JobQueue jq, SmartList<? extends Job> sds) {
    // Jobs before the first non-zero result code have already been removed when false is returned;
    // that job and the ones after it stay queued. An empty list returns true.
    int n = sds.size();
    boolean cancelled = true;

    if (n == 0) {
      cancelled = true;
    } else {
      for (int i = 0; i < n; i++) {
        Job r = sds.get(i);
        int resultCode = r.getResultCode();

        if (resultCode != 0) {
          cancelled = false;
          break;
        }

        jq.removeJob(r);
      }
    }
    return cancelled;
  }

  /**
   * Add a job to the head of the queue.
   * <p>
   * Note: We assume that <tt>lock</tt> is held.
   *
   */
  private void addJobInternal(Job r, boolean checkDupes) {
    if (checkDupes) {
      int jobType = r.getJobType();
      // With checkDupes, every queued item of the same type is dropped, so the new job replaces
      // them.
      removeItemsOfType(jobType);
    }

    JobQueueItem item = JobQueueItem.createItem(r);

    //
    // The new item is ordered before the current head of the queue.
    //
    JobQueueItem first = items.first();
    long seq = 0;

    if (first != null) {
      long headOrder = first.getJobOrder();
      // One below the current head keeps the new item first: a head order of 40 gives 39. Repeated
      // head inserts can go below zero and below the counter.
      seq = headOrder - 1;
    } else {
      seq = nextSequence();
    }

    item.setJobOrder(seq);

    // Persisted before it joins the list; if the save fails, the item is still added in memory.
    persistJobItem(item, r);
    checkDuplicateSave(r);

    items.add(0, item);

    int size = items.size();
    // Equality reports only once, as the queue grows past 8000. Nothing stops it growing further.
    if (size == 8000) {
      String msg = "The jobQueue has just reached its limit of 8000 jobs.";

      AppLogger.reportMessage(msg);
    }

    //
    // An authentication job directly behind the new item is moved back to
    // the head of the queue.
    //
    JobQueueItem twoItem = items.getOrNull(1);
    if (twoItem != null) {
      Job twoJob = twoItem.getRunnable();
      if (twoJob instanceof AuthenticationTask) {
        items.remove(twoItem);
        if (!twoItem.isTransient()) {
          DatabaseService.getInstance().deleteStorable(twoItem);
        }
        addJobInternal(twoJob, true);
      }
    }
  }

  /**
   * Wait until no other thread holds the idle lock.
   */
  private void wakeIdleWaiters() {
    // The empty block returns only once no other thread holds idleLock.
    synchronized (idleLock) {
    }
  }

  /**
   * Queue a job which, when run, sets <tt>done</tt> and notifies all threads
   * waiting on <tt>barrier</tt>.
   *
   */
  private void enqueueLoginBarrier(
      final Object barrier,
      final AtomicBoolean done) {
    // Added at the tail. Being interactive, sortByPriority() places it after login-required jobs
    // and ahead of background jobs.
    addJob(new BaseJob() {
      @Override
      public int run() {
        synchronized (barrier) {
          done.set(true);
          barrier.notifyAll();
        }

        return 0;
      }

      @Override
      public boolean shouldRun() {
        return true;
      }

      @Override
      public String getDescription() {
        return "Allowing login as required jobs have completed";
      }

      @Override
      public int getJobType() {
        return 268;
      }

      @Override
      public boolean isInteractive() {
        return true;
      }
    });
  }

  /**
   * Log a potential duplicate save so we can analyse it later.
   *
   */
  private void checkDuplicate(
      SaveEntityJob sr,
      JobQueueItem item) {
    int entityId = sr.getEntityId();
    String entityUniqueId = sr.getEntityUniqueId();
    Job r = item.getRunnable();

    if (!(r instanceof SaveEntityJob)) {
      return;
    }

    SaveEntityJob qItem = (SaveEntityJob) r;
    int qId = qItem.getEntityId();
    String qUid = qItem.getEntityUniqueId();
    String ud = item.getUniqueId();

    // The queued entity uid must be non-null. A match is only logged; no job is removed.
    if ((qId == entityId) && qUid.equals(entityUniqueId)) {
      logDuplicateSave(sr, item, qItem, ud);
    }
  }

  /**
   * Check to see if we are currently queue a {@link SaveEntityJob} for the
   * same entity as the one which has been passed in. If so, log this.
   *
   */
  private void checkDuplicateSave(Job r) {
    if (!(r instanceof SaveEntityJob)) {
      return;
    }

    SaveEntityJob sr = (SaveEntityJob) r;

    //
    // This checks every item on the queue.
    //
    int n = items.size();

    // Callers run this before adding the new item, so the new item is never compared with itself.
    for (int i = 0; i < n; i++) {
      JobQueueItem item = items.get(i);
      checkDuplicate(sr, item);
    }
  }

  /**
   * Check for any dirty patient records in the database which do not have a
   * pending save job, and add a notification for each of them.
   *
   */
  private void checkDirtyPatients() {
    DatabaseService db = DatabaseService.getInstance();

    ArrayList<String> patientIds = db.getStringList(0);
    ExtendedHashSet<String> patientUids = new ExtendedHashSet<>();
    ArrayList<Notification2> notifications = Notification2.loadAll();
    //
    // We don't want to add multiple notifications.
    //
    for (int i = 0; i < notifications.size(); i++) {
      Notification2 n = notifications.get(i);
      // Collects patients that already have a notice of the type created below, so each patient
      // gets at most one.
      if (n.getType() == 3) {
        String uid = n.getPatientUid();
        if (!StringUtils.isNullOrEmpty(uid)) {
          patientUids.add(uid);
        }
      }
    }

    boolean foundDirty = false;
    int n = patientIds.size();

    for (int i = 0; i < n; i++) {
      String uid = patientIds.get(i);
      boolean patientDirty = SaveEntityJob.hasPendingSave(uid);
      // Only patients with no pending save job are handled.
      if (!patientDirty) {
        if (AppState.getDeviceSettings().shouldBlockSaves()) {
          String msg = "Some data on this device cannot be saved. "
              + "If this problem persists, you will need to reinstall the app.";
          Dialogs.showLegacyLocalizedKeyed(msg);
          AppLogger.reportMessage(
              "Found dirty patient with no save job on logon. PatientId: " + uid);
          // Returns on the first such patient, so the remaining patients and the summary message
          // below are skipped.
          return;
        } else {
          if (!patientUids.contains(uid)) {
            Notification2 notification = Notification2.createNew();
            notification.setMessage(buildFailedSaveMessage(uid));
            notification.setType(3);
            notification.setPatientUid(uid);

            db = DatabaseService.getInstance();
            boolean saved = db.saveStorable(notification);

            if (!saved) {
              String msg = "Failed to save notification"
                  + " for dirty patient with no save job."
                  + " PatientId: " + uid;
              AppLogger.reportMessage(msg);
            }
          }
        }
        // Set even when a notice already existed, so the summary is shown at every check while
        // such a patient remains.
        foundDirty = true;
      }
    }

    if (foundDirty) {
      String msg = "There was an error saving a patient record to CareRecord."
          + " Check notifications for more information.";
      Dialogs.showLegacyLocalizedKeyed(msg);
    }
  }

  /**
   * The caller must hold lock and pass a non-null uid. Returns null when no item has it.
   */
  private JobQueueItem findItem(String uniqueId) {
    int n = items.size();

    for (int i = 0; i < n; i++) {
      JobQueueItem jqi = items.get(i);

      if (uniqueId.equals(jqi.getUniqueId())) {
        return jqi;
      }
    }

    return null;
  }

  private Job findJob(String uniqueId) {
    int n = items.size();

    for (int i = 0; i < n; i++) {
      JobQueueItem jqi = items.get(i);
      Job runnable = jqi.getRunnable();

      if (uniqueId.equals(runnable.getUniqueId())) {
        return runnable;
      }
    }

    return null;
  }

  /**
   * Return a collection of extant jobs matching the given criteria.
   *
   */
  public SmartList<Job> findJobs(RecordFilter2 filter) {
    SmartList<Job> jobs = new SmartList<>();

    synchronized (lock) {
      // Walks backwards, so the returned list is in reverse queue order, and getAllJobs() is too.
      for (int i = items.size() - 1; i >= 0; i--) {
        Job rbl = items.get(i).getRunnable();

        if (filter.matches(rbl)) {
          jobs.add(rbl);
        }
      }

      return jobs;
    }
  }

  /**
   * A processing thread should always get the next job in the queue by calling
   * this method. Blocks while the queue is empty, and returns null if the
   * queue is paused.
   *
   */
  public Job takeNextJob() {
    Job runnable = null;
    JobQueueItem next = null;

    // Returns null at once when paused. While empty, it waits in 1000 ms slices. enqueue() does
    // not notify lock, so a job added to an empty queue is seen within one slice.
    synchronized (lock) {
      while (next == null) {
        if (isPaused()) {
          break;
        } else {
          next = items.first();

          if (next == null) {
            ApiClient.refreshIfOffline();
            ThreadUtils.waitOn(lock, 1000);
          }
        }
      }
    }

    if (next != null) {
      // The item stays on the queue. The same head is returned until removeJob() takes it off.
      runnable = next.getRunnable();
      String uid = next.getUniqueId();
      runnable.setUniqueId(uid);
    }

    return runnable;
  }

  /**
   * Return the API message id of the given item. If none is set and
   * <tt>allocate</tt> is true, a new id is allocated and persisted.
   *
   */
  public long getItemTime(String uniqueId, boolean allocate) {
    // -1 means no id has been assigned. The item must exist, because findItem()'s result is used
    // without a check.
    long apiMessageId = -1;

    synchronized (lock) {
      JobQueueItem jqi = findItem(uniqueId);
      apiMessageId = jqi.getApiMessageId();
      if (apiMessageId == -1 && allocate) {
        apiMessageId = ApiClient.nextApiMessageId();
        jqi.setApiMessageId(apiMessageId);

        if (!jqi.isTransient()) {
          DatabaseService.getInstance().saveStorable(jqi);
        }
      }
    }

    return apiMessageId;
  }

  public Object getIdleLock() {
    return idleLock;
  }

  public boolean isPaused() {
    return pauseCount.get() > 0;
  }

  /**
   * Move the current job to the end of the queue.
   *
   */
  public void moveToBack(Job r) {
    String uid = r.getQueueItemUid();

    synchronized (lock) {
      int n = items.size();
      for (int i = 0; i < n; i++) {
        JobQueueItem item = items.get(i);
        String itemUid = item.getUniqueId();
        if (itemUid.equals(uid)) {
          // Appending first leaves index i unchanged, so the remove on the next line drops the
          // original entry. The job order is not restamped.
          items.add(item);
          items.remove(i);
          break;
        }
      }
    }
  }

  /**
   * Pause the queue and, if the running job has the given type, wait for the
   * idle lock.
   */
  public void releaseIfCurrent(int jobType) {
    // Pauses without resuming, so the caller must call resume().
    notifyQueueChanged();

    Job current = processor.getCurrentJob();

    if (current != null) {
      if (current.getJobType() == jobType) {
        wakeIdleWaiters();
      }
    }
  }

  /**
   * Leaves the queue paused; the caller must call resume(), as waitUntilIdle() does in its finally
   * block.
   */
  public void signalAll() {
    notifyQueueChanged();
    wakeIdleWaiters();
  }

  public boolean waitUntilIdle() {
    final Object barrier = new Object();
    final AtomicBoolean done = new AtomicBoolean(false);

    signalAll();

    try {
      // The barrier is queued and the queue sorted while paused, so the processor cannot take a
      // job in the middle of the reorder.
      enqueueLoginBarrier(barrier, done);

      //
      // It is safe to re-shuffle the job queue as long as we have paused the
      // queue.
      //
      sortByPriority();
    } finally {
      resume();
    }

    synchronized (barrier) {
      // The barrier job is interactive and always runnable, so while it is queued it keeps idle
      // false unless its type is in the preference set. The loop ends when it runs, when the app
      // is offline (the login jobs cannot run; the logon goes on offline), or when an idle check
      // passes.
      while (!done.get()) {
        boolean idle = true;
        ExtendedHashSet<Integer> jobTypes = Preference2.getIntegerSet(45L);
        ArrayList<Job> jobs = getAllJobs();

        for (int i = 0; i < jobs.size(); i++) {
          Job r = jobs.get(i);

          int jt = r.getJobType();

          if (r.shouldRun()) {

            //
            // If any jobs with login set are on this queue, then we
            // are not idle.
            //
            if (r.isLoginRequired()) {
              idle = false;
            } else if (r.isInteractive() && !jobTypes.containsInt(jt)) {
              //
              // The user should be blocked from logging in until this task
              // is complete.
              //
              idle = false;
            }
          }
        }

        if (idle) {
          return true;
        }

        ConnectivityMonitor ks = AppState.getKeyStore();

        if (!ks.isOnline()) {
          return true;
        }

        // Rechecks at least once a second even if the barrier job is never run.
        ThreadUtils.waitOn(barrier, 1000);
      }

      return true;
    }
  }

  /**
   * Remove all jobs matching the given jobType and unique Id combination.
   *
   */
  public SmartList<Job> removeMatchingJobs(int jobType, String uniqueId) {
    SmartList<Job> all = new SmartList<>();

    synchronized (lock) {
      //
      // Walk through the list in reverse, deleting as we go.
      //
      for (int i = items.size() - 1; i >= 0; i--) {
        JobQueueItem item = items.get(i);

        if (item.getJobType() == jobType) {
          Job runnable = item.getRunnable();
          String juid = runnable.getUniqueId();

          if (uniqueId.equals(juid)) {
            items.remove(i);

            if (!item.isTransient()) {
              DatabaseService.getInstance().deleteStorable(item);
            }

            all.add(runnable);
          }
        }
      }
    }

    return all;
  }

  /**
   * Remove any jobs matching the given filter.
   *
   */
  public SmartList<Job> removeJobsMatching(RecordFilter2 filter) {
    synchronized (lock) {
      // findJobs() and removeJob() take lock again; this works because the lock is re-entrant, and
      // holding it makes find and remove one step.
      SmartList<Job> jobs = findJobs(filter);
      int n = jobs.size();

      for (int i = 0; i < n; i++) {
        Job r = jobs.get(i);
        removeJob(r);
      }

      return jobs;
    }
  }

  /**
   * Remove the given job from this queue. The job is removed by its queue item
   * ID.
   *
   */
  public void removeJob(Job r) {
    String uid = r.getQueueItemUid();

    synchronized (lock) {
      // Looked up by queue item uid, not by the job's own uid.
      JobQueueItem item = findItem(uid);
      items.remove(item);

      boolean persistOnFailure = r.isNotPersisted();

      //
      // Job is persistent. Remove from the database.
      //
      if (!persistOnFailure) {
        DatabaseService db = DatabaseService.getInstance();
        // The row is reloaded from the database, so the delete does not depend on the in-memory
        // item being found.
        JobQueueItem storedItem = (JobQueueItem) db.loadByUid(
            36, uid);

        if (storedItem != null) {
          boolean deleted = db.deleteStorable(storedItem);

          if (!deleted) {
            String runnableClassName = r.getClass().getName();

            String msg = "Failed to delete jobQueueItem " + uid
                + ", jobQueueRunnableClassName=" + runnableClassName;

            AppLogger.reportMessage(msg);
          }
        }
      }
    }
  }

  /**
   * Reload jobs from the database, restoring persisted jobs which are not already on this queue.
   *
   */
  public void reloadJobs() {
    DatabaseService db = DatabaseService.getInstance();
    // Reloaded items are appended in database order; their stored job order is not used to sort
    // them.
    ArrayList<JobQueueItem> dbItems = db.loadAllOfType(36);
    int n = dbItems.size();

    for (int i = 0; i < n; i++) {
      JobQueueItem jqi = dbItems.get(i);

      // Relies on JobQueueItem equality to skip items already in memory.
      if (!items.contains(jqi)) {
        int rornId = jqi.getJobType();
        String parameterXml = jqi.getXmlParameters();

        RecordConverter xf = FactoryProvider.getFactory();
        XmlTag parms = xf.decode(parameterXml);

        String juid = jqi.getUniqueId();
        Job r = JobQueueItem.createRunnable(rornId);

        // Items whose type yields no runnable are skipped in memory but stay in the database.
        if (r != null) {
          r.readFields(parms);
          r.setUniqueId(juid);
          jqi.setRunnable(r);

          checkDuplicateSave(r);
          items.add(jqi);
        }
      }
    }
  }

  public void addJob(Job r) {
    // -1 means no preset API message id.
    addJobWithDelay(r, -1);
  }

  /**
   * Mark the job with the given queue item unique id as having sent bytes,
   * and persist its parameters.
   * <p>
   * Note this is only currently enforced on SaveEntityJob items.
   *
   * @param uniqueId The unique id of the job record in the job queue.
   */
  public void setJobPending(String uniqueId) {
    synchronized (lock) {
      JobQueueItem jqi = findItem(uniqueId);
      // The item must exist. Jobs other than SaveEntityJob are left unchanged.
      Job r = jqi.getRunnable();

      if (r instanceof SaveEntityJob) {
        SaveEntityJob sr = (SaveEntityJob) r;
        sr.setHaveSentBytes(true);
        JobQueueItem.serializeParameters(sr, jqi);

        DatabaseService.getInstance().saveStorable(jqi);
      }
    }
  }

  public void addJobWithDelay(Job r, long nextApiMessageId) {
    boolean skipCheck = false;
    enqueue(r, nextApiMessageId, skipCheck);
  }

  public void start() {
    synchronized (lock) {
      String uid = getThreadInfo();

      if (startCallStack != null) {
        //
        // We really shouldn't be calling this twice.
        //
        AppLogger.logInfo("Previous call to PxJobQueue.start(): " + startCallStack);

        String msg = "Entered PxJobQueue.start() again! See Contact ref: 716865."
            + " Current stack trace, " + uid
            + "; previous call stack is above in this log.";

        AppLogger.reportWithMessage(msg, "Double PxJobQueue.start()");
      }

      startCallStack = uid + "\r\n\r\n" + AppLogger.currentStackDescription();

      started = true;

      // Each requeue goes to the head, so walking backwards keeps the original order. Pending A,
      // B, C are requeued as C, B, A, which leaves A, B, C at the front, ahead of the reloaded
      // items.
      for (int i = SmartList.sizeOrZero(pendingJobs) - 1; i >= 0; i--) {
        Job r = pendingJobs.get(i);
        requeue(r);
      }

      pendingJobs = null;

      if (!AppState.isPatientApp()) {
        reloadJobs();
      }
    }

    // Runs after lock is released.
    checkDirtyPatients();

    this.processor = new JobQueueProcessor(this);

    new Thread(this.processor, "Utility Job Processor").start();
  }

  /**
   * Add a job to the end of the queue. Before the queue is started, the job
   * is kept as a pending job.
   *
   */
  public void enqueue(Job r, long nextApiMessageId, boolean skipCheck) {
    synchronized (lock) {
      if (!started) {
        // Before start, the job is neither persisted nor duplicate-checked, and nextApiMessageId
        // is not kept.
        pendingJobs.add(r);

        return;
      }

      long seq = nextSequence();

      JobQueueItem item = JobQueueItem.createItem(r);
      item.setJobOrder(seq);

      if (nextApiMessageId >= 0) {
        item.setApiMessageId(nextApiMessageId);
      }

      persistJobItem(item, r);
      if (!skipCheck) {
        checkDuplicateSave(r);
      }

      items.add(item);

      // Equality logs the summary and reports only once, as the queue crosses 8000.
      if (items.size() == 8000) {
        AppLogger.logInfo(describeQueue());

        String msg = "The jobQueue has just reached its limit of 8000 jobs.";

        AppLogger.reportMessage(msg);
      }

      // Listeners run here while lock is still held. enqueueAll() runs them after releasing it.
      notifyListeners();
    }
  }

  /**
   * Unpause the queue. The pause counter is decremented and waiting threads
   * are woken.
   *
   */
  public void resume() {
    int n = pauseCount.decrementAndGet();

    // An unbalanced resume() drives the count negative. That is reported, and isPaused() then
    // reads false.
    if (n < 0) {
      String s = "Unpausing job queue but pause count is less than zero: " + n;
      AppLogger.reportMessage(s);
    }

    synchronized (lock) {
      // Wakes both takeNextJob() and waitUntilNotPaused().
      lock.notifyAll();
    }
  }

  /**
   * Add the job if it can't be found on the queue.
   *
   */
  public void addIfNotQueued(Job r) {
    int jobType = r.getJobType();

    // The check and the add happen in one hold of lock, so no other thread can add the same type
    // in between.
    synchronized (lock) {
      boolean professionalCode = false;

      if (!started) {
        professionalCode = !hasPendingJobType(jobType);
      } else {
        int n = countJobsOfType(jobType);
        professionalCode = (n == 0);
      }

      if (professionalCode) {
        addJob(r);
      }
    }
  }

  /**
   * Notify all listeners that the queue has changed.
   *
   */
  public void notifyListeners() {
    SmartList<Task2> ts = null;

    synchronized (listeners) {
      // The snapshot lets tasks change listeners while they run, without holding its monitor.
      ts = new SmartList<>(listeners);
    }

    int n = ts.size();

    for (int i = 0; i < n; i++) {
      ts.get(i).execute();
    }
  }

  /**
   * Put the given job back at the head of the queue.
   *
   */
  public void requeue(Job r) {
    requeueAll(SmartList.singleton(r));
  }

  /**
   * Requeue a collection of jobs at the head of the queue.
   *
   * @param all The jobs to requeue.
   */
  public void requeueAll(SmartList<Job> all) {
    boolean updateRemoteIds = false;
    enqueueAll(all, updateRemoteIds);
  }

  public void enqueueAll(
      SmartList<Job> in,
      boolean checkDuplicates) {
    synchronized (lock) {
      if (!started) {
        // Inserting at index 0 in reverse keeps the input order: in [A, B] with pending [X] gives
        // [A, B, X].
        for (int i = in.size() - 1; i >= 0; i--) {
          Job r = in.get(i);
          pendingJobs.add(0, r);
        }

        return;
      }

      // Same reverse walk onto the head: the jobs end up first, in input order.
      for (int i = in.size() - 1; i >= 0; i--) {
        Job r = in.get(i);
        addJobInternal(r, checkDuplicates);
      }
    }

    //
    // Notify queue listeners that the queue has changed.
    //
    notifyListeners();
  }

  /**
   * Get the next sequence ID by incrementing the in memory counter.
   *
   */
  protected long nextSequence() {
    // Static, so orders keep rising across reset(), starting from 0.
    return sequenceCounter.getAndIncrement();
  }

  public void waitUntilNotPaused() {
    synchronized (lock) {
      while (isPaused()) {
        ThreadUtils.waitOn(lock, 1000);
      }
    }
  }

  public boolean hasJob(final int jobType, final String uniqueId) {
    RecordFilter2 f = matchingJob(jobType, uniqueId);

    int n = this.countMatching(f);
    return (n > 0);
  }

  /**
   * Count the jobs of the given jobType on the queue.
   *
   */
  public int countJobsOfType(final int jobType) {
    return countMatching(new RecordFilter2() {
      @Override
      public boolean matches(Job obj) {
        return (obj.getJobType() == jobType);
      }
    });
  }

  public int countMatching(RecordFilter2 filter) {
    int n = 0;

    synchronized (lock) {
      n = items.size();
      int count = 0;

      for (int i = 0; i < n; i++) {
        Job r = items.get(i).getRunnable();

        if (filter.matches(r)) {
          count++;
        }
      }

      return count;
    }
  }

  /**
   * Return a copy of all jobs.
   *
   */
  public SmartList<Job> getAllJobs() {
    RecordFilter2 f = new RecordFilter2() {
      @Override
      public boolean matches(Job obj) {
        return true;
      }
    };

    return findJobs(f);
  }

  public SmartList<Job> getJobsOfType(final int jobType) {
    RecordFilter2 f = new RecordFilter2() {
      @Override
      public boolean matches(Job obj) {
        return (obj.getJobType() == jobType);
      }
    };

    return findJobs(f);
  }

  /**
   * Return true if the given entity is present in the job queue as a job which has sent
   * bytes.
   *
   */
  public boolean hasUnsavedJob(BaseEntity entity) {
    int recordId = entity.getRevision();
    String uniqueId = entity.getUniqueId();
    String suid = SaveEntityJob.jobUniqueId(recordId, uniqueId);

    synchronized (lock) {
      Job job = findJob(suid);

      if (job != null) {
        // Assumes any job found under this uid is a SaveEntityJob.
        SaveEntityJob sj = (SaveEntityJob) job;
        return sj.isHaveSentBytes();
      }
    }
    return false;
  }

  /**
   * Return a map, indexed by job type, of the number of items of that type in
   * the queue.
   *
   */
  public HashMap<Integer, Integer> countJobsByType() {
    HashMap<Integer, Integer> m = new HashMap<>();

    synchronized (lock) {
      int n = items.size();

      for (int i = 0; i < n; i++) {
        JobQueueItem ash = items.get(i);
        int ii = ash.getJobType();
        int cnt = 0;

        if (m.containsKey(ii)) {
          cnt = m.get(ii);
        }

        cnt = cnt + 1;
        m.put(ii, cnt);
      }
    }

    return m;
  }

  /**
   * Describe the jobs queued, counted by type.
   *
   */
  public String getQueueSummary() {
    StringBuilder sb = new StringBuilder();
    HashMap<Integer, Integer> m = countJobsByType();

    sb.append("\nJobs on main queue: ");

    // The order of the lines follows HashMap iteration, which is unordered.
    ArrayList<Integer> keys = new SmartList<>(m.keySet());

    for (int i = 0; i < keys.size(); i++) {
      int jt = keys.get(i);
      sb.append("\nJob ID [" + jt + "] - Count [" + m.get(jt) + "]");
    }

    return sb.toString();
  }
}
