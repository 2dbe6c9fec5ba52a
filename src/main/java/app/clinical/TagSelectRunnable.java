/*
 * On the UI thread, shows the three-choice alignment list and passes the chosen index to a
 * TagSelectCallback.
 */
package app.clinical;

class TagSelectRunnable implements Runnable {
	final DelayedRunnable tag;

	TagSelectRunnable(DelayedRunnable outer) {
		tag = outer;
	}

	@Override
	public void run() {
		Dialogs.showLegacyListMessage("Images test", SmartList.of(new String[]{"START", "CENTRED", "END"}), "tag?",
				new TagSelectCallback(this));
	}
}
