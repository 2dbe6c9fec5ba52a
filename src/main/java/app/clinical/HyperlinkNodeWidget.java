package app.clinical;

/**
 * Shows a template hyperlink as a link with its display text, or the address itself when there is
 * no display text.
 */
public class HyperlinkNodeWidget extends ComponentWrapper<HyperlinkItem>
{
  public HyperlinkNodeWidget(HyperlinkItem item)
  {
    super(item);
  }

  @Override
  protected ViewItem buildWidget(final Screen p)
  {
    String url = getEntity().getUrl();
    String display = getEntity().getUrlDisplay();
    if (StringUtils.isBlank(display))
    {
      display = url;
    }
    String html = "<a href=\"" + HtmlEntities.encodeForDisplay(url, false) + "\">" + HtmlEntities.encodeForDisplay(display, false) + "</a>";
    AdapterWidget link = p.createHtmlWidgetWithHint(html);
    link.setTextIsSelectable(false);
    return link;
  }
}
