/*
 * Applies one load result to the adapter. It removes the loading row if one was shown, then
 * appends the rows, or marks scrolling finished when the result is null or empty, and finally
 * clears loadingInProgress.
 */
package app.clinical;

class LoadMoreResultTask implements Runnable {
	final LoadMoreTask loadMoreTask;

	final SmartList results;

	LoadMoreResultTask(LoadMoreTask parent, SmartList results) {
		this.loadMoreTask = parent;
		this.results = results;
	}

	@Override
	public void run() {
		if (this.loadMoreTask.notifyStarted)
			loadMoreTask.adapter.notifyLoadingFinished();

		if (SmartList.isNullOrEmpty(results)) {
			loadMoreTask.adapter.finishedInfiniteScroll.set(true);
		} else {
			loadMoreTask.adapter.addAllItems(results);
		}

		loadMoreTask.adapter.loadingInProgress.set(false);
	}

}
