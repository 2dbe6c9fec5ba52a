package app.clinical;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.screen.widget.PxButton;

/**
 * Handles the execution of a background task on behalf of any
 * {@link ResultListener} instance.
 *
 * @param <Params>   the type of the parameters to the task
 * @param <Progress> the type of the progress units published during the
 *                   background computation
 * @param <Result>   the type of the result of the background computation
 */
public abstract class BackgroundTask2<Params, Progress, Result> extends Fragment implements TaggedItem {

	/**
	 * Counts running tasks that have no tag. Tagged tasks adjust the button-disable count instead,
	 * so each task affects only one of the two counters.
	 */
	public static int activeTaskCount = 0;
	private Params[] params = null;
	private BackgroundTask<Params, Progress, Result> asyncTask = new BackgroundTask<>(this);
	private String taskTag = null;

	@IdRes
	private int refreshLayoutId = -1;

	private ResultListener taskOwner = null;
	private String debugName = null;
	private String creationStack = AppLogger.currentStackDescription();
	private DateTime creationTime = DateTime.now();

	/**
	 * A non-empty lock disables PxButtons. finish(), or a rejected duplicate in
	 * executeWithManager, must decrement the count exactly once.
	 */
	public BackgroundTask2(String lock, Params... parameters) {
		this.taskTag = lock;
		this.params = parameters;
		if (!StringUtils.isEmpty(lock)) {
			PxButton.incrementDisabledCount();
		}
	}

	/**
	 * Logs a message about a background task that might be running slower than we
	 * might expect.
	 */
	public static void logSlow(TaggedItem task, String message) {
		// Falls back to the fragment tag when no debug name was set.
		String debugName = task.getDebugName();
		if (StringUtils.isEmpty(debugName)) {
			debugName = task.getTag();
		}
		Logger.log("Slow task [" + debugName + "]: " + message);
	}

	public static void start(Callable callable, String title, String tag, AppCompatActivity owner, ResultListener listener,
			String debugName) {
		BackgroundTask2 task = new ActionFunction(title, callable);
		task.setDebugName(debugName);
		task.setOwner(listener);
		BackgroundTask2.executeOn(task, owner, tag);
	}

	private SwipeRefreshLayout findRefreshLayout() {
		// Returns null when the owner is neither an activity nor a fragment, or when the fragment
		// has no view yet.
		ResultListener listener = this.getOwner();
		if (listener instanceof Activity) {
			Activity activity = (Activity) listener;
			return (SwipeRefreshLayout) activity.findViewById(refreshLayoutId);
		} else if (listener instanceof Fragment) {
			Fragment fragment = (Fragment) listener;
			View view = fragment.getView();
			if (view == null) {
				return null;
			} else {
				return (SwipeRefreshLayout) view.findViewById(refreshLayoutId);
			}
		} else {
			return null;
		}
	}

	/**
	 * Gets the holder of this background task. If we don't actively have an owner
	 * set, assume that the parent is this owner. If we don't have a parent, assume
	 * that the activity is the owner.
	 */
	private ResultListener getOwner() {
		ResultListener owner;
		if (this.taskOwner != null) {
			owner = this.taskOwner;
		} else {
			Fragment headFragment = this.getParentFragment();
			if (headFragment != null) {
				owner = (ResultListener) headFragment;
			} else {
				Activity ownerActivity = this.getActivity();
				owner = (ResultListener) ownerActivity;
			}
		}
		return owner;
	}

	public static void executeOn(BackgroundTask2 task, AppCompatActivity activity, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		executeWithManager(task, fm, tag);
	}

	/**
	 * Allows one task per fragment tag. If a task with the same tag is still running, the new task
	 * is never added, so it never executes; its button lock is released and the clash is reported.
	 * A finished task with that tag is replaced. commitNowAllowingStateLoss lets a task start even
	 * after the activity saved its state.
	 */
	public static void executeWithManager(BackgroundTask2 task, FragmentManager fm, String tag) {
		BackgroundTask2 previous = (BackgroundTask2) fm.findFragmentByTag(tag);
		if (previous == null) {
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment fragment = (Fragment) task;
			transaction.add(fragment, tag);
			transaction.commitNowAllowingStateLoss();
		} else if (previous.isRunning()) {
			if (!StringUtils.isEmpty(task.getTaskTag())) {
				PxButton.decrementDisabledCount();
			}

			Logger.logAll("Previous background task creation stack:\n", previous.creationStack);
			Logger.logAll("Previous background task creation time: ", previous.creationTime.toLogString());
			String oldName = previous.getDebugName();
			String newName = task.getDebugName();
			String msg = "Not running task because it's already running. Tag=[" + tag + "], Old DebugName=[" + oldName
					+ "], New DebugName=[" + newName + "]";
			String abbr = "Old=[" + oldName + "], New=[" + newName + "]";
			AppLogger.reportWithMessage(msg, abbr);
		} else {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(previous);
			Fragment fragment = (Fragment) task;
			transaction.add(fragment, tag);
			transaction.commitNowAllowingStateLoss();
		}
	}

	private void setRefreshing(boolean value) {
		SwipeRefreshLayout srl = this.findRefreshLayout();
		if (srl != null) {
			srl.setRefreshing(value);
		}
	}

	/**
	 * Does the actual work of this background task. This needs to be
	 * overridden in subclasses.
	 *
	 * @param params Optional extra parameters needed for the task.
	 * @return The result of the task.
	 */
	public abstract Result runInBackground(Params... params);

	@Override
	public String getDebugName() {
		return this.debugName;
	}

	public String getTaskTag() {
		return this.taskTag;
	}

	public boolean isRunning() {
		AsyncTask.Status status = this.asyncTask.getStatus();
		return status == AsyncTask.Status.RUNNING;
	}

	/**
	 * Re-enables buttons and stops the refresh spinner before the owner's completion handler runs.
	 * activeTaskCount is decremented under the same no-tag condition that begin() used.
	 */
	public void finish(Result result) {
		if (!StringUtils.isEmpty(this.taskTag)) {
			PxButton.decrementDisabledCount();
		}

		this.setRefreshing(false);
		logSlow(this, "Finished (pending completion handler)");
		TaskListener listener = this.getOwner();
		if (listener != null) {
			String tag = this.getTag();
			listener.taskCompleted(result, tag);
		}

		if (StringUtils.isEmpty(this.taskTag)) {
			activeTaskCount--;
		}
		logSlow(this, "Finished");
	}

	public void begin() {
		boolean flag = StringUtils.isEmpty(this.taskTag);
		if (flag) {
			activeTaskCount++;
		}

		this.setRefreshing(true);
	}

	/**
	 * Sets a debug name for this task, shown in logs.
	 *
	 * @param name The debugName for the activity to show in the logs.
	 */
	public void setDebugName(String name) {
		this.debugName = name;
	}

	/**
	 * A retained task outlives lifecycle objects, so these are only warned about; the reference is
	 * still kept.
	 */
	public void setOwner(ResultListener listener) {
		if (listener instanceof LifecycleOwner) {
			String name = listener.getClass().getName();
			Logger.logWarning(
					"Having a background task reference a lifecycle object that could be destroyed on configuration changes. This is wrong.  Class: " + name);
		}
		this.taskOwner = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean active = this.isRunning();
		if (active) {
			ResultListener owner = this.getOwner();
			owner.taskStarted(taskTag, this.getTag());
			this.setRefreshing(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Because the fragment is retained, onCreate is not called again on rotation, so the
		// AsyncTask is executed only once. A second execute() would throw IllegalStateException.
		super.onCreate(savedInstanceState);

		// retain this fragment on screen rotations
		this.setRetainInstance(true);

		this.asyncTask.execute(this.params);
	}
}
