/*
 * Turns PxJob instances into WorkManager requests for PxJobWorker, each tagged with the job's tag,
 * limited by its constraints and carrying its id as input data. reschedule either cancels existing
 * work and enqueues at once, or first checks on a background executor that all work under the tag
 * has finished. rescheduleAll takes the second path for every job the application lists.
 */
package px.mw.android.jobService;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import px.mw.android.PxApplication;

import app.clinical.Logger;

public class PxJobScheduler {

    public static final String JOB_ID_KEY = "PxJobSchedulerAndroid.JobId";

    private static final PxJobScheduler INSTANCE = new PxJobScheduler();

    private PxJobScheduler() {
    }

    /**
     * The id in the input data is the only link between a request and its job class, since the
     * worker class is always PxJobWorker.
     */
    private void enqueueJob(WorkManager workManager, PxJob job) {
        String tag = job.getTag();
        long interval = job.getIntervalMillis();
        Data data = buildInputData(job);
        Constraints constraints = buildConstraints(job);
        WorkRequest.Builder workBuilder;

        // Zero or negative intervals, such as ConnectedSyncJob's -1, give a one-off request.
        if (interval <= 0L) {
            workBuilder = new OneTimeWorkRequest.Builder(PxJobWorker.class);
        } else {
            // Only a warning; the request is still built with the shorter period.
            if (interval < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
                Logger.logWarning(job.getClass().getSimpleName() + " running with an interval of less than 15 minutes. This won't work (it will run every 15 minutes instead).");
            }

            workBuilder = new PeriodicWorkRequest.Builder(PxJobWorker.class, interval, TimeUnit.MILLISECONDS);
        }

        workBuilder.addTag(tag);
        workBuilder.setConstraints(constraints);
        workBuilder.setInputData(data);

        WorkRequest request = workBuilder.build();

        workManager.enqueue(request);
    }

    /**
     * Enqueues the job only if no work under its tag is still unfinished; otherwise nothing is
     * scheduled and the existing work stays as it is.
     */
    private void scheduleAfterFinished(final PxJob job) {
        final WorkManager workManager = WorkManager.getInstance();
        final ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfosByTag(job.getTag());
        // A new single-thread executor runs the listener so future.get() does not block the
        // caller; it is shut down in finally after the one check.
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        future.addListener(new Runnable() {

            @Override
            public void run() {
                try {
                    List<WorkInfo> list = future.get();
                    // An empty list counts as finished, so a job that was never scheduled is
                    // enqueued.
                    boolean finished = true;

                    for (int i = 0; i < list.size(); i++) {
                        WorkInfo info = list.get(i);

                        if (!info.getState().isFinished()) {
                            finished = false;
                            break;
                        }
                    }

                    if (finished) {
                        enqueueJob(workManager, job);
                    }
                } catch (Exception e) {
                    // Any failure, from the future or from enqueueing, is only logged and the job
                    // stays unscheduled.
                    Logger.logError(e);
                } finally {
                    executor.shutdown();
                }
            }
        }, executor);
    }

    public static PxJobScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * A job that asks for neither constraint gets default constraints with no requirement.
     */
    protected Constraints buildConstraints(PxJob job) {
        Constraints.Builder builder = new Constraints.Builder();

        if (job.isNetworkRequired()) {
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
        }

        if (job.isBatteryNotLowRequired()) {
            builder.setRequiresBatteryNotLow(true);
        }

        Constraints constraints = builder.build();

        return constraints;
    }

    protected Data buildInputData(PxJob job) {
        int jobId = job.getJobId();
        Data.Builder builder = new Data.Builder();

        builder.putInt(JOB_ID_KEY, jobId);

        return builder.build();
    }

    /**
     * With ignoreRunningWorkers true, all work under the tag is cancelled first, so a running or
     * pending instance is replaced; with false, the job is added only when nothing under the tag
     * is unfinished.
     */
    public void reschedule(PxJob job, boolean ignoreRunningWorkers) {
        if (ignoreRunningWorkers) {
            WorkManager workManager = WorkManager.getInstance();
            workManager.cancelAllWorkByTag(job.getTag());

            enqueueJob(workManager, job);
        } else {
            scheduleAfterFinished(job);
        }
    }

    /**
     * Reschedule all the jobs
     */
    public void rescheduleAll() {
        // Passes false for each job, so jobs that already have unfinished work are not duplicated.
        ArrayList<PxJob> jobs = PxApplication.getInstance().getJobServices();

        for (int i = 0; i < jobs.size(); i++) {
            reschedule(jobs.get(i), false);
        }
    }

}
