package app.clinical;

/**
 * A screen made of tabs, one per screen that createTabs returns, in that order.
 */
public abstract class TabbedScreen extends Screen
{
    /**
     * The screens to show, one per tab.
     */
    protected abstract SmartList<Screen> createTabs();

    protected abstract ScreenContainer.TabStyle getTabStyle();

    @Override
    protected ViewItem createLayout()
    {
        ScreenContainer tabs = createTabScreen(getTabStyle());
        SmartList<Screen> screens = createTabs();
        for (int i = 0; i < screens.size(); i++)
        {
            tabs.addScreen(screens.get(i), null);
        }
        return tabs;
    }
}
