/*
 * Test screen for lists: open stores the item count, createAdapter builds the items from
 * SmartList.range(0, itemCount), and createHeader builds a label and button whose panel
 * hideFabButton uses as a showcase target. A refresh builds new items from the current ones and
 * onRefreshResult swaps them in.
 */
package app.clinical;

public class ListTestingPage extends SearchableListScreen {

	/**
	 * Stays -1 unless open assigns it, which it does before the screen is routed; createAdapter
	 * reads it.
	 */
	private int itemCount = -1;
	private LayoutContainer layout = null;
	private StyledText topLabel = null;
	private TextDisplayable actionButton = null;
	
	public ListTestingPage() {
		super();
		this.setTitleFormatted("Testing Lists");
	}
		
	public static void open(int itemCount) {
		ListTestingPage screen = new ListTestingPage();
		screen.itemCount = itemCount;
		ScreenRouter.openScreen(screen);
	}
	
	@Override
	public void hideFabButton() {
		super.hideFabButton();
		getListView().setHasDivider(false);
		// Needs createHeader to have run, since the layout is created there.
		this.addShowcaseItemRaw(layout, "LIST_TEST_TOP", "Showcase on top widget", false);
		this.addMenuItem("LIST_TEST_0", "Showcase on item type 0", 0);
		this.addMenuItem("LIST_TEST_2", "Showcase on item type 2", 2);
	}

	@Override
	public Object fetchRefreshData() {
		SmartList oldList = this.getListAdapter().getItems();
		SmartList<Integer> newList = new SmartList<>();
		// Each current item gains 100, so 0, 1, 2 become 100, 101, 102; the method then waits four
		// seconds before returning them.
		for (int i = 0; i < oldList.size(); i++) newList.addInt(oldList.intAt(i) + 100);
		ThreadUtils.sleep(4000L);
		return newList;
	}

	@Override
	protected ListAdapter createAdapter() {
		SmartList<Integer> list = SmartList.range(0, itemCount);
		return new TapItemList(this, list);
	}

	@Override
	protected ViewItem createHeader() {
		layout = this.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		topLabel = this.createBodyLabelTx("Top label");
		layout.addChild(topLabel);
		actionButton = this.createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Button");
		layout.addChild(actionButton);
		return layout;
	}

	@Override
	public void onRefreshResult(Object data) {
		SmartList<Integer> newList = (SmartList<Integer>) data;
		getListAdapter().setItems(newList);
	}

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}

	@Override
	public boolean getRefreshable() {
		return true;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}
	
	@Override
	public boolean handleUnknownAction(String actionId) {
		// Claims every action id, so none falls through to other handling.
		return true;
	}
	
}
