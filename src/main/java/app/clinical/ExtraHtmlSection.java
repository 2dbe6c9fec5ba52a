package app.clinical;

/**
 * The extra lines of a record row, such as the parts of a nested item, shown as HTML one line
 * under another and indented from the row above.
 */
public class ExtraHtmlSection extends AbstractCompoundWidget
{
  private AdapterWidget html = null;

  public ExtraHtmlSection(Screen screen)
  {
    super(screen);
    initLayout();
  }

  @Override
  protected ActionContainer createLayout(Screen screen)
  {
    LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    panel.setStartGap(Spacing.MEDIUM);
    html = screen.createHtmlWidget();
    html.setTextIsSelectable(false);
    panel.addChild(html);
    return panel;
  }

  /**
   * The lines are joined with line breaks; each line may carry its own HTML.
   */
  public void setExtraHtml(SmartList<String> lines)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < lines.size(); i++)
    {
      if (i > 0)
      {
        builder.append("<br>");
      }
      builder.append(lines.get(i));
    }
    html.setHtml(builder.toString());
  }
}
