/*
 * Fetches the adapter's next rows and hands them to LoadMoreResultTask through
 * ThreadUtils.runAndWait.
 */
package app.clinical;

class LoadMoreTask implements Runnable {

	final ListAdapter adapter;
	final boolean notifyStarted;

	LoadMoreTask(ListAdapter adapter, boolean notify) {
		this.adapter = adapter;
		this.notifyStarted = notify;
	}

	@Override
	public void run() {
		SmartList list = adapter.getNextRowsForInfiniteScroll();
		ThreadUtils.runAndWait(new LoadMoreResultTask(this, list));
	}

}
