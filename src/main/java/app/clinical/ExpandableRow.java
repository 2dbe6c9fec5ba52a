package app.clinical;

/**
 * A section with a heading and a caption above its content. Tapping the heading row shows or hides
 * the content; setLoading(true) shows it, as isValidTree does for a section holding an invalid
 * field.
 */
public class ExpandableRow extends AbstractCompoundWidget implements ContentView
{
    private StyledText heading = null;
    private StyledText caption = null;
    private LayoutContainer content = null;
    private boolean expanded = false;

    public ExpandableRow(Screen screen)
    {
        super(screen);
        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen)
    {
        LayoutContainer layout = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        LayoutContainer header = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        header.setActionAndLabel(this, "Toggle");
        heading = screen.createTextWithLines(0);
        heading.setStyle(StyledText.TextStyle.TITLE);
        header.addChild(heading);
        caption = screen.createTextWithLines(0);
        caption.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        header.addChild(caption);
        layout.addChild(header);

        content = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        content.setVisible(expanded);
        layout.addChild(content);
        return layout;
    }

    @Override
    public boolean onButtonPressed(String command)
    {
        if (command.equals("Toggle"))
        {
            setLoading(!expanded);
            return true;
        }
        return false;
    }

    @Override
    public void setHeading(String text)
    {
        heading.setTextOrHide(text);
    }

    /**
     * A blank caption is hidden.
     */
    @Override
    public void setCaption(String text)
    {
        caption.setTextOrHide(text);
    }

    @Override
    public void addContent(ViewItem child)
    {
        content.addChild(child);
    }

    /**
     * True shows the content, false hides it.
     */
    @Override
    public void setLoading(boolean expanded)
    {
        this.expanded = expanded;
        content.setVisible(expanded);
    }
}
