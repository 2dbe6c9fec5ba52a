/*
 * Opens the images page with the earlier choices; the chosen index is used as an ordinal into
 * Alignment.values(), so the list order must match the enum order.
 */
package app.clinical;

class TagSelectCallback implements Consumer<Integer> {
	final TagSelectRunnable tag;

	TagSelectCallback(TagSelectRunnable bridge) {
		tag = bridge;
	}

	@Override
	public void accept(Integer index) {
        final DelayedRunnable delayed = this.tag.tag;
        ImagesTestPage.openImagesPage(delayed.useNewImages, delayed.horizontalLayout, LayoutContainer.Alignment.values()[index.intValue()]);
	}
}
