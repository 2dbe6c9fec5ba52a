/*
 * Builds a test screen with top tabs holding five browser pages, each labelled by its first
 * argument and set up by the four boolean flags after it.
 */
package app.clinical;

class BrowserTestScreen extends Screen
{
	public BrowserTestScreen()
	{
		setTitle("Browser test");
	}
	
	@Override
	protected ViewItem createLayout()
	{
		ScreenContainer container = createTabScreen(ScreenContainer.TabStyle.TABS_TOP);

		// Each page is added with an empty second argument; "Invisible" differs from "No Listener"
		// only in the third flag, and "Disabled" only in the fourth.
		container.addScreen(new BrowserPage("No Listener", false, false, true, true), "");
		container.addScreen(new BrowserPage("Allow nav", true, true, true, true), "");
		container.addScreen(new BrowserPage("Deny nav", true, false, true, true), "");
		container.addScreen(new BrowserPage("Invisible", false, false, false, true), "");
		container.addScreen(new BrowserPage("Disabled", false, false, true, false), "");

		return container;
	}
}
