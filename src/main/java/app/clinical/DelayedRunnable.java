/*
 * Waits one second on the calling thread, then posts a TagSelectRunnable that carries both layout
 * choices to the UI thread.
 */
package app.clinical;

final class DelayedRunnable implements Runnable {
	final boolean useNewImages;
	final boolean horizontalLayout;

	DelayedRunnable(boolean upvar_useNewImages, boolean upvar_horizontalLayout) {
		useNewImages = upvar_useNewImages;
		horizontalLayout = upvar_horizontalLayout;
	}

	@Override
	public void run() {
		ThreadUtils.sleep(1000L);
		ThreadUtils.postToUiThread(new TagSelectRunnable(this));
	}

}
