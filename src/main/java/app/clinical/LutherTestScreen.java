/*
 * Shows an empty vertical panel with a single floating Do Test button; that action opens a new
 * StartScreen, and other actions go to the base class. open() is the static way to show it.
 */
package app.clinical;

public final class LutherTestScreen extends Screen {

  public LutherTestScreen() {
    setTitleFormatted("Luther Test");
  }

  private void launchTest() {
    ScreenRouter.openScreen(new StartScreen());
  }

  public static void open() {
    ScreenRouter.openScreen(new LutherTestScreen());
  }

  @Override
  public boolean handleUnknownAction(String action) {
    if (action.equals("Do Test")) {
      launchTest();
      return true;
    }
    return super.handleUnknownAction(action);
  }

  @Override
  protected ViewItem createLayout() {
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    setFloatingActionButtonTx("Do Test");
    return panel;
  }

}
