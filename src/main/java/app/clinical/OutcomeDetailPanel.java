package app.clinical;

/**
 * A panel for organisation details.
 */
class OutcomeDetailPanel extends AbstractCompoundWidget
{
  /**
   * Build an organisation details panel.
   */
  public OutcomeDetailPanel(final Screen p)
  {
    super(p);
    initLayout();
  }
  
  @Override
  protected ActionContainer createLayout(Screen p)
  {
    // contentList is assigned here, and setTitleAndText needs it to be set.
    RowWrapper s = p.createPanel(LayoutContainer.Orientation.VERTICAL);
    contentList = new CardPanel(p, false, true,false);
    s.addChild(contentList);
    return s;
  }

  /**
   * Display the details of the organisation.
   *
   * @param org The organisation we are displaying.
   */
  public void setTitleAndText(Organisation org)
  {
    // name
    String name = org.getName();
    String odsId = org.getOdsId();
    String address = org.getAddressText();
    org.drawPatientLogo(contentList);
    // The title is the name and ODS id joined by " - ". The caption is the formatted contact
    // address.
    contentList.setTitleText(name + " - " + odsId);
    contentList.setCaptionText(address);
  }

  private CardPanel contentList = null;
}
