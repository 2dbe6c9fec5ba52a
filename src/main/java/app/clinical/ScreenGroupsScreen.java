/*
 * Builds a tabbed container with tabCount tabs, placed on top for even counts and at the bottom
 * for odd ones. The tab at index 3 is itself a ScreenGroupsScreen with three fewer tabs, so
 * nesting repeats while the count is above 3. Every other tab is a TabScreen page. Each TabScreen
 * shows a text field bound to its own Value property and body labels from its index up to 100.
 */
package app.clinical;

public class ScreenGroupsScreen extends Screen {
    private int tabCount = 0;

    public ScreenGroupsScreen() {
        setTitleFormatted("Screen Groups");
    }

    public static void openWithTabCount(int tabCount) {
        ScreenGroupsScreen screen = new ScreenGroupsScreen();
        screen.tabCount = tabCount;
        ScreenRouter.openScreen(screen);
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        SmartList<MenuEntry> menuList = new SmartList<MenuEntry>();

        return menuList;
    }

    @Override
    public ViewItem createLayout() {
        ScreenContainer.TabStyle tabStyle;

        // Example: 5 gives bottom tabs, and its nested child with 2 gets top tabs.
        if (tabCount % 2 == 0) {
            tabStyle = ScreenContainer.TabStyle.TABS_TOP;
        }
        else {
            tabStyle = ScreenContainer.TabStyle.TABS_BOTTOM;
        }

        ScreenContainer navigator = createTabScreen(tabStyle);

        for (int x = 0; x < tabCount; x++) {
            if (x == 3) {
                ScreenGroupsScreen tabsScreen = new ScreenGroupsScreen();
                // Example: tabCount 7 puts TabScreens at 0, 1, 2, 4, 5 and 6 and a nested screen
                // with 4 tabs at 3; that screen in turn nests one with 1 tab, which nests nothing.
                tabsScreen.tabCount = tabCount -3;
                navigator.addScreen(tabsScreen, "appointments");
            }
            else {
                navigator.addScreen(new ScreenGroupsScreen.TabScreen(x), "pat_home");
            }
        }

        this.showSnackbarTitle("Test", "fab_plus_no_padding");

        return navigator;
    }

    

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public void onRefreshResult(Object result) {

    }



    @Override
    public boolean handleUnknownAction(String e) {
        // Every action is reported as handled even though nothing is done.
        return true;
    }

    public static class TabScreen extends Screen {

        private int index = 0;
        private String value = null;

        public TabScreen(int index) {
            setTitleFormatted("Tab {0}", index);
            this.index = index;
            // The field text starts as the index followed by a dash, for example "2 - " for index
            // 2.
            this.value = index + " - ";
        }

        @Override
        public SmartList<MenuEntry> getToolbarButtonsImpl() {
            SmartList<MenuEntry> menuList = new SmartList<MenuEntry>();

            return menuList;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String v) {
            value = v;
        }

        @Override
        public ViewItem createLayout() {
            LayoutContainer lc = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

            TextInputField textInputField = createToggleTx(false, "This is a text box");
            textInputField.setSourceProperty("Value");
            // With this tab as source object, the field reads and writes this tab's Value
            // accessors.
            textInputField.setSourceObject(this);
            lc.addChild(textInputField);

            // Labels run from index to 100 inclusive, so index 2 gets 99 labels.
            for (int x = index; x <= 100; x++) {
                lc.addChild(createBodyLabel(String.valueOf(x)));
            }

            return lc;
        }

        @Override
        public Object fetchRefreshData() {
            return null;
        }

        @Override
        public boolean getRefreshable() {
            return false;
        }

        @Override
        public void onRefreshResult(Object result) {

        }

        @Override
        public boolean handleUnknownAction(String e) {
            return false;
        }

        
    }
}
