package px.mw.android.screen.util;

/**
 * Second step of the deferred soft input: shows the soft input for the stored view.
 */
class ShowSoftInputPostRunnable implements Runnable {
	final ShowSoftInputRunnable showSoftInputRunnable;

	ShowSoftInputPostRunnable(ShowSoftInputRunnable showSoftInputRunnable) {
		this.showSoftInputRunnable = showSoftInputRunnable;
	}

	@Override
	public void run() {
		// Reads the context and view held by the first step instead of keeping its own copies.
		ViewUtils.showSoftInput(showSoftInputRunnable.context, showSoftInputRunnable.view);
	}
}
