/*
 * Downloads case priorities with a single request. doWork returns 1 when the response is still
 * pending and 0 otherwise. The task may run only while the approval state is 0, and it reports
 * task code 247.
 */
package app.clinical;

/**
 * A task to download case priorities.
 */
public final class CasePriorityDownloadTask extends DownloadTask {
	@Override
	public int doWork() {
		OohCasePrioritiesRequest request = new OohCasePrioritiesRequest();
		ServerResponse response = ApiClient.send(request);
		if (response.isPending()) {
			return 1;
		}

		return 0;
	}

	@Override
	public String getProgressMessage() {
		return Localizer.translateSimple("Downloading case priorities");
	}

	@Override
	public int getTaskCode() {
		return 247;
	}

	@Override
	public boolean isAllowed() {
		return AppState.getApprovalState() == 0;
	}
}
