package app.clinical;

import java.util.ArrayList;

/**
 * Caches the reports that are referenced by locally stored items, 
 * fetching those that are missing or out of date.
 */
public final class CacheReferencedReportsJob extends BaseJob {

	private boolean fixedKeysOnly = false;

	/**
	 * Requests the reports listed in <i>idsToSubmit</i> from the server
	 * so that they get cached. Returns false on an unexpected server status.
	 *  
	 * @param idsToSubmit
	 * @return
	 */
	private boolean submitReports(SmartList<String> idsToSubmit) {
		GetClinicalReportsRequest submitReq = new GetClinicalReportsRequest(idsToSubmit);
		int serverStatusCode = ApiClient.send(submitReq).getStatus();
		// Statuses 5 and 0 both count as handled. A failed handler under status 0 is logged but
		// still returns true. Any other status returns false, which makes execute return 1.
		switch (serverStatusCode) {
		case 5:
			return true;
		case 0:
			if (!submitReq.isSucceeded()) {
				int handlerStatusCode = submitReq.getStatus();
				AppLogger.reportMessage("Caching reports failed with server response " +
						"status code [" + serverStatusCode + "] and handler status " +
								"code [" + handlerStatusCode + "]");
			}
			return true;
		}
		return false;
	}

	/**
	 * Looks up the latest versions of the required reports and requests
	 * those that are not cached or have changed since they were cached.
	 *
	 * @param uniqueIdsToCache
	 * @return
	 */
	private boolean cacheReferencedReports(SmartList<String> uniqueIdsToCache) {
		MultiValueMap<String, String> freshestVersions = lookupServerState(uniqueIdsToCache);
		if (freshestVersions == null) {
			return false;
		}
		SmartList<String> idsToSubmit = findChangedIds(freshestVersions);
		// No request is sent when every report is already current.
		if (!idsToSubmit.isEmpty()) {
			return submitReports(idsToSubmit);
		}
		return true;
	}

	/**
	 * Returns a list of the IDs for all the reports that are
	 * required at the moment.
	 *  
	 * @return
	 */
	private SmartList<String> collectIds() {
		if (fixedKeysOnly) {
			if (AppState.isCoderMode()) {
				// In fixed-keys mode, only a single fixed id is requested, and which one depends
				// on device approval and connectivity.
				return SmartList.singleton("e6c0831000000000");
			}
			SmartList<String> result = new SmartList<String>();
			result.add("ffffffffffffffff");
			return result;
		}
		SmartList<String> result = new SmartList<String>();

		// fill in any reports pointed to by scoring group items
		ArrayList<ScoringGroupItem> scoringItemsInUse = DatabaseService.getInstance().getEntitiesOfType(70);
		for (int i = 0; i < scoringItemsInUse.size(); ++i) {
			ScoringGroupItem item = scoringItemsInUse.get(i);
			String reportUid = item.getRequiredReportUid();
			if (!StringUtils.isBlank(reportUid)) {
				// addIfAbsent keeps the combined list free of duplicates across both entity
				// sources.
				result.addIfAbsent(reportUid);
			}
		}

		// fill in any reports pointed to by scoring group item scores
		ArrayList<ScoringGroupItemScore> scoreLookups = DatabaseService.getInstance().getEntitiesOfType(71);
		for (int i = 0; i < scoreLookups.size(); ++i) {
			ScoringGroupItemScore scoreLookup = scoreLookups.get(i);
			String reportId = scoreLookup.getReportId();
			// Entries whose report id is unset are skipped.
			if (!ClinicalEntity.isUniqueIdUnset(reportId)) {
				result.addIfAbsent(reportId);
			}
		}
		return result;
	}

	/**
	 * Returns the IDs of local reports whose version differs from the
	 * server's, plus the IDs the server knows that are not held locally.
	 * 
	 * @param freshestVersions
	 * @return
	 */
	private SmartList<String> findChangedIds(MultiValueMap<String, String> freshestVersions) {
		SmartList<String> result = new SmartList<String>();
		ArrayList<Report> localReports = Report.getAllReports();
		for (int i = 0; i < localReports.size(); ++i) {
			Report latestLocalReport = localReports.get(i);
			String uniqueId = latestLocalReport.getUniqueId();
			String latestServerVsn = latestLocalReport.getLatestVersionUid();
			if (freshestVersions.containsKey(uniqueId)) {
				// remove consumes each matched entry, so after the loop the map holds only ids
				// with no local report. The map passed in is changed by this call.
				String freshRemoteVsn = freshestVersions.remove(uniqueId);
				if (!freshRemoteVsn.equals(latestServerVsn)) {
					result.add(uniqueId);
				}
			}
		}
		// Every id the server knows but this device lacks is submitted.
		result.addAll(freshestVersions.keyList());
		return result;
	}

	/**
	 * Asks the server for the latest version of each report, or
	 * returns null if the request did not succeed.
	 * 
	 * @param uniqueIds
	 * @return
	 */
	private MultiValueMap<String, String> lookupServerState(SmartList<String> uniqueIds) {
		RetrieveLatestReportVersionUniqueIdsRequest retrieveVersionsReq = new RetrieveLatestReportVersionUniqueIdsRequest(uniqueIds);
		if (ServerResponse.isSuccessful(ApiClient.send(retrieveVersionsReq))) {
			return retrieveVersionsReq.getLatestVersions();
		}
		return null;
	}

	@Override
	public int execute() {
		SmartList<String> idsToPull = collectIds();
		// An empty id list counts as success and makes no server call.
		if (!idsToPull.isEmpty() && !cacheReferencedReports(idsToPull)) {
			return 1;
		}
		return 0;
	}

	@Override
	public String getDescription() {
		return "Caching referenced reports";
	}

	public void setFixedKeysOnly(boolean status) {
		fixedKeysOnly = status;
	}
	
	@Override
	public boolean isRepeatable() {
		// Repeatability follows the config setting.
		return AccessRules.hasLocalStore();
	}

	@Override
	public int getTypeCode() {
		return 280;
	}
}
