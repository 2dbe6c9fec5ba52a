/*
 * Shows a heading item's text as an HTML widget that cannot be selected; hiding it toggles the
 * widget's visibility, and reset does nothing.
 */
package app.clinical;

public class HyperlinkWidget extends ComponentWrapper<HeadingItem> implements SelectionListener
{

  @Override
  public void setHidden(boolean hidden)
  {
    getWidget().setVisible(!hidden);
  }

  @Override
  public void reset()
  {
    
  }

  public HyperlinkWidget(HeadingItem hv1)
  {
    super(hv1);
  }

  @Override
  protected ViewItem buildWidget(final Screen p)
  {
    AdapterWidget text = p.createHtmlWidgetWithHint(getEntity().getText());
    text.setTextIsSelectable(false);
    return text;
  }
}
