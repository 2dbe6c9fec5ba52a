/*
 * Root screen titled "Screen 1" whose layout is a bottom-tab container holding two TabScreen pages
 * with empty labels.
 */
package app.clinical;

class StartScreen extends Screen
{
	public StartScreen()
	{
		super();
		setRootScreen(true);
		setTitle("Screen 1");
	}

	@Override
	protected ViewItem createLayout()
	{
		ScreenContainer tabScreen = createTabScreen(ScreenContainer.TabStyle.TABS_BOTTOM);

		tabScreen.addScreen(new TabScreen(1), "");

		tabScreen.addScreen(new TabScreen(2), "");

		return tabScreen;
	}
}
