/*
 * Background job, enabled only in the patient app, that loads every patient unique id from the
 * database and hands them to Session.cachePatientIdsUpTo with the time from
 * AppState.getEncryptedKey().
 */
package app.clinical;

public final class RetrieveAllRecordsTask extends BaseJob {

	@Override
	public int execute() {
		DateTime minTime = AppState.getEncryptedKey();
		SmartList<String> allPatientIds = DatabaseService.getInstance().getPatientUniqueIds(0);
		Session.cachePatientIdsUpTo(allPatientIds, false, minTime);
		// Returns 0 whatever the caching did.
		return 0;
	}

	@Override
	public boolean isEnabled() {
		// Runs only in the patient app.
		return AppState.isPatientApp();
	}

	@Override
	public String getDescription() {
		return "Retrieving patient records for all patients on device";
	}

	@Override
	public int getTaskId() {
		return 121;
	}
}
