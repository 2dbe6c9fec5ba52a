/*
 * A compound widget whose layout is a vertical panel with a spinner centred in it, kept in the
 * content field. The constructor calls initLayout straight after the base constructor.
 */
package app.clinical;

/**
 * Panel which shows a centred placeholder in a vertical layout.
 */
public final class VerticalLayoutPanel extends AbstractCompoundWidget {
    private PlaceholderView content = null;

    /**
     * Constructor.
     */
    public VerticalLayoutPanel(Screen screen) {
        super(screen);
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer rootPanel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        content = screen.createSpinner();

        rootPanel.addAligned(content, LayoutContainer.Alignment.CENTRED);
        return rootPanel;
    }
}
