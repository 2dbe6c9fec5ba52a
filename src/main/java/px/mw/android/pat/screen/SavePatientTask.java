/*
 * When run as a background task, it saves the session's current patient through
 * Session.savePatientThenRun. It passes a PostSaveRunnable carrying this task's owner and action,
 * plus a runnable that warns "Failed to save data."; run always returns null.
 */
package px.mw.android.pat.screen;

import px.mw.android.screen.util.ViewUtils;

import app.clinical.Callable;
import app.clinical.Session;

class SavePatientTask implements Callable {
	final PatientScreenBase owner;
	final PatientScreenBase.PostSaveAction action;
	
	SavePatientTask(PatientScreenBase owner, PatientScreenBase.PostSaveAction action) {
		this.owner = owner;
		this.action = action;
	}
	
	@Override
	public Object run() {
		Session.savePatientThenRun(Session.getCurrentPatient(), true, new PostSaveRunnable(this), new Runnable() {
			
			@Override
			public void run() {
				ViewUtils.logWarningAndShow("Failed to save data.");				
			}
		});
		return null;
	}
}
