/*
 * Lists the current patient's items for a single scoring group in a list screen that has search,
 * pull-to-refresh, server refresh and toolbar buttons all turned off. The adapter starts empty and
 * is filled each time hideFabButton runs, using queryItems on the session's current patient.
 * showException builds the screen for a group and opens it through ScreenRouter.
 */
package app.clinical;

/**
 * Displays list of existing exceptions.
 */
public class ExceptionsScreen extends SearchableListScreen<ObsExceptionsScreen>
{
    private ScoringGroup exceptionSource = null;

    public ExceptionsScreen(ScoringGroup exceptionSource)
    {
        this.exceptionSource = exceptionSource;
        // The group's name goes into the title, so exceptionSource must be non-null here.
        setTitleFormatted("Exceptions: {0}", exceptionSource.getName());
    }

    private SmartList<PatientScoringGroupItem> loadExceptionItems()
    {
        Patient patient = Session.getCurrentPatient();
        return patient.queryItems(exceptionSource, false);
    }

    public static void showException(ScoringGroup group)
    {
        ExceptionsScreen screen = new ExceptionsScreen(group);
        ScreenRouter.openScreen(screen);
    }

    @Override
    protected boolean isSearchEnabled()
    {
        // Exceptions screen doesn't offer search functionality.
        return false;
    }

    @Override
    public void hideFabButton()
    {
        super.hideFabButton();
        ObsExceptionsScreen adapter = super.getListAdapter();
        // Every call reloads the items from the current session patient and replaces the adapter's
        // contents; this is the only place the list is filled.
        adapter.setItems(loadExceptionItems());
    }

    @Override
    protected ObsExceptionsScreen createAdapter()
    {
        // The adapter starts with an empty list until hideFabButton loads the items.
        return new ObsExceptionsScreen(this, new SmartList<PatientScoringGroupItem>());
    }

    @Override
    public Object fetchRefreshData()
    {
        // Exceptions screen doesn't refresh from server
        return null;
    }

    @Override
    public void onRefreshResult(Object data)
    {
        // do nothing
    }

    @Override
    public boolean getRefreshable()
    {
        // Exceptions screen doesn't support pull-to-refresh
        return false;
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        return null;
    }

    @Override
    public boolean handleUnknownAction(String action)
    {
        return false;
    }
}
