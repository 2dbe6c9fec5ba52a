/*
 * A demo screen whose tab container uses top tabs and holds six Tabs1Page pages, each built with a
 * different tab style. Every page is added with the same "fab_plus" argument.
 */
package app.clinical;

class TabsDemoScreen extends Screen {
  public TabsDemoScreen() {
    setTitle("Tabs 2");
  }

  @Override
  protected ViewItem createLayout() {
    ScreenContainer.TabStyle tabStyle = ScreenContainer.TabStyle.TABS_TOP;
    ScreenContainer tabs = createTabScreen(tabStyle);

    tabs.addScreen(new Tabs1Page(tabStyle), "fab_plus");
    tabs.addScreen(new Tabs1Page(ScreenContainer.TabStyle.TABS_TOP_NO_LABELS), "fab_plus");
    tabs.addScreen(new Tabs1Page(ScreenContainer.TabStyle.TABS_BOTTOM), "fab_plus");
    tabs.addScreen(new Tabs1Page(ScreenContainer.TabStyle.TABS_BOTTOM_NO_LABELS), "fab_plus");
    tabs.addScreen(new Tabs1Page(ScreenContainer.TabStyle.NO_TABS), "fab_plus");
    tabs.addScreen(new Tabs1Page(ScreenContainer.TabStyle.BOTTOM_NAVIGATION), "fab_plus");
    return tabs;
  }
}
