/*
 * Fetches the summary care record from the server on refresh and shows it as a flat list in which
 * each section label is followed by its coded entries. The flattened list is kept in a static
 * cache shared by every instance, so a new screen's adapter starts from the last loaded result.
 * Refresh runs fetchRefreshData, and onRefreshResult hands its response to handleResult.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Allows the user to view an overview of their summary care record.
 */
public class SummaryCareRecordScreen extends SearchableListScreen {

	/**
	 * Starts as an empty list; onLeave reloads the screen while the cache is still empty.
	 */
	private static final ResettableValue<SmartList> cache = new ResettableValue<SmartList>(new SmartList());

	public SummaryCareRecordScreen() {
		setTitleFormatted("Summary Care Record");
	}

	private void handleResult(ServerResponse serverResponse) {

		// A failed response leaves both the cache and the displayed list unchanged.
		if (!ServerResponse.isSuccessful(serverResponse)) {
			return;
		}

		SummaryCareRecordParser msg = (SummaryCareRecordParser) serverResponse.getPayload();
		SmartList items = new SmartList();
		ArrayList<SummaryCareSection> sections = msg.getSections();
		int numSections = sections.size();
		for (int countSection = 0; countSection < numSections; countSection++) {
			SummaryCareSection section = sections.get(countSection);
			// Example: a section labelled Allergies with two entries adds three items, the label
			// and then both entries, so the adapter receives a mix of String labels and CodedValue
			// entries.
			items.add(section.getLabel());
			ArrayList<CodedValue> entries = section.getEntries();
			int numEntries = entries.size();
			for (int countEntry = 0; countEntry < numEntries; countEntry++) {
				CodedValue entry = entries.get(countEntry);
				items.add(entry);
			}
		}

		cache.set(items);
		getListAdapter().setItems(items);
		getListView().refresh();

	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		getListView().setHasDivider(false);
	}

	@Override
	public Object fetchRefreshData() {
		SummaryCareRecordParser msg = new SummaryCareRecordParser();
		ServerResponse serverResponse = ApiClient.send(msg);
		return serverResponse;
	}

	@Override
	public boolean getRefreshable() {
		return true;
	}

	@Override
	public void onRefreshResult(Object result) {
		handleResult((ServerResponse) result);
	}

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}

	@Override
	protected SummaryRecordAdapter createAdapter() {

		SmartList items = cache.get();
		Screen screen = this;
		SummaryRecordAdapter adapter = new SummaryRecordAdapter(screen, items);

		return adapter;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		MenuEntry button = MenuEntry.createFromName("info_circle", "Show Info", MenuEntry.Visibility.ALWAYS, false);
		return SmartList.singleton(button);
	}

	@Override
	public boolean handleUnknownAction(String action) {
		boolean done = false;
		if (action.equals("Show Info")) {
			RecordAccessPage.open(true);
			done = true;
		}
		return done;
	}

	@Override
	public void onLeave() {
		if (SmartList.isEmpty(cache.get())) {
			reloadScreen();
		}
	}

}
