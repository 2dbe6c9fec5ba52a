/*
 * Checks saved patient records against the backend for deductions. It drops unsaved ids and sends
 * the rest in batches of 100. It returns 1 as soon as a batch response has status 1 or 3, and
 * returns 0 otherwise. The task is not allowed in the patient app and is ready only when online or
 * in the state named by isOnlineOrBrigid.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Polls the backend for patient deductions.
 */
public class PatientDeductionsCheckTask extends DownloadTask {
	@Override
	public int doWork() {
		DatabaseService db = DatabaseService.getInstance();
		SmartList<String> values = db.getPatientIds(0);
		// skip ids of records that have not been saved yet
		for (int i = values.size() - 1; i >= 0; i--) {
			String value = values.get(i);
			if (StringUtils.startsWith(value, "UNSAVED_")) {
				values.remove(i);
			}
		}
		// When no saved ids remain, no request is sent and the result is 0.
		if (CollectionUtils.isNullOrEmpty(values)) {
			return 0;
		}
		int batchSize = 100;
		ArrayList<SmartList<String>> uids = SmartList.batches(values, batchSize);
		int c = uids.size();
		for (int i = 0; i < c; i++) {
			SmartList<String> uid = uids.get(i);
			CheckPatientsRequest request = new CheckPatientsRequest(uid);
			ServerResponse response = ApiClient.send(request);
			int status = response.getStatus();
			// Stops at the first batch with status 1 or 3, so later batches are not sent in this
			// run.
			if (status == 1 || status == 3) {
				return 1;
			}
		}
		return 0;
	}

	@Override
	public boolean isAllowed() {
		return !AppState.isPatientApp();
	}

	@Override
	public String getProgressMessage() {
		return Localizer.translateSimple("Checking for patient deductions");
	}

	@Override
	public int getTaskCode() {
		return 236;
	}

	@Override
	public boolean isReady() {
		return AppState.isOnlineOrBrigid();
	}
}
