/*
 * Non-searchable list of the foreground patient's tasks, showing archived or active ones as chosen
 * at construction. hideFabButton registers the screen for patient updates and entity changes and
 * reloads the list, and showFabButton unregisters both. Task updates and completion callbacks
 * refill the adapter through refreshRecords.
 */
package app.clinical;

import java.util.ArrayList;

public class StatusFilteredListPage extends SearchableListScreen implements CompletionCallback, StorableListener
{
	private boolean archived = false;

	public StatusFilteredListPage(boolean archived)
	{
		this.archived = archived;

		if (archived)
			setTitleFormatted("Archived");
		else
			setTitleFormatted("Active");
	}

	private SmartList<ClinicalTask> loadRecords()
	{
		Patient p = Session.getForegroundPatient();
		return p.getActiveTasks(archived);
	}

	private void refreshRecords()
	{
		SmartList<ClinicalTask> ll = loadRecords();
		getListAdapter().setItems(ll);
	}

	@Override
	public void hideFabButton()
	{
		super.hideFabButton();

		PatientUpdateListener.getInstance().addListener(this);
		// Entity type 5 is registered here and removed in showFabButton with the same number, so
		// keep the two in step.
		DatabaseService.getInstance().addEntityListener(this, 5);

		refreshRecords();
	}

	@Override
	public Object fetchRefreshData()
	{
		return RecordMessages.getRefreshErrorMessage();
	}

	/**
	 * Marks the update count of each newly loaded task as saved, then only notifies the adapter;
	 * unlike refreshRecords, it gives the adapter no new items.
	 */
	public void reloadRecords()
	{
		ArrayList<ClinicalTask> records = loadRecords();

		for (int i=0; i<records.size(); i++)
			records.get(i).saveUpdateCount();

		ListAdapter listAdapter = getListAdapter();
		if (listAdapter!=null)
			listAdapter.notifyListChanged();
	}

	@Override
	public void showFabButton()
	{
		super.showFabButton();

		PatientUpdateListener.getInstance().removeListener(this);
		DatabaseService.getInstance().removeEntityListener(this, 5);
	}

	public void onCompleted()
	{
		refreshRecords();
	}

	@Override
	protected ListAdapter createAdapter()
	{
		return new ConversationListScreen(this);
	}

	@Override
	public void storablesUpdated(SmartList<? extends Storable> events)
	{
		boolean refreshRequired = false;

		for (int i=0; i<events.size(); i++)
		{
			// Every storable is cast to ClinicalTask. The first task type that passes isStatusCode
			// triggers a single refresh for the whole batch.
			ClinicalTask task = (ClinicalTask) events.get(i);

			if (ReplyCodes.isStatusCode(task.getTaskTypeId()))
			{
				refreshRequired = true;
				break;
			}
		}

		if (refreshRequired)
			refreshRecords();
	}

	@Override
	public void onRefreshResult(Object result)
	{
		RecordMessages.openLink(result);
	}

	@Override
	public boolean getRefreshable()
	{
		return true;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		return null;
	}

	@Override
	public boolean mustNotifyOnUiThread()
	{
		return true;
	}

	@Override
	public boolean handleUnknownAction(String actionStr)
	{
		return false;
	}

	@Override
	protected boolean isSearchEnabled()
	{
		return false;
	}
}
