package app.clinical;

/**
 * Screen to display a list of organisations to join
 */
public class OrganisationSearchScreen2
        extends SearchableListScreen<OrganisationsAdapter>
        implements RefreshListener, FilterChangeListener
{

    private TextInputField searchInput = null;              // The search text field
    private SmartList<Organisation> organisations = new SmartList<Organisation>();  // The known organisations
    private String lastSearch = null;               // The last search string
    private String searchText = "";                 // The current search string

    /**
     * Create main organisation search screen.
     */
    public OrganisationSearchScreen2()
    {
        super();
        if (AppState.isUkEnvironment())
        {
            setTitle("Help the NHS");
        } else
        {
            setTitleFormatted("Help with Research");
        }
    }

    /**
     * Constructs an organisation search screen and opens it.
     */
    public static void show()
    {
        ScreenRouter.openScreen(new OrganisationSearchScreen2());
    }

    /**
     * Searches the list of organisations for a specified search term.
     *
     * @param ignoreSame Whether to ignore the last search if it was the same
     */
    private void filterOrganisations(final boolean ignoreSame)
    {
        // Only do a search if something has changed
        if (ignoreSame && searchText.equalsIgnoreCase(lastSearch))
        {
            return;
        }
        this.lastSearch = this.searchText;
        // Apply the new filter
        SmartList<Organisation> filtered = new SmartList<Organisation>();
        // Surrounding spaces are ignored. A blank search keeps every organisation.
        String search = this.searchText.trim();

        for (int i = 0; i < this.organisations.size(); i++)
        {
            Organisation orgz = this.organisations.get(i);
            String orgName = orgz.getName();
            // Matching ignores letter case on the name, like the check above.
            if (StringUtils.isBlank(search) || StringUtils.containsIgnoreCase(orgName, search))
            {
                filtered.add(orgz);
            }
        }
        getListAdapter().setItems(filtered);
    }

    @Override
    public void onFilterChanged(DataConnectComponent updatedComponent)
    {
        if (updatedComponent == this.searchInput)
        {
            filterOrganisations(true);
        } else
        {
            SourcePropertyBinder.logUnrecognised(updatedComponent);
        }
    }

    @Override
    public void hideFabButton()
    {
        super.hideFabButton();
        getListView().setHasDivider(false);
        // Added here and removed in showFabButton, so changes are only heard while the FAB is
        // hidden.
        this.searchInput.addDataListener(this);
        // Determine whether to apply filter or not initially
        if (this.lastSearch == null)
        {
            reloadScreen();
        } else
        {
            filterOrganisations(false);
        }
    }

    @Override
    public Object fetchRefreshData()
    {
        return ApiClient.send(new PartnersRetrieveRequest());
    }

    @Override
    protected OrganisationsAdapter createAdapter()
    {
        return new OrganisationsAdapter<>(this);
    }

    @Override
    public void showFabButton()
    {
        super.showFabButton();
        this.searchInput.removeDataListener(this);
    }

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText(String s)
    {
        this.searchText = s;
    }

    @Override
    protected ViewItem createHeader()
    {
        this.searchInput = createToggleTx(false, "Search");
        this.searchInput.setSourceProperty("SearchText");
        // That's all we need for input behaviour
        return this.searchInput;
    }

    @Override
    public void onRefreshResult(Object result)
    {
        ServerResponse sresp = (ServerResponse) result;
        if (ServerResponse.isSuccess(sresp))
        {
            this.organisations = ((PartnersRetrieveRequest) sresp.getPayload()).getOrganisations();
            // The filter is forced so that the current search text applies to the new data even if
            // it has not changed. On failure the previous list is kept.
            filterOrganisations(false);
        } else
        {
            showErrorDialog("Error", "There was an error retrieving the list of organisations. Please check you are online and try again.");
        }
    }

    @Override
    public boolean getRefreshable()
    {
        return true;
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        // The screen has no toolbar buttons and handles no actions.
        return null;
    }

    @Override
    protected boolean isSearchEnabled()
    {
        return false;
    }

    @Override
    public boolean handleUnknownAction(String identifier)
    {
        return false;
    }
}
