package app.clinical;

/**
 * Opens, replaces and closes screens through the navigator that the platform sets at start-up.
 * Every screen handed over is marked launched, so a patient id set on it later is reported.
 */
public final class ScreenRouter
{
    private static ScreenStack navigator = null;

    private ScreenRouter()
    {
    }

    public static void setNavigator(ScreenStack screenStack)
    {
        navigator = screenStack;
    }

    /**
     * Opens the screen on top of the current one.
     */
    public static void openScreen(Screen screen)
    {
        screen.setScreenLaunched(true);
        navigator.push(screen);
    }

    /**
     * Same as openScreen.
     */
    public static void showScreen(Screen screen)
    {
        openScreen(screen);
    }

    /**
     * Shows the screen in place of the root content, as a menu item that replaces the screen does.
     */
    public static void push(Screen screen)
    {
        screen.setScreenLaunched(true);
        navigator.remove(screen);
    }

    public static void popScreen()
    {
        navigator.pop();
    }

    /**
     * Null when no screen is showing.
     */
    public static Screen getCurrentScreen()
    {
        return navigator.peek();
    }

    /**
     * The width of the display in dp, as the navigator reports it.
     */
    public static int getDepth()
    {
        return navigator.size();
    }

    /**
     * Refreshes the screen showing now, if there is one.
     */
    public static void refresh()
    {
        Screen screen = getCurrentScreen();
        if (screen != null)
        {
            screen.refreshAsync();
        }
    }
}
