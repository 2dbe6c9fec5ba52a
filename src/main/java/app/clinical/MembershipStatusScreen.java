/*
 * Shows the foreground patient's goals. In active mode it lists, flat, the goals that pass the
 * achieved/ended check. Otherwise it splits the remaining goals into labelled parked and past
 * groups. The list is rebuilt on onLeave and whenever the patient update listener calls
 * onCompleted. The screen registers with that listener in hideFabButton and removes itself in
 * showFabButton.
 */
package app.clinical;

import java.util.HashMap;

class MembershipStatusScreen extends SearchableListScreen implements CompletionCallback
{
  private boolean active = false;

  // Active goals are listed flat; inactive ones are grouped into parked and past.
  private void reloadList()
  {
    Patient patient = Session.getForegroundPatient();
    SmartList allGoals = patient.getGoals();
    SmartList filteredGoals = null;

    if (active)
    {
      filteredGoals = SmartList.filterEquals(allGoals, true, Goal.ACHIEVED_ENDED_CHECK);
      filteredGoals.sortBy(AbstractEventLink.NOTE_TEXT_SORT_KEY);
    }
    else
    {
      filteredGoals = SmartList.filterEquals(allGoals, false, Goal.ACHIEVED_ENDED_CHECK);
      filteredGoals.sortBy(AbstractEventLink.NOTE_TEXT_SORT_KEY);

      // Goals are sorted by note text before grouping, then split by the parked check into true
      // and false buckets.
      HashMap grouped = MultiValueMap.groupBy(filteredGoals, Goal.PARKED_CHECK);

      filteredGoals = new SmartList();

      SmartList parkedGoals = (SmartList)grouped.get(true);
      SmartList pastGoals = (SmartList)grouped.get(false);

      // An empty or missing group gets no label, so the list never shows a heading with nothing
      // under it.
      if (!CollectionUtils.isNullOrEmpty(parkedGoals))
      {
        filteredGoals.addLabel("Parked");
        filteredGoals.addAll(parkedGoals);
      }

      if (!CollectionUtils.isNullOrEmpty(pastGoals))
      {
        filteredGoals.addLabel("Past");
        filteredGoals.addAll(pastGoals);
      }
    }

    ListAdapter adapter = getListAdapter();
    adapter.setItems(filteredGoals);
  }

  public MembershipStatusScreen(boolean active)
  {
    super();

    this.active = active;

    if (active)
    {
      setTitleFormatted("Active");
    }
    else
    {
      setTitleFormatted("Inactive");
    }
  }

  public Object fetchRefreshData()
  {
    return RecordMessages.getRefreshErrorMessage();
  }

  public void onLeave()
  {
    reloadList();
  }

  public void onCompleted()
  {
    reloadList();
  }

  public void onRefreshResult(Object data)
  {
    RecordMessages.openLink(data);
  }

  protected ListAdapter createAdapter()
  {
    return new GoalsAdapter(this);
  }

  public void showFabButton()
  {
    super.showFabButton();

    // Pairs with addListener in hideFabButton, so patient updates rebuild the list only between
    // those two calls.
    PatientUpdateListener.getInstance().removeListener(this);
  }

  public void hideFabButton()
  {
    super.hideFabButton();

    PatientUpdateListener fl = PatientUpdateListener.getInstance();
    fl.addListener(this);

    getListView().setHasDivider(false);
  }

  public boolean getRefreshable()
  {
    return true;
  }
}
