/*
 * A non-root screen titled from its tab number, with a single button that opens a NestedScreen.
 * Presses with any other tag go to the base Screen.
 */
package app.clinical;

/**
 * A tab screen has a button which launches a new screen
 */
class TabScreen
    extends Screen
{
    public TabScreen(int tabNo)
    {
        super();
        setRootScreen(false);
        setTitle("Tab " + tabNo);
    }

    @Override
    public boolean onButtonPressed(String tag)
    {
        // The tag matches the button text set in createLayout, so the two strings must change
        // together.
        if (tag.equals("Launch new screen"))
        {
            NestedScreen screen = new NestedScreen();
            ScreenRouter.openScreen(screen);
            return true;
        }
        else
        {
            return super.onButtonPressed(tag);
        }
    }

    @Override
    protected ViewItem createLayout()
    {
        return createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Launch new screen");
    }
}
