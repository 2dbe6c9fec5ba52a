/*
 * Demonstrates screen navigation with two buttons: one pushes another NestedScreen and the other
 * pops the current screen.
 */
package app.clinical;

class NestedScreen extends Screen {

    public NestedScreen() {
        // Marks the screen as non-root so that popping returns to the one beneath it.
        setRootScreen(false);
        setTitle("Screen 2");
    }


    @Override
    protected ViewItem createLayout() {
        LayoutContainer body = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        body.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Launch new screen"));
        body.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Return to root screen"));
        return body;
    }


    @Override
    public boolean onButtonPressed(String label) {
        // Labels are matched by exact text, so they must stay identical to the button texts in
        // createLayout.
        if (label.equals("Launch new screen")) {
            NestedScreen newScreen = new NestedScreen();
            ScreenRouter.openScreen(newScreen);
        } else if (label.equals("Return to root screen")) {
            ScreenRouter.popScreen();
        } else {
            // Unmatched labels go to the superclass, whose result is returned; handled labels
            // return true.
            return super.onButtonPressed(label);
        }
        return true;
    }
}
