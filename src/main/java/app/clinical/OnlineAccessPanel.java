/*
 * Shows a titled vertical list of four organisation access rows, and applyAccess refreshes all of
 * them from one OnlinePatientAccess. It handles no buttons: onButtonPressed returns false for
 * every action.
 */
package app.clinical;

public final class OnlineAccessPanel extends AbstractCompoundWidget
{
  private OrganisationAccessRow accessItemOne           = null;  
  private OrganisationAccessRow accessItemTwo           = null;  
  private OrganisationAccessRow accessItemThree       = null;  
  private OrganisationAccessRow accessItemFour       = null;  

  public OnlineAccessPanel(Screen p)
  {
    super(p);
    initLayout();
  }
  
  protected ActionContainer createLayout(Screen p)
  {    
    LayoutContainer t = p.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    
    StyledText n = p.createBodyLabelTx("Online service access");
    n.setStyle(StyledText.TextStyle.TITLE);
    t.addChild(n);
    
    // access rows
    accessItemOne     = new OrganisationAccessRow(p, 1L);
    accessItemTwo     = new OrganisationAccessRow(p, 2L);
    accessItemThree = new OrganisationAccessRow(p, 512L);
    accessItemFour = new OrganisationAccessRow(p, 4L);
    t.addChild(accessItemOne);
    t.addChild(accessItemTwo);
    t.addChild(accessItemThree);
    t.addChild(accessItemFour);
    
    return t;
  }
  
  public void applyAccess(OnlinePatientAccess p)
  {
    accessItemOne.refresh(p);
    accessItemTwo.refresh(p);
    accessItemThree.refresh(p);
    accessItemFour.refresh(p);
  }
  
  @Override
  public boolean onButtonPressed(String actionKey)
  {
    return false;
  }
  
}
