/*
 * Builds a screen from an optional search bar, an optional header, the list and an optional
 * footer, and creates its adapter lazily through createAdapter. A search reads the term from the
 * SearchBar, loads any remaining infinite-scroll pages in the background, and collects into
 * matches the items whose tags contain the term as plain text. nextMatch and previousMatch walk
 * matches with matchIndex, call scrollToIndex for each match and update the counter on the bar.
 * The DismissSearch and WakeSearch commands hide or activate the bar, and applySearchHighlight
 * hands the term to item views that accept it.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * A screen showing a list, with optional text search over its items
 *
 * @param <T> ListAdapter subclass which this screen manages
 */
public abstract class SearchableListScreen<T extends ListAdapter> extends Screen {
	private ListView2 listView;
	private T adapter;

	private LayoutContainer headerLayout;
	private SearchBar searchWidget;
	private String searchTerm;
	/**
	 * Position within matches of the current match. -1 means none has been visited, so the counter
	 * shows 0/n right after a search.
	 */
	private int matchIndex;
	/**
	 * Holds the matching items in list order. Each search replaces it with a new list instead of
	 * clearing it.
	 */
	private SmartList<Object> matches;

	/**
	 * While true, hideFabButton leaves the search bar as it is instead of resetting it.
	 */
	private boolean searchActive;

	public SearchableListScreen() {
		listView = null;
		adapter = null;
		headerLayout = null;
		searchWidget = null;
		searchTerm = "";
		matchIndex = -1;
		matches = new SmartList<Object>();
		searchActive = false;
	}

	private boolean matchesAny(SmartList<String> haystack, String needle) {
		if (SmartList.isNullOrEmpty(haystack))
			return false;

		for (int i = 0; i < haystack.size(); i++) {
			// Each tag is converted from HTML to plain text before the containment check, so
			// markup in a tag cannot produce or block a match. A null or empty tag list never
			// matches.
			CharSequence plainText = HtmlRenderer.toPlainText(haystack.get(i));

			if (StringUtils.contains(plainText, needle))
				return true;
		}
		return false;
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		if (searchWidget != null && searchActive == false) {
			searchWidget.reset();
		}
	}

	/**
	 * Attempts to scroll to the given item
	 * <br>This will only work on list items that are currently loaded. If infinite scrolling is turned on, the rest will
	 * be loaded in the background and this method will be called again
	 *
	 * @param item the item to scroll to, as provided by the list adapter
	 */
	public void scrollToItem(Object item) {
		ListAdapter adapter = getListAdapter();
		int index = adapter.getItems().indexOf(item);
		if (index != -1) {
			scrollToIndex(index);
		} else if (adapter.getEnableInfiniteScrolling() && adapter.getFinishedInfiniteScroll() == false) {
			BackgroundTasks.runAsync(new Runnable() {
					@Override
					public void run() {
						ArrayList itemList = adapter.getItems();
						// Loads pages until the item is present or no rows remain. The completion
						// Runnable then calls scrollToItem again, which either finds the item or
						// stops because loading has finished.
						while (itemList.contains(item) == false && adapter.getFinishedInfiniteScroll() == false) {
							adapter.loadMore(false);
							itemList = adapter.getItems();
						}

						// load 2 more
						adapter.loadMore(false);
						adapter.loadMore(false);
					}
				}, new Runnable() {
					@Override
					public void run() {
						scrollToItem(item);
					}
				},

				"Loading items to scroll to");
		}
	}

	/**
	 * Scrolls the list to the given position
	 *
	 * @param position position to scroll to
	 */
	protected void scrollToIndex(int position) {
		listView.removeItem(position);
		getListAdapter().onViewRecycled(position);
	}

	public void performSearch() {
		matches = new SmartList<Object>();
		matchIndex = -1;
		searchTerm = searchWidget.getSearchTerm();
		// An empty term only refreshes the list, and applySearchHighlight does nothing for an
		// empty term.
		if (StringUtils.isEmpty(searchTerm)) {
			getListAdapter().notifyListChanged();
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				T adapter = getListAdapter();
				// Every remaining page is loaded first so the search covers the whole list, not
				// just the rows loaded so far.
				if (adapter.getEnableInfiniteScrolling()) {
					adapter.drainLoads();
				}

				ArrayList items = adapter.getItems();
				for (int i = 0; i < items.size(); ++i) {
					Object item = items.get(i);
					SmartList<String> tags = adapter.getItemTags(item);

					if (matchesAny(tags, searchTerm)) {
						matches.add(item);
					}
				}
			}
		};
		Runnable after = new Runnable() {
			@Override
			public void run() {
				// The counter and refresh run only after the background task has filled matches.
				updateMatchCounter();
				getListAdapter().notifyListChanged();
			}
		};
		Logger.logAll("Searching for [", searchTerm, "]");
		BackgroundTasks.runAsyncWithTag(task, after, Localizer.translateSimple("Searching..."), "Searching");
	}

	public void updateMatchCounter() {
		// For example, with three matches and matchIndex at -1, the suffix reads "0/3"; after one
		// nextMatch it reads "1/3".
		String suffix = (matchIndex + 1) + "/" + matches.size();
		searchWidget.updateSuffix(suffix);
	}

	/**
	 * Sets the visible status of the header
	 *
	 * @param newVisible true to show
	 */
	protected void setHeaderVisible(boolean newVisible) {
		if (headerLayout != null)
			headerLayout.setVisible(newVisible);
	}

	/**
	 * Shows the search bar
	 */
	protected void activateSearch() {
		searchActive = true;
		if (searchWidget != null)
			searchWidget.clearSearch();
	}

	@Override
	public boolean handleUnknownAction(String commandText) {
		// These strings must equal the command names that getSearchToolbarButton attaches to its
		// entries.
		if (commandText.equals("DismissSearch")) {
			dismissSearchWidget();
		} else if (commandText.equals("WakeSearch")) {
			activateSearch();
		} else {
			return super.handleUnknownAction(commandText);
		}

		return true;
	}

	/**
	 * Hides the search bar
	 */
	public void dismissSearchWidget() {
		searchActive = false;
		if (searchWidget != null)
			searchWidget.reset();
	}

	/**
	 * Gets the current search term
	 *
	 * @return
	 */
	public String getSearchTerm() {
		return searchTerm;
	}

	@Override
	public MenuEntry getSearchToolbarButton() {
		if (!isSearchEnabled())
			return null;
		// While the bar is visible the toolbar offers the cancel entry; otherwise it offers the
		// search entry.
		if (searchWidget != null && searchWidget.getVisible())
			return MenuEntry.createFromName("search_cancel", "DismissSearch", MenuEntry.Visibility.ALWAYS, false);
		return MenuEntry.createFromName("search", "WakeSearch", MenuEntry.Visibility.ALWAYS, false);
	}

	protected void addMenuItem(String text, String key, int position) {
		addShowcaseItem(listView, text, key, position);
	}

	public final void applySearchHighlight(ViewItem model) {
		if (!isSearchEnabled())
			return;
		if (StringUtils.isEmpty(searchTerm))
			return;

		// Views that accept the term get it with the highlight colour. Containers are walked
		// recursively so nested children are reached too.
		if (model instanceof ItemActionListener) {
			((ItemActionListener) model).onItemAction(searchTerm, Colour.PINK_RED);
		} else if (model instanceof ActionContainer) {
			ActionContainer container = (ActionContainer) model;
			ArrayList children = container.getChildren();
			for (int i = 0; i < children.size(); ++i) {
				ViewItem child = (ViewItem) children.get(i);
				applySearchHighlight(child);
			}
		}
	}

	public void nextMatch() {
		++matchIndex;
		// Stops at the last match instead of wrapping. For example, with three matches and
		// matchIndex at 2, the increment to 3 is undone and nothing scrolls.
		if (matchIndex > matches.size() - 1) {
			--matchIndex;
			return;
		}
		Object match = matches.get(matchIndex);
		ArrayList items = getListAdapter().getItems();
		int position = items.indexOf(match);
		scrollToIndex(position);
		updateMatchCounter();
	}

	public void previousMatch() {
		--matchIndex;
		// Stops at the first match; from index 0 the decrement is undone and nothing scrolls.
		if (matchIndex < 0) {
			++matchIndex;
			return;
		}

		Object match = matches.get(matchIndex);
		ArrayList items = getListAdapter().getItems();
		int position = items.indexOf(match);
		scrollToIndex(position);
		updateMatchCounter();
	}


	protected final T getListAdapter() {
		// Created on first use, so createLayout and the search code share one adapter instance.
		if (adapter == null) {
			adapter = createAdapter();
		}

		return adapter;
	}

	@Override
	public ViewItem createLayout() {
		// Children are added in a fixed order: search bar, header, list, footer. The stretch index
		// is set right after the list is added.
		listView = createList(getListAdapter());
		LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
		LayoutContainer layout = createHorizontalPanel(vertical);
		layout.setItemGap(Spacing.NONE);

		if (isSearchEnabled()) {
			searchWidget = new SearchBar(this);
			layout.addChild(searchWidget);
		}

		ViewItem headerContent = createHeader();
		if (headerContent != null) {
			headerLayout = createHorizontalPanel(vertical);
			headerLayout.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.SMALL, Spacing.SMALL);
			headerLayout.addChild(headerContent);
			layout.addChild(headerLayout);
		}

		layout.addChild(listView);
		layout.setStretchColumn(layout.getChildCount());

		ViewItem footerContent = createFooter();
		if (footerContent != null) {
			LayoutContainer footerItems = createHorizontalPanel(vertical);
			footerItems.setPadding(Spacing.SMALL, Spacing.NONE, Spacing.SMALL, Spacing.SMALL);
			footerItems.addChild(footerContent);
			layout.addChild(footerItems);
		}

		return layout;
	}

	protected final ListView2 getListView() {
		return listView;
	}

	protected abstract T createAdapter();

	protected ViewItem createFooter() {
		return null;
	}

	protected ViewItem createHeader() {
		return null;
	}

	protected boolean isSearchEnabled() {
		return false;
	}
}
