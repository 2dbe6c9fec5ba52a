package app.clinical;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;

/** <code>BackgroundTaskFragment</code> is a retained <i>fragment</i> that executes a <i>task</i> in the background.
	Unless a callback is set, the hosting Activity must implement {@link ResultListener}.
*/

public abstract class BackgroundTaskFragment<Params, Progress, Result> extends Fragment implements TaggedItem {
	/**
	 * Runs doInBackground off the main thread. It is started from onCreate, which runs only once
	 * for this retained instance, so the task is not restarted when the Activity is recreated.
	 */
	private TrackedAsyncTask<Params, Progress, Result> executor = new TrackedAsyncTask<Params, Progress, Result>(this);

	/** Parameter passed when executing task. */
	private Params[] params = null;

	/** Holds Activity that implements callback, set in onAttach(). */
	private ResultListener<Result> callback = null;

	/** Name of the task currently running */
	private String taskName = null;

	/** If true, a callback has been provided and we shouldn't query the Activity for one */
    private boolean hasCallback = false;
    
    private String screenId = null;

    /** If true, the callback is told when the task starts. */
    private boolean notifyStarted = false;
    
	/** Creates an instance of this task fragment with the given task.
		@param params will be passed to the task upon execution. */
	public BackgroundTaskFragment (String taskName, Params ...params) {
		// Stored here and handed to the executor in onCreate, not when the fragment is built.
		this.taskName = taskName;
		this.params = params;
	}
	
	/**
	 * Runs the work in a background task fragment.
	 * @param work The task that needs to happen
	 * @param progressDialogMessage Name of the task
	 * @param fragmentTag The tag that uniquely identifies this background task or process. This prevents duplicates.
	 * @param activity The current Activity
	 */
	public static void runTask (Callable work, String progressDialogMessage, String fragmentTag, BaseActivity activity) {
		runTask(work, progressDialogMessage, fragmentTag, activity, null);
	}
	
	/** Run a task with a callback */
	public static void runTask (Callable work, String progressDialogMessage, String fragmentTag, BaseActivity activity, ResultListener callback) {
		CallbackAction callbackAction = new CallbackAction(progressDialogMessage, work);

		// Only a non-null callback is passed on. Otherwise the listener comes from the hosting
		// Activity.
		if (callback != null) {
			callbackAction.setCallback(callback);
		}

		// The tag keeps a second run with the same tag from starting while one is still running.
		BaseActivity.runSlowTaskIfNotAlreadyRunning(callbackAction, activity.getFragmentManager(), fragmentTag);

		return;
	}

	/** Re-syncs the specified patient. */
	public static void resyncPatient (final String patientIdToSync, final String updatedItemXmlString) {
		Callable work = new Callable () {
			public Object run () {
				AppLogger.logInfo("Re-syncing patient " + patientIdToSync);

				ConsultationLinkState consultationLinkState = Session.retrieve(patientIdToSync, null, 2);

				// A null or blank item string adds no warning to the result.
				if (!StringUtils.isNullOrBlank(updatedItemXmlString)) {
					consultationLinkState.addWarning(updatedItemXmlString);
				}

				return consultationLinkState;
			}
		};

        // The current Activity supplies both the message string and the fragment manager, so it
        // must be non-null here.
        BaseActivity activity = PxApplication.getCurrentActivity();
        BackgroundTaskFragment.runTask(work, activity.getString(R.string.pxbackgroundtaskfragment_patient_resync), "px.mw.android.patient_record_resync_patient", activity);
	}

	public String getDebugName() {return screenId;}
	
	/**
	 * Returns the name of the task set in the constructor.
	 */
	public String getTaskName () {return taskName;}
	
	/**
	 * Returns the Callback to ResultListener.
	 * @return Returns the Callback to ResultListener.
	 */
	public ResultListener<Result> getCallback () {return callback;}
	
	/** Sets the callback to which results will be posted. If provided, <code>BackgroundTaskFragment</code> will
		not query the registered parent Activity for a callback. */
	public void setCallback(ResultListener callback){
		// A null callback is ignored. The earlier callback stays, and the Activity lookup in
		// onAttach still applies if none was set.
		if(callback == null){
			return;
		}
		
		// This flag stops onAttach from replacing this callback and onDetach from clearing it.
		this.hasCallback = true;
		this.callback = (ResultListener<Result>)callback;
	}
	
	/** Removes this fragment from the fragment manager. */
    protected void removeFragment () {
        FragmentManager fragmentManager = getFragmentManager();

		// There is no manager when the fragment is not attached, so there is nothing to remove.
		if (fragmentManager == null) {
			AppLogger.logInfo("Tried to remove background task fragment from the fragment manager but it doesn't exist.");
			return;
		}

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        // Allowing state loss lets removal go ahead after the Activity has saved its state, where
        // a plain commit throws IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

	public abstract Result doInBackground(Params ...params);
	
	public void setNotifyStarted (boolean toNotify) {
		notifyStarted = toNotify;
	}

	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The callback must be non-null by now: either it was set through setCallback or it is the
		// Activity from onAttach.
		if (notifyStarted) callback.taskStarted(taskName, getTag());
	}
	
	/**
	 * If no callback was set, the Activity must implement ResultListener, or the cast throws
	 * ClassCastException.
	 */
	public void onAttach(final Activity activity){
		super.onAttach(activity);

		// only find parent if one wasn't provided via a setter
		if (!this.hasCallback) callback = (ResultListener)activity;
	}

	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment and its running task across Activity
		// recreation.
		setRetainInstance(true);
		executor.execute(params);
	}

	public void onDetach () {
		// Dropping the Activity reference avoids holding on to a destroyed Activity.
		super.onDetach();
		// release the Activity used as callback, unless one was set with setCallback()
		if (!this.hasCallback) callback = null;
	}

}
