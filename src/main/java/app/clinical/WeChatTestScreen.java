/*
 * A test screen with one low-emphasis button whose action shows a fixed dialog text; it has no
 * refresh data and no toolbar buttons.
 */
package app.clinical;

public class WeChatTestScreen extends Screen
{
  public WeChatTestScreen()
  {
    setTitle("LUS Test");
  }
  
  @Override
  public boolean handleUnknownAction(final String action)
  {
    boolean handled = true;

    if (action.equals("WeChat"))
    {
      Dialogs.showLegacyDefault("TODO");
    }
    else
    {
      // Other actions return false so they can be handled elsewhere.
      handled = false;
    }

    return handled;
  }

  @Override
  public ViewItem createLayout()
  {
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    panel.addChild(createButton(TextDisplayable.Emphasis.LOW_EMPHASIS, "WeChat", "WeChat"));
    return panel;
  }

  @Override
  public Object fetchRefreshData()
  {
    return null;
  }

  @Override
  public boolean getRefreshable()
  {
    return false;
  }

  @Override
  protected SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return null;
  }

  @Override
  public void onRefreshResult(Object responseData)
  {
  }

}
