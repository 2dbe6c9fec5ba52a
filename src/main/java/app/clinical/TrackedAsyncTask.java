/*
 * Each callback is logged through logSlow at start and finish. The task is marked started before
 * execution and unmarked after it. The callback receives the result and tag, and the fragment is
 * removed before the active count drops.
 */
package app.clinical;

import android.os.AsyncTask;

/**
 * Forwards AsyncTask callbacks to the fragment and counts unnamed tasks in
 * BackgroundTask2.activeTaskCount.
 */
public final class TrackedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private BackgroundTaskFragment<Params, Progress, Result> task = null;

    public TrackedAsyncTask(BackgroundTaskFragment<Params, Progress, Result> aTask) {
        task = aTask;
    }

    @Override
    protected Result doInBackground(Params... params) {
        BackgroundTask2.logSlow(task, "Started");
        return task.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        BackgroundTask2.logSlow(task, "Finished (pending completion handler)");
        // Clears the started flag before the callback runs, so the callback sees the task as no
        // longer running.
        task.setNotifyStarted(false);
        TaskListener callback = task.getCallback();
        if (callback != null) {
            callback.taskCompleted(result, task.getTag());
        }
        task.removeFragment();
        // This condition matches the increment in onPreExecute, so only unnamed tasks change the
        // count.
        if (StringUtils.isEmpty(task.getTaskName())) {
            BackgroundTask2.activeTaskCount--;
        }
        BackgroundTask2.logSlow(task, "Finished");
    }

    @Override
    protected void onPreExecute() {
        task.setNotifyStarted(true);
        if (StringUtils.isEmpty(task.getTaskName())) {
            BackgroundTask2.activeTaskCount++;
        }
    }
}
