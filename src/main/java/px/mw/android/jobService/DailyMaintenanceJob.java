/*
 * Periodic job that deletes temporary files through AndroidFileHelper once a day, and only while
 * the battery is not low.
 */
package px.mw.android.jobService;

import androidx.work.ListenableWorker;

import px.mw.android.util.AndroidFileHelper;

public class DailyMaintenanceJob extends PxJob {

    @Override
    protected ListenableWorker.Result runJob() {
        AndroidFileHelper.deleteTempFiles(getContext());
        return ListenableWorker.Result.success();
    }

    @Override
    public int getJobId() {
        return PxJob.ID_DAILY_MAINTENANCE;
    }

    @Override
    public long getIntervalMillis() {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, well above the 15-minute floor for
        // periodic work.
        return 1000 * 60 * 60 * 24;
    }

    @Override
    public boolean isBatteryNotLowRequired() {
        return true;
    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

}
