/*
 * Adapts a BackgroundTask2 to AsyncTask by forwarding its three callbacks: begin before the work,
 * runInBackground on the worker thread, and finish with the returned result.
 */
package app.clinical;

import android.os.AsyncTask;

public final class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
  /**
   * Must be non-null, since every callback dereferences it.
   */
  private BackgroundTask2<Params, Progress, Result> task = null;

  public BackgroundTask(BackgroundTask2<Params, Progress, Result> t)
  {
    task = t;
  }

  @Override
  protected Result doInBackground(Params... params)
  {
    BackgroundTask2.logSlow(task, "Started");

    return task.runInBackground(params);
  }

  @Override
  protected void onPostExecute(Result result)
  {
    task.finish(result);
  }

  @Override
  protected void onPreExecute()
  {
    task.begin();
  }
}
