package app.clinical;

/**
 * Shows the goals in two tabs.
 */
public class GoalsScreen
        extends TabbedScreen
{
    /**
     * Create a goals screen.
     */
    public GoalsScreen()
    {
        super();

        setTitleFormatted("Goals");
    }

    /**
     * Create the tab screens.
     */
    @Override
    protected SmartList createTabs()
    {
        // Two tabs are built, first with true and then with false, and this order sets the tab
        // order.
        SmartList screens    = SmartList.of(new MembershipStatusScreen[]{new MembershipStatusScreen(true), new MembershipStatusScreen(false)});
        
        return screens;
    }

    /**
     * Set the Tab Style.
     */
    @Override
    protected ScreenContainer.TabStyle getTabStyle()
    {
        return ScreenContainer.TabStyle.TABS_TOP;
    }
}
