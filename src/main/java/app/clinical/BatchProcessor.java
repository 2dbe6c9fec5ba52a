/*
 * Pushes the unique ids of refreshable items to the server in chunks of getBatchSize. Each chunk
 * is tried up to three times. The first chunk whose result is not 0 stops the run, and the
 * completion time is registered only when every chunk succeeds. Results are 0 for accepted, 1 for
 * retryable and -1 for give up.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class BatchProcessor<T extends BaseEntity & PatientSession> extends IndexedRefreshTable<T> {
	/**
	 * Only a PatientRefreshReply payload whose failed flag is set counts as retryable; any other
	 * payload type gives up.
	 */
	private boolean isRetryable(ServerResponse response) {
		ResponsePayload obj = response.getPayload();
		if (obj instanceof PatientRefreshReply) {
			return ((PatientRefreshReply) obj).isFailed();
		} else {
			return false;
		}
	}

	public int getBatchSize() {
		return 200;
	}

	private SmartList<String> toUniqueIds(SmartList<T> msgs) {
		int c = msgs.size();
		SmartList<String> ids = new SmartList<String>(c);
		for (int i = 0; i < c; i++) {
			PatientSession ps = msgs.get(i);
			ids.add(ps.getUniqueId());
		}
		return ids;
	}

	private ServerResponse buildRequest(SmartList<String> ids) {
		int tableId = this.getTableId();
		// The request receives its own copy of the id list.
		SmartList<String> copy = new SmartList<String>(ids);
		UniqueIdsRequest request = new UniqueIdsRequest(copy, tableId);
		return ApiClient.send(request);
	}

	@Override
	public int saveRefreshables(SmartList<T> items, DateTime time) {
		int tableId = this.getTableId();
		int batchSize = getBatchSize();
		ArrayList<SmartList<T>> chunks = SmartList.batches(items, batchSize);
		for (int i = 0; i < chunks.size(); i++) {
			SmartList<T> chunk = chunks.get(i);

			// each chunk is retried a few times before giving up
			int result = submitWithRetry(chunk);
			if (result != 0) {
				// An early stop leaves later chunks unsent and the time unregistered, while chunks
				// already sent stay sent.
				return result;
			}
		}

		// all chunks succeeded, so record the completion time
		if (time != null) {
			RefreshableRecord.register(tableId, time);
		}
		return 0;
	}

	protected boolean isAccepted(ServerResponse response) {
		ResponsePayload obj = response.getPayload();
		// Assumes that an ok response carries a PatientRefreshReply, since the payload is cast
		// without a check.
		PatientRefreshReply cpr = (PatientRefreshReply) obj;
		boolean accepted = cpr.isSuccess();
		return accepted;
	}

	/**
	 * Maps a response to 0 (accepted), 1 (retryable) or -1 (give up). Transport failures are
	 * judged by isDoneStatus, and rejected replies by the reply's failed flag.
	 */
	protected int evaluateResult(ServerResponse response) {
		if (!response.isOk()) {
			// something went wrong
			boolean canRetry = isDoneStatus(response);
			if (canRetry) {
				return 1;
			} else {
				return -1;
			}
		} else if (!this.isAccepted(response)) {
			boolean canRetry = this.isRetryable(response);
			if (canRetry) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return 0;
		}
	}

	protected int submitBatch(SmartList<T> items) {
		SmartList<String> ids = this.toUniqueIds(items);
		ServerResponse response = this.buildRequest(ids);
		return this.evaluateResult(response);
	}

	protected int submitWithRetry(SmartList<T> items) {
		String taskName = this.getClass().getName();
		// The loop makes at most three attempts (i = 0, 1, 2). A result of 0 or -1 returns at
		// once, and a third result of 1 is returned as 1.
		for (int i = 0; i <= 2; i++) {
			int result = submitBatch(items);
			if (result == 1) {
				if (i == 2) {
					Logger.log("Hit max retries when batching " + taskName);
					return result;
				}
				Logger.log("Retrying batch in " + taskName + ". Attempt " + (i + 1) + " of " + 3);
				continue;
			} else {
				return result;
			}
		}

		// this code shouldn't be reachable
		return submitBatch(items);
	}

	@Override
	protected void removeDeleted(SmartList<T> items) {
	}
}
