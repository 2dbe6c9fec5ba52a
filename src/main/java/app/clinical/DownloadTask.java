/*
 * Base class for download jobs that gives them a shared completion check and a default progress
 * text.
 */
package app.clinical;

public abstract class DownloadTask extends BaseJob {
	/**
	 * A response counts as done when its status is 1 or 3, or its HTTP status is 216.
	 */
	protected boolean isDoneStatus(ServerResponse r) {
		int status = r.getStatus();
		return status == 1 || status == 3 || r.getHttpStatus() == 216;
	}

	@Override
	public String getProgressMessage() {
		return "Downloading data";
	}
}
