package app.clinical;

import androidx.fragment.app.FragmentManager;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AppContextHelper;

/**
 * Android implementation of {@link TaskHandler}
 */
public class BackgroundTaskUtilAndroid implements TaskHandler
{
public boolean isBusy()
    {
    // Assumes a current activity exists when the check runs.
    FragmentManager fragmentManager = PxApplication.getCurrentActivity().getSupportFragmentManager();
    // This tag is shared with runWithProgress and the dismissal in CompletionRunnable, so only one
    // such task can be found by it at a time.
    BackgroundTask2 task = (BackgroundTask2) fragmentManager.findFragmentByTag("PxBackgroundSlowTaskUtilAndroid");
    return task != null && task.isRunning();
    }

public <T> void runWithProgress(Provider<T> job, Consumer<T> completion, String title, String message)
    {
    BackgroundTask2.start(job::get, title, "PxBackgroundSlowTaskUtilAndroid", PxApplication.getCurrentActivity(), createTaskListener(completion), message);
    }

/**
 * Create a new listener which takes a consumer object.
 *
 * @param completion the consumer to be called when the task is completed
 * @param <T>        the input object provided to the consumer
 *
 * @return a new task listener
 */
public static <T> ResultListener createTaskListener(Consumer<T> completion)
    {
    return new TaskCallbackAdapter(completion);
    }

public <T> void runSilently(Provider<T> job, Consumer<T> completion, String title)
    {
    // Still shows progress, with "please wait" as the title and the caller's title as the message.
    runWithProgress(job, completion, AppContextHelper.getStringById(R.string.please_wait), title);
    }

public void show(String message)
    {
    }

public boolean hasActiveTask()
    {
    // Reports true while any task is active, whichever task it is.
    return BackgroundTask2.activeTaskCount > 0;
    }
}
