/*
 * Shows a vertical column of images in a new panel. Each of the three static helpers sets one
 * source list (URLs, raw bytes or path strings) and opens the panel through ScreenRouter.
 * createLayout then adds one icon per entry. Entries are appended in this order: URLs, then bytes,
 * then paths. The panel has no refresh, toolbar buttons or actions of its own.
 */
package app.clinical;

public class ImageListPanel extends Screen {
	private SmartList<String> imageUrls = null;
	private SmartList<byte[]> imageBytes = null;
	private SmartList<String> imagePaths = null;

	public ImageListPanel() {
	}

	public static void showImageUrls(String title, SmartList<String> urls) {
		ImageListPanel panel = new ImageListPanel();
		panel.setTitle(title);
		panel.imageUrls = urls;
		ScreenRouter.openScreen(panel);
	}

	public static void showImageBytes(String title, SmartList<byte[]> images) {
		ImageListPanel panel = new ImageListPanel();
		panel.setTitle(title);
		panel.imageBytes = images;
		ScreenRouter.openScreen(panel);
	}

	public static void showImagePaths(String title, SmartList<String> paths) {
		ImageListPanel panel = new ImageListPanel();
		panel.setTitle(title);
		panel.imagePaths = paths;
		ScreenRouter.openScreen(panel);
	}

	/**
	 * Null or empty lists are skipped. Because each helper sets only one list, a panel opened
	 * through them runs a single loop.
	 */
	@Override
	public ViewItem createLayout() {
		LayoutContainer layout = this.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		IconWidget icon;
		byte[] bytes;
		String source;
		if (!SmartList.isNullOrEmpty(this.imageUrls)) {
			for (int i = 0; i < this.imageUrls.size(); ++i) {
				source = this.imageUrls.get(i);
				icon = this.createEmptyIcon();
				// URL images go through UserImageLoadJob with the "placeholder_image" name. Bytes
				// and paths are set directly on the icon.
				UserImageLoadJob.loadImage(source, icon, "placeholder_image");
				layout.addChild(icon);
			}
		}

		int index;
		if (!SmartList.isNullOrEmpty(this.imageBytes)) {
			for (index = 0; index < this.imageBytes.size(); ++index) {
				bytes = this.imageBytes.get(index);
				icon = this.createEmptyIcon();
				icon.setImage(bytes);
				layout.addChild(icon);
			}
		}

		if (!SmartList.isNullOrEmpty(this.imagePaths)) {
			for (index = 0; index < this.imagePaths.size(); ++index) {
				source = this.imagePaths.get(index);
				icon = this.createEmptyIcon();
				icon.setImage(source);
				layout.addChild(icon);
			}
		}

		return layout;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		return false;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	public void onRefreshResult(Object result) {
	}
}
