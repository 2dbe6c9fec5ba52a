package app.clinical;

/**
 * A view that holds several screens and shows one at a time, as tabs or bottom navigation. Screens
 * are addressed by index in the order they were added.
 */
public interface ScreenContainer extends ViewItem
{
    /**
     * Where the tab strip sits.
     */
    enum TabPosition
    {
        TOP, BOTTOM
    }

    /**
     * How the screens are chosen. NO_TABS shows no strip, so the user swipes between screens.
     */
    enum TabStyle
    {
        NO_TABS(null, false, false),
        TABS_TOP(TabPosition.TOP, true, true),
        TABS_TOP_NO_LABELS(TabPosition.TOP, true, false),
        TABS_BOTTOM(TabPosition.BOTTOM, true, true),
        TABS_BOTTOM_NO_LABELS(TabPosition.BOTTOM, true, false),
        BOTTOM_NAVIGATION(TabPosition.BOTTOM, true, true);

        private TabPosition position = null;
        private boolean tabs = false;
        private boolean labels = false;

        private TabStyle(TabPosition position, boolean tabs, boolean labels)
        {
            this.position = position;
            this.tabs = tabs;
            this.labels = labels;
        }

        /**
         * Null for NO_TABS.
         */
        public TabPosition getPosition()
        {
            return position;
        }

        public boolean hasLabels()
        {
            return labels;
        }

        public boolean hasTabs()
        {
            return tabs;
        }
    }

    void addScreen(Screen screen, String iconKey);

    void insertScreen(int screenIndex, Screen screen, String iconKey);

    /**
     * Shows the screen at the index, as Wizard.showPage and Screen.handleInvalidWidget use it.
     */
    void setCurrentScreenIndex(int screenIndex);

    /**
     * Stops notifying the screen change listener.
     */
    void clearScreens();

    Screen getScreen(int screenIndex);

    int getScreenCount();

    int getCurrentScreenIndex();

    /**
     * Takes the screen at the index out of the container, as Wizard.removePage uses it.
     */
    void removeScreen(int screenIndex);

    boolean getKeepAllTabsInitted();

    void setKeepAllTabsInitted(boolean keepAllTabsInitted);

    void setScreenChangeListener(Refreshable screenChangeListener);

    void setSwipingEnabled(boolean swipingEnabled);
}
