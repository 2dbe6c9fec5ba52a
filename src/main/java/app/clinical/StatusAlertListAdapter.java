/*
 * List adapter that shows each status alert as a card with a medium icon, and shows a message when
 * the list is empty.
 */
package app.clinical;

class StatusAlertListAdapter
  extends ListAdapter<CardPanel, UniqueIdentifiable>
{
  public StatusAlertListAdapter(Screen p)
  {
    super(p);
  }
  
  @Override
  public CardPanel createLayout(Screen p, int vt)
  {
    CardPanel panel = new CardPanel(p, true, false, false, true);
    panel.applyStyle(IconWidget.IconSize.MEDIUM);
    
    return panel;
  }
  
  @Override
  public void bindItem(CardPanel panel, UniqueIdentifiable item)
  {
    // The short code is used as the icon. The alternate code becomes the card title and the linked
    // unique id becomes the caption, and both are converted to plain text first.
    String icon = item.getShortCode();
    String content = item.getAlternateCode();
    String title = item.getLinkedUniqueId();
    content = HtmlRenderer.toPlainText(content);
    title = HtmlRenderer.toPlainText(title);
    ImageLoadTask.loadImage(icon, panel, "status_alert_default");
    panel.setTitleText(content);
    panel.setCaptionText(title);
  }
  
  @Override
  public String getGhostText()
  {
    return Localizer.translateSimple("There are no status alerts for this patient.");
  }
}
