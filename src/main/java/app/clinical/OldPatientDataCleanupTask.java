/*
 * Background job that removes stored data belonging to patients no longer held. execute reads the
 * id list of entity 0 as the current patient set. It then deletes non-dirty cached entries of
 * entity 50 whose cache key names an absent patient. Finally it deletes entity 55 rows whose ids
 * are not in the set. register queues a new instance on the shared job queue.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class OldPatientDataCleanupTask extends BaseJob {

	/** Queues this cleanup job. */
	public static void register() {
		JobQueue queue = JobQueue.getInstance();
		queue.addJob(new OldPatientDataCleanupTask());
	}

	private void cleanPatientCache(Set<String> patientIds) {
		DatabaseService db = DatabaseService.getInstance();
		HashMap<String, SmartList<String>> patientCache = db.getStringMap(50);

		for (String key : patientCache.keySet()) {
			// Keys are colon-separated, with a type field followed by an identifier. Only types
			// "3" and "2" are checked, and keys with fewer than two fields or an empty identifier
			// are skipped. Example: for "3:abc" with abc absent from patientIds, its entries are
			// collected for deletion.
			SmartList<String> keySplit = StringUtils.split(key, ":");

			if (keySplit.size() < 2) {
				continue;
			}

			String identifierType = keySplit.first();
			if (!identifierType.equals("3") && !identifierType.equals("2")) {
				continue;
			}

			String identifier = keySplit.get(1);
			if (StringUtils.isEmpty(identifier)) {
				continue;
			}

			if (!patientIds.contains(identifier)) {
				SmartList<String> cachedDataIdsToDelete = new SmartList<String>();
				ArrayList<String> uniqueIds = patientCache.get(key);

				for (int i = 0; i < uniqueIds.size(); i++) {
					String uniqueId = uniqueIds.get(i);
					CachedData cachedData = (CachedData)db.getCachedEntity(50, uniqueId);
					// Dirty entries and ids with no entry are never collected; deleteCachedData
					// looks each entry up again and repeats the dirty check before deleting.
					if (cachedData != null && !cachedData.getDirty()) cachedDataIdsToDelete.add(uniqueId);
				}
				deleteCachedData(cachedDataIdsToDelete);
			}
		}
	}

	/**
	 * Deletes the rows of entity 55 whose ids are not among the given patient ids.
	 * @param patientIds
	 */
	private void deleteUnreferenced(Set<String> patientIds) {
		DatabaseService db = DatabaseService.getInstance();
		ArrayList<String> uniqueIds = db.getIdList(55);
		SmartList<String> toDelete = new SmartList<String>();

		for (int i = 0; i < uniqueIds.size(); i++) {
			String uniqueId = uniqueIds.get(i);
			if (!patientIds.contains(uniqueId)) toDelete.add(uniqueId);
		}
		// Skips the batch delete when every row is still referenced.
		if (!CollectionUtils.isNullOrEmpty(toDelete)) {
			db.deleteInBatches(toDelete, 55);
		}

	}

	private void deleteCachedData(SmartList<String> cachedDataIdsToDelete) {
		DatabaseService db = DatabaseService.getInstance();

		for (int i = 0, size = cachedDataIdsToDelete.size(); i < size; i++) {
			String uniqueId = cachedDataIdsToDelete.get(i);
			CachedData cachedData = (CachedData)db.getCachedEntity(50, uniqueId);
			if (cachedData != null && !cachedData.getDirty()) {
				db.delete(cachedData);
				AppLogger.logInfo("Deleting PxPatientCachedData uniqueId = " + cachedData.getUniqueId());
			}
		}
	}

	/* Removes data of patients that are no longer stored. */
	@Override
	public int execute () {
		// The patient ids are read once, so both passes compare against the same set.
		Set<String> patientIds = new HashSet<String>(DatabaseService.getInstance().getIdList(0));
		cleanPatientCache(patientIds);
		deleteUnreferenced(patientIds);
		return 0;
	}

	@Override
	public int getTaskId () {
		return 118;
	}

	public String getDescription() { return "Deleting old patient data";}

	@Override
	public boolean isBackground () {
		return true;
	}
}
