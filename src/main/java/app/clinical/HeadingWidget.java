/*
 * Holds one heading-styled text line in a vertical panel, built by createLayout; setHeading then
 * replaces its text.
 */
package app.clinical;

/**
 * A heading line on its own.
 */
public class HeadingWidget extends AbstractCompoundWidget
{
    /**
     * Set only in createLayout and null before it runs, so setHeading needs the layout built
     * first.
     */
    private StyledText heading = null;

    public HeadingWidget(Screen screen)
    {
        super(screen);
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen)
    {
        LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        heading = screen.createTextWithLines(0);
        heading.setStyle(StyledText.TextStyle.HEADING);
        panel.addChild(heading);
        return panel;
    }

    public void setHeading(String text)
    {
        heading.setText(text);
    }
}
