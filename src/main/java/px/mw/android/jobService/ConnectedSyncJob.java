/*
 * One-off job that needs a network connection and succeeds once a server time check request goes
 * through; a failed check asks WorkManager to retry later.
 */
package px.mw.android.jobService;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import app.clinical.ApiClient;
import app.clinical.ServerTimeCheckRequest;

public final class ConnectedSyncJob extends PxJob {

    @NonNull
    @Override
    public ListenableWorker.Result runJob() {
        if (ApiClient.send(new ServerTimeCheckRequest()).isSuccess()) {
            // Cancels every request with this job's tag, so no other queued copy of the sync runs
            // again after this success.
            WorkManager.getInstance().cancelAllWorkByTag(getTag());
            return ListenableWorker.Result.success();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    @Override
    public int getJobId() {
        return PxJob.ID_CONNECTED_SYNC;
    }

    @Override
    public long getIntervalMillis() {
        // A non-positive interval schedules a one-off job
        return -1L;
    }

    @Override
    public boolean isBatteryNotLowRequired() {
        return false;
    }

    @Override
    public boolean isNetworkRequired() {
        return true;
    }

}
