/*
 * Base for background jobs run by PxJobWorker. create maps a stored id back to a job, and each
 * subclass supplies its id, interval and constraints. The WorkManager tag is derived from the id,
 * so the scheduler and the worker agree on it.
 */
package px.mw.android.jobService;

import android.content.Context;

import androidx.work.ListenableWorker;

import app.clinical.Logger;

public abstract class PxJob {

    //Current IDs
    public static final int ID_CONNECTED_SYNC = 1;
    public static final int ID_DAILY_MAINTENANCE = 4;

    /**
     * Null until setContext; PxJobWorker sets it before calling runJob.
     */
    private Context context = null;

    protected abstract ListenableWorker.Result runJob();

    public abstract int getJobId();

    public abstract long getIntervalMillis();

    public abstract boolean isNetworkRequired();

    public abstract boolean isBatteryNotLowRequired();

    public static PxJob create(int id) {
        switch (id) {
            case ID_CONNECTED_SYNC:
                return new ConnectedSyncJob();
            case ID_DAILY_MAINTENANCE:
                return new DailyMaintenanceJob();
            default:
                // Null is returned for any unknown id, but only ids above 5 are logged; 2, 3, 5
                // and negatives such as the worker's default -1 pass silently.
                if (id > 5) {
                    Logger.logWarning("Unexpected id: " + id);
                }
                break;
        }
        return null;
    }

    /**
     * For example, id 4 gives the tag PX_JOB_MK2_4.
     */
    public static final String tagFor(int id) {
        return "PX_JOB_MK2_" + id;
    }

    public final String getTag() {
        return tagFor(getJobId());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
