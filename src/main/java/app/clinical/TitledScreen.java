/*
 * Screen with a given title whose layout is a PagedScrollPanel built from the stored ItemRegistry;
 * showScreen opens a new one through ScreenRouter, and isSimpleTree returns true for every
 * component.
 */
package app.clinical;

public class TitledScreen extends Screen {

	private PagedScrollPanel pageView;
	private ItemRegistry listener;

	public TitledScreen(String title, ItemRegistry listener) {
		super();
		pageView = null;
		this.listener = null;
		setTitle(title);
		this.listener = listener;
	}

	public static void showScreen(String title, ItemRegistry listener) {
		ScreenRouter.openScreen(new TitledScreen(title, listener));
	}

	@Override
	public ViewItem createLayout() {
		pageView = new PagedScrollPanel(this, listener);
		return pageView;
	}

	@Override
	public boolean isSimpleTree(ViewItem comp) {
		return true;
	}
}
