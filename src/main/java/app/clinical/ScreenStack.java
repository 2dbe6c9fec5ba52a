package app.clinical;

/**
 * The platform's navigator, which ScreenRouter hands screens to. The platform decides how a
 * screen is shown: push opens a screen on top of the current one, remove shows a screen in place
 * of the root content, pop goes back, and peek is the screen showing now.
 */
public interface ScreenStack
{
    /**
     * The width of the display in dp.
     */
    int size();

    void push(Screen screen);

    /**
     * Null when no screen is showing.
     */
    Screen peek();

    void pop();

    void remove(Screen screen);
}
