/*
 * Builds an image item's widget: it creates an empty icon and has ImageLoadTask fill it from the
 * item's image key, naming a placeholder resource.
 */
package app.clinical;

public class PlaceholderImageRenderer extends ComponentWrapper<ImageItem> {

	public PlaceholderImageRenderer(ImageItem entity) {
		super(entity);
	}

	@Override
	protected ViewItem buildWidget(Screen screen) {
		String imageLink = getEntity().getImageKey();

		IconWidget icon = screen.createEmptyIcon();
		ImageLoadTask.loadImage(imageLink, icon, "template_image_placeholder");

		return icon;
	}
}
