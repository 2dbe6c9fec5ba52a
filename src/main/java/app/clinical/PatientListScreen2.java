package app.clinical;

import java.util.Set;

/**
 * A list of patients under group headings. Subclasses fetch the data, name the groups and say how
 * each patient's row looks; this class turns the groups into rows, refreshes them and handles the
 * filters button.
 */
public abstract class PatientListScreen2 extends SearchableListScreen<PatientListController>
{
  private boolean filtersActive = false;

  @Override
  protected PatientListController createAdapter()
  {
    return new PatientListController(this);
  }

  /**
   * Runs off the UI thread.
   */
  protected abstract Object fetchData();

  /**
   * False keeps the rows already shown.
   */
  protected abstract boolean isRefreshSuccessful(Object data);

  /**
   * Each pair is a heading and the patients under it, in display order.
   */
  protected abstract SmartList<Pair<String, SmartList<PatientInfo>>> loadGroups();

  protected abstract boolean hasFilters();

  protected abstract void openFilters();

  protected abstract void openPatient(String patientUid);

  protected abstract String getItemKey(PatientInfo item);

  protected abstract String getItemText(PatientInfo item);

  protected abstract String getItemSubtitle(PatientInfo item);

  protected abstract Colour getItemColour(PatientInfo item);

  protected abstract Colour getItemColourOverride(PatientInfo item);

  protected abstract boolean canSelectItem(PatientInfo item, StyledText text);

  protected abstract boolean canSwipeItem(PatientInfo item, StyledText startText, StyledText endText);

  protected abstract PropertyNotifier<PatientInfo> createItemHandler(ListAdapter itemList, PatientInfo item);

  protected abstract boolean areRowsClickable();

  protected void onUnexpectedAction(String action, PatientInfo item)
  {
    Logger.logWarning("Unexpected action [" + action + "] for patient " + item.getPatientUniqueId());
  }

  protected StyledText createStyledText(String text, int maxLines)
  {
    return createTextLines(text, maxLines);
  }

  @Override
  public Object fetchRefreshData()
  {
    return fetchData();
  }

  @Override
  public void onRefreshResult(Object data)
  {
    if (isRefreshSuccessful(data))
    {
      populateRows();
    }
  }

  /**
   * Fetches the data again in the background; the rows follow once it arrives.
   */
  protected void reload()
  {
    refreshAsync();
  }

  /**
   * Each group's heading, then its patients.
   */
  protected void populateRows()
  {
    SmartList<Pair<String, SmartList<PatientInfo>>> groups = loadGroups();
    SmartList<Object> rows = new SmartList<Object>();
    for (int i = 0; i < groups.size(); i++)
    {
      rows.add(groups.get(i).getFirst());
      rows.addAll(groups.get(i).getSecond());
    }
    getListAdapter().setItems(rows);
  }

  /**
   * Takes out the rows of the patients with these ids.
   */
  protected void removeMatchingItems(Set<String> patientUids)
  {
    ListAdapter<ViewItem, Object> adapter = getListAdapter();
    for (int i = adapter.getItemCount() - 1; i >= 0; i--)
    {
      Object item = adapter.getItemAt(i);
      if (item instanceof PatientInfo && patientUids.contains(((PatientInfo) item).getPatientUniqueId()))
      {
        adapter.removeItemAt(i);
      }
    }
  }

  /**
   * While a filter applies, the filters button shows its title beside the icon.
   */
  protected void setFiltersActive(boolean active)
  {
    this.filtersActive = active;
    refreshPlatform();
  }

  @Override
  protected SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return SmartList.singleton(MenuEntry.createFromName("filter", "Filters", MenuEntry.Visibility.ALWAYS, filtersActive));
  }

  @Override
  public boolean handleUnknownAction(String action)
  {
    if (action.equals("Filters"))
    {
      openFilters();
      return true;
    }
    return super.handleUnknownAction(action);
  }
}
