/*
 * A screen whose layout is a tab container in the style given to the constructor, holding two
 * TextNumberScreen tabs that share one icon.
 */
package app.clinical;

class Tabs1Page extends Screen {
	private ScreenContainer.TabStyle tabSelector;
	
	public Tabs1Page(ScreenContainer.TabStyle tabStyle) {
		this.setTitle("Tabs 1");
		this.tabSelector = tabStyle;
	}
	
	@Override
	protected ViewItem createLayout() {
		ScreenContainer tabs = this.createTabScreen(this.tabSelector);
		tabs.addScreen(new TextNumberScreen(), "fab_edit");
		tabs.addScreen(new TextNumberScreen(), "fab_edit");
		return tabs;
	}
}
