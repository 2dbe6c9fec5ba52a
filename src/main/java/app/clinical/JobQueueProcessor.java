/*
 * Runs jobs from a JobQueue one at a time, in a loop that ends once setRunning(false) is seen.
 * Each pass waits while the queue is paused, takes the next job under the queue's idle lock, and
 * either runs it or drops it if shouldRun is false. It then notifies the queue's listeners and
 * sleeps 2000 ms when the status asks for a retry. The static jobHooks must be set before any job
 * runs: onAdded produces the run status, and onUpdated and onRemoved bracket it. A status of 0
 * removes the job, 2 moves it to the back of the queue, and 1 leaves it in place.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

/**
 * Servicing job queue on a background thread.
 */
public final class JobQueueProcessor implements Runnable
{
    private JobQueue jobQueue = null;
    private Job currentJob = null;
    /**
     * Declared volatile so that a setRunning(false) call from another thread is seen by the loop
     * in run.
     */
    private volatile boolean running = true;
    private static ChangeListener jobHooks = null;

    public JobQueueProcessor(JobQueue jobQueue)
    {
        this.jobQueue = jobQueue;
    }

    private String describeRetry(int retryStatus, Job currentJob, String currentJobName)
    {
        if (retryStatus == 0)
            return "never";
        else if (retryStatus == 1)
            return "immediately";
        else if (retryStatus == 2)
            return "later";
        else
        {
            // With a null job (an empty queue, status -1), the unhandled status is not reported.
            if (currentJob != null)
                AppLogger.reportMessage("Unhandled retry status [" + retryStatus + "] for job [" + currentJobName + "]");
            return "at an unknown time";
        }
    }

    private void sleepBeforeRetry(int retryStatus, Job currentJob)
    {
        String currentJobName;
        if (currentJob != null)
            currentJobName = currentJob.getClass().getName() + " - " + currentJob.getDescription() + " (UID: " + currentJob.getUid() + ")";
        else
            currentJobName = "unknown job";

        String log = "Sleeping for 2000ms before retrying failed job [" + currentJobName + "] "
            + describeRetry(retryStatus, currentJob, currentJobName);

        // 1 = retry immediately, 2 = retry later, anything else = don't retry
        if (retryStatus == 1 || retryStatus == 2)
        {
            // Only every 10th repeat of the message is logged. A non-retry status clears the
            // repeat tracking for the message instead.
            AppLogger.logEveryNth(log, 10);
            ThreadUtils.sleep(2000L);
        }
        else
            AppLogger.removeRepeatKey(log);
    }

    public static void setJobHooks(ChangeListener hooks)
    {
        jobHooks = hooks;
    }

    private int runJob(Job job)
    {
        Logger.log("About to run job [" + job.getName() + "].");
        long t = System.currentTimeMillis();
        jobHooks.onUpdated(job);
        int runResult;
        // currentJob is never cleared, so getCurrentJob keeps returning the last job started.
        currentJob = job;
        runResult = jobHooks.onAdded(job);

        // Status 1 leaves the job where it is, so it can be taken again after the 2000 ms sleep.
        if (runResult == 0)
            jobQueue.removeJob(job);
        else if (runResult == 2)
            jobQueue.moveToBack(job);

        jobHooks.onRemoved(job);
        t = System.currentTimeMillis() - t;
        Logger.log("Finished running job [" + job.getName() + "]. Status: " + runResult + ". " +
            "Took " + t + " millis to run.");
        return runResult;
    }

    @AutoreleasePool
    private void processNextJob()
    {
        Job nextJob = null;
        try
        {
            jobQueue.waitUntilNotPaused();

            int runResult = -1;
            // Taking and running the job both happen inside the idle lock, so other code
            // synchronizing on it waits until the job finishes.
            synchronized (jobQueue.getIdleLock())
            {
                nextJob = jobQueue.takeNextJob();

                if (nextJob != null)
                {
                    if (nextJob.shouldRun() == true)
                        runResult = runJob(nextJob);
                    else
                    {
                        runResult = 0;
                        jobQueue.removeJob(nextJob);
                    }
                }
            }

            if (nextJob != null)
                jobQueue.notifyListeners();
            // When the queue is empty, runResult stays -1, so there is no sleep and the next pass
            // starts right away.
            sleepBeforeRetry(runResult, nextJob);
        }
        catch (Throwable e)
        {
            AppLogger.logThrowable(e);
            // Any Throwable removes the job, so a job that keeps throwing is not taken again.
            if (nextJob != null) jobQueue.removeJob(nextJob);
        }
    }

    public Job getCurrentJob()
    {
        return currentJob;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    @Override
    public void run()
    {
        while (running)
            processNextJob();

        // Normally only happens if running is set to false
        Logger.log("Job queue processor stopped");
    }
}
