package app.clinical;

public class PlaceholderImageRenderer extends ComponentWrapper<ImageEntity> {

	public PlaceholderImageRenderer(ImageEntity entity) {
		super(entity);
	}

	@Override
	protected ViewItem buildWidget(Screen screen) {
		String imageLink = getEntity().getImageKey();

		IconWidget icon = screen.createEmptyIcon();
		// The icon is created empty and passed to ImageLoadTask along with the key and a
		// placeholder resource name.
		ImageLoadTask.loadImage(imageLink, icon, "template_image_placeholder");

		return icon;
	}
}
