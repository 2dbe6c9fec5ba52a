/*
 * Runs a save task's post-save action through the task's owning activity.
 */
package px.mw.android.pat.screen;

class PostSaveRunnable implements Runnable {
	final SavePatientTask task;

	PostSaveRunnable(SavePatientTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.owner.doPostSaveTasksOnUiThread(task.action);
	}
}
