/*
 * A protocol node holding a link address and its display text, loaded from and saved to the
 * URLDisplay and URL attributes of its XML tag and shown through a HyperlinkNodeWidget. It has no
 * title and always reports itself as required.
 */
package app.clinical;

public class HyperlinkItem extends ProtocolNode
{
  private String urlDisplay = "";
  private String url = "";

  @Override
  public EntityWidget createWrapper()
  {
    return new HyperlinkNodeWidget(this);
  }

  @Override
  public String getTitle()
  {
    return null;
  }

  @Override
  public String getTagName()
  {
    return "Hyperlink";
  }

  @Override
  public boolean isRequired()
  {
    return true;
  }

  @Override
  public void loadFields(XmlTag kl)
  {
    urlDisplay = kl.getAttributeValue("URLDisplay");
    url = kl.getAttributeValue("URL");
  }

  @Override
  public void saveFields(XmlTag kl)
  {
    kl.setAttribute("URLDisplay",urlDisplay);
    kl.setAttribute("URL",url);
  }


  public String getUrl()
  {
    return url;
  }

  public String getUrlDisplay()
  {
    return urlDisplay;
  }
}
