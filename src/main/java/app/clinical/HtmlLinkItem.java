/*
 * Builds a horizontal row with an appointments image, a small home icon, an HTML text area and an
 * image-text button, then fills the HTML area from a label string. The layout mode is stored
 * before initLayout runs, because createLayout reads it to choose the panel type.
 */
package app.clinical;

public class HtmlLinkItem extends AbstractCompoundWidget
{
  private AdapterWidget htmlWidget = null;
  private IconWidget appointmentsImage = null;
  private IconWidget homeImage = null;

  private int layoutMode = 0;

  public HtmlLinkItem(Screen screen, int layout)
  {
    super(screen);

    layoutMode = layout;

    initLayout();
  }

  protected ActionContainer createLayout(Screen screen)
  {
    LayoutContainer metaHolder = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

    // Mode 1 keeps the horizontal panel created above; any other value replaces it with a plain
    // panel.
    if (layoutMode != 1)
    {
      metaHolder = screen.createPanel(LayoutContainer.Orientation.HORIZONTAL);
    }

    metaHolder.setStretchColumn(3);

    appointmentsImage = screen.createImageWithSize(64, "appointments");
    metaHolder.addChild(appointmentsImage);

    homeImage = screen.createImage(16, 16, "pat_home");
    metaHolder.addChild(homeImage);

    htmlWidget = screen.createHtmlWidget();
    metaHolder.addChild(htmlWidget);

    ImageTextButtonItem imageTextButton = ImageTextButtonItem.create(screen, "Hello", "", "pat_home", null);
    metaHolder.addChild(imageTextButton);

    return metaHolder;
  }

  public void setLabel(String title)
  {
    // The title is HTML-encoded before insertion, so any markup in it shows as text. The title
    // must be non-null because equals is called on it next.
    String html = "<html><b>Label text: </b> " + HtmlEntities.encodeHtml(title) + "<br>";

    if (title.equals("1"))
    {
      html += "No link here.";
    }
    else
    {
      html += "<a href=\"https://www.google.com/\">Link to Google should still work in a list</a>";
    }

    html += "</html>";

    htmlWidget.setHtml(html);
  }
}
