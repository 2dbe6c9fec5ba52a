/*
 * WorkManager worker that rebuilds a PxJob from the id in its input data, gives it the application
 * context and returns its result. An id with no job cancels all work under that id's tag and
 * fails.
 */
package px.mw.android.jobService;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.clinical.AppState;
import app.clinical.Logger;

public class PxJobWorker extends Worker {

    public PxJobWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing id reads as -1, which create maps to null, leading to the cleanup branch.
        int jobId = getInputData().getInt(PxJobScheduler.JOB_ID_KEY, -1);
        PxJob pxJob = PxJob.create(jobId);

        if (pxJob == null) {
            Logger.log("Cleaning up job with id: " + jobId);
            WorkManager.getInstance().cancelAllWorkByTag(PxJob.tagFor(jobId));
            return Result.failure();
        }

        pxJob.setContext(getApplicationContext());

        if (AppState.isCoderMode()) {
            Logger.log("Running job: " + pxJob.getClass().getSimpleName());
        }

        return pxJob.runJob();
    }
}
