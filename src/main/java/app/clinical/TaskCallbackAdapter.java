/*
 * Bridges task callbacks to the UI: a start is passed to the current activity, and a completion is
 * posted to the main thread as a CompletionRunnable that carries the result to the consumer.
 */
package app.clinical;

import px.mw.android.PxApplication;
import px.mw.android.util.AppContextHelper;

final class TaskCallbackAdapter implements ResultListener
{
final Consumer consumer;

public void taskCompleted(final Object result, String taskId)
    {
    AppContextHelper.postOnMainThread(new CompletionRunnable(this, result));
    }

public void taskStarted(String taskId, String message)
    {
    PxApplication.getCurrentActivity().taskStarted(taskId, message);
    }

TaskCallbackAdapter(Consumer completion)
    {
    consumer = completion;
    }
}
