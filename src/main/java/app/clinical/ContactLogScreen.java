/*
 * Non-refreshable screen with one Create Contact button and a Log Out toolbar entry, and
 * handleUnknownAction routes both. Create Contact opens an organisation search, and once an
 * organisation is chosen it opens the contact creation screen for that organisation.
 */
package app.clinical;

public class ContactLogScreen extends Screen
{
  public ContactLogScreen()
  {
    setTitleFormatted("Contact Log");
  }

  public static void open()
  {
    ScreenRouter.push(new ContactLogScreen());
  }

  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return SmartList.singleton(MenuEntry.createFromName("", "Log Out", MenuEntry.Visibility.ALWAYS, true));
  }

  /**
   * Returns true only for the two action names built on this screen; any other string gives false.
   */
  @Override
  public boolean handleUnknownAction(String action)
  {
    if (action.equals("Create Contact"))
    {
      OrganisationSearchScreen.open(new Consumer<Organisation>()
      {
        @Override public void accept(Organisation organisation)
        {
          // No contact screen opens when the search hands back no organisation.
          if (organisation != null)
          {
            ContactCreateScreen.open(organisation);
          }
        }
      });
    }
    else if (action.equals("Log Out"))
    {
      SessionManager.logout();
    }
    else
    {
      return false;
    }

    return true;
  }

  @Override
  public ViewItem createLayout()
  {
    final LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

    panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Create Contact"));

    return panel;
  }

  @Override
  public Object fetchRefreshData()
  {
    return null;
  }

  @Override
  public void onRefreshResult(Object resultObj)
  {
  }

  @Override
  public boolean getRefreshable()
  {
    return false;
  }
}
