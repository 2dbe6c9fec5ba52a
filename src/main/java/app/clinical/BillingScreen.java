/*
 * Billing screen whose layout is a tab container, with tabs along the top, holding two
 * outstanding-history screens. One is built with true and one with false, and each is added with
 * an empty caption.
 */
package app.clinical;

public class BillingScreen
  extends Screen
{
  private OutstandingHistoryScreen primaryTab = new OutstandingHistoryScreen(true);
  private OutstandingHistoryScreen secondaryTab = new OutstandingHistoryScreen(false);
  
  public BillingScreen()
  {
    setTitleFormatted("Billing");
  }
  
  @Override
  protected ViewItem createLayout()
  {
    ScreenContainer tabs = createTabScreen(ScreenContainer.TabStyle.TABS_TOP);
    tabs.addScreen(this.primaryTab, "");
    tabs.addScreen(this.secondaryTab, "");
    
    return tabs;
  }
}
