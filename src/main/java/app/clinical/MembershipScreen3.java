/*
 * Lists the membership templates available to the background patient, grouped under
 * organisation-name headers, and opens a template's group screen when it is chosen. createAdapter
 * builds the first list from findAvailable. A refresh sends a CacheMembershipTemplates request. On
 * success the returned templates are stored and the list is rebuilt; failures show a dialog
 * instead. The nested adapter tells headers (String) and templates apart by runtime type to pick a
 * heading or card view.
 */
package app.clinical;

import java.util.ArrayList;

public class MembershipScreen3 extends SearchableListScreen
{
  /**
   * Cleared after the first hideFabButton call, so the extra reload there runs only once.
   */
  private boolean firstLoad = true;

  public MembershipScreen3()
  {
    setTitleFormatted("Buy membership");
  }

  /**
   * Adds an organisation header whenever a template's organisation id differs from the previous
   * template's. Templates must therefore arrive grouped by organisation to get one header each.
   * For example, organisations A, A, B give [nameA, t1, t2, nameB, t3], but A, B, A would produce
   * a second A header.
   */
  private SmartList buildMembershipList()
  {
    SmartList memberships = new SmartList();
    Patient patient = Session.getBackgroundPatient();
    ArrayList templates = MembershipTemplate.findAvailable(patient);
    int numTemplates = templates.size();
    String lastOrgUid = "";

    for (int i = 0; i < numTemplates; i++)
    {
      MembershipTemplate template = (MembershipTemplate)templates.get(i);
      String orgUid = template.getOrganisationId();

      if (!orgUid.equals(lastOrgUid))
      {
        // Precondition: the patient must resolve every template's organisation id, because getName
        // is called on the result without a check.
        Organisation organisation = patient.findOrganisationByUid(orgUid);

        memberships.add(organisation.getName());
        lastOrgUid = orgUid;
      }

      memberships.add(template);
    }

    return memberships;
  }

  private void handleMembershipResponse(ServerResponse response)
  {
    // A null response, status 1 (no network) and any other nonzero status each show a dialog; only
    // status 0 stores templates and refreshes.
    if (response == null)
    {
      Dialogs.showLegacyLocalizedKeyed("An error occured trying to check for the latest available memberships.");
    }
    else if (response.getStatus() == 1)
    {
      Dialogs.showLegacyMessage("We are unable to check for the latest memberships because there is no network connection available.");
    }
    else if (response.getStatus() != 0)
    {
      Dialogs.showLegacyLocalizedKeyed("An error occured trying to check for the latest available memberships.");
    }
    else
    {
      ProcessedListReply memberships = (ProcessedListReply)response.getPayload();
      SmartList templates = memberships.getItems();
      DatabaseService dbs = DatabaseService.getInstance();

      // The templates are stored first, and refreshList then rebuilds the list through
      // findAvailable rather than using these reply items directly.
      dbs.storeMembershipTemplates(templates);
      refreshList();
    }
  }

  public static void open()
  {
    ScreenRouter.openScreen(new MembershipScreen3());
  }

  private void refreshList()
  {
    SmartList list = buildMembershipList();
    ListAdapter adapter = getListAdapter();

    adapter.setItems(list);
  }

  public Object fetchRefreshData()
  {
    EntityRequest request = new EntityRequest(87, true, "CacheMembershipTemplates");

    return ApiClient.send(request);
  }

  public void hideFabButton()
  {
    super.hideFabButton();
    
    getListView().setHasDivider(false);

    // reloadScreen runs on every call, and a second time on the first call only.
    reloadScreen();

    if (firstLoad)
    {
      reloadScreen();
      firstLoad = false;
    }
  }

  public void onRefreshResult(Object data)
  {
    // data must be a ServerResponse or null. Null reaches the error dialog, while any other type
    // fails this cast.
    ServerResponse response = (ServerResponse)data;
    handleMembershipResponse(response);
  }

  public boolean getRefreshable()
  {
    return true;
  }

  protected ListAdapter createAdapter()
  {
    SmartList items = buildMembershipList();

    return new MembershipListAdapter(this, items);
  }

  private static class MembershipListAdapter extends ListAdapter<AbstractCompoundWidget, Object>
  {
    /**
     * The type ids 1 and 2 are returned by getItemTypes and matched in createLayout. Unknown data
     * maps to -1, which createLayout answers with null.
     */
    private int membershipType;
    private int headerType;

    public MembershipListAdapter(Screen p, SmartList items)
    {
      super(p, items);

      this.membershipType = 1;
      this.headerType = 2;
    }

    public int[] getItemTypes()
    {
      return new int[] {membershipType, headerType};
    }

    public int getItemViewType(Object data)
    {
      if (data instanceof MembershipTemplate)
      {
        return membershipType;
      }
      else if (data instanceof String)
      {
        return headerType;
      }
      else
      { 
        Logger.logWarning("Unknown item " + data);
        return -1;
      }
    }

    public AbstractCompoundWidget createLayout(Screen p, int type)
    {
      if (type == membershipType)
      {
        return new CardPanel(p, true, true, false);
      }
      else if (type == headerType)
      {
        return new HeadingPanel(p);
      }
      else
      {
        Logger.logWarning("Unknown type " + type);
        return null;
      }
    }

    public void bindItem(AbstractCompoundWidget view, Object data)
    {
      // The branch is chosen by view class, and data is cast on the assumption that the view was
      // created for the type getItemViewType gave this item.
      if (view instanceof CardPanel)
      {
        CardPanel card = (CardPanel)view;
        MembershipTemplate template = (MembershipTemplate)data;
        String title = template.getName();
        SmartList captions = new SmartList();
        captions.add(template.getChargeDescription());
        captions.addNonBlank(template.getDurationText());
        // For example, a template with three pricing schemes gets the caption "3 benefits".
        captions.add(Localizer.formatInt("{0} benefits", template.getPricingSchemes().size()));

        card.setImageOrHide("membership_card_2");
        card.setTitleText(title);
        card.setCaptionLines(captions);
      }
      else if (view instanceof HeadingPanel)
      {
        HeadingPanel heading = (HeadingPanel)view;
        String groupName = (String)data;

        heading.setHeading(groupName);
      }
    }

    public void onPrimaryAction(Object data)
    {
      // Tapping a header does nothing; only template rows open their group screen.
      if (data instanceof MembershipTemplate)
      {
        MembershipTemplate template = (MembershipTemplate)data;
        MembershipsScreen.openGroup(template);
      }
    }

    public String getGhostText()
    {
      return Localizer.translateSimple("There are no memberships to display.");
    }

    public String getItemText(Object data)
    {
      // Only template rows get the "Details" text; header rows return null.
      if (data instanceof MembershipTemplate)
      {
        return "Details";
      }
      else
      {
        return null;
      }
    }
  }
}
