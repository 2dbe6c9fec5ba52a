/*
 * Main-thread step after a task ends: it closes the progress dialog tagged for the task, then
 * posts a ResultRunnable so the consumer gets the result afterwards.
 */
package app.clinical;

import px.mw.android.PxApplication;
import px.mw.android.util.AppContextHelper;

class CompletionRunnable implements Runnable
{
final TaskCallbackAdapter adapter;
final Object result;

public void run()
    {
    PxApplication.getCurrentActivity().dismissProgressDialogAndInvalidateMenu("PxBackgroundSlowTaskUtilAndroid");
    AppContextHelper.postOnMainThread(new ResultRunnable(this));
    }

CompletionRunnable(TaskCallbackAdapter cb, Object obj)
    {
    adapter = cb;
    result = obj;
    }
}
