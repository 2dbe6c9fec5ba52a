/*
 * Search bar widget for a SearchableListScreen host: a text field bound to searchTerm, a search
 * button, and a previous/next match navigator that replaces the button once results match. The
 * Search, FocusPreviousMatch and FocusNextMatch actions all route to onButtonPressed, which either
 * validates the term or moves between matches on the screen. init registers this bar as the
 * field's data listener and uninit removes it, so the two calls must stay paired. The screen's
 * match label arrives through updateSuffix.
 */
package app.clinical;

public class SearchBar extends AbstractCompoundWidget implements FilterChangeListener, Marker {

	private TextInputField searchField = null;
	private LayoutContainer matchNavigator = null;
	private IconWidget searchButton = null;
	private String searchTerm = "";

	public SearchBar(Screen host) {
		super(host);
		initLayout();
	}

	@Override
	protected ActionContainer createLayout(Screen host) {
		LayoutContainer layout = getScreen().createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		layout.setPadding(Spacing.SMALL, Spacing.TINY, Spacing.SMALL, Spacing.SMALL);
		layout.setStretchColumn(1); // For full width search box
		searchField = getScreen().createToggleTx(false, "Search");
		searchField.setSourceProperty("SearchTerm");
		// The field reads and writes SearchTerm on this bar rather than on the screen.
		searchField.setSourceObject(this);
		searchField.setEnterKeyCommand("Search", ImeAction.SEARCH);
		layout.addAligned(searchField, LayoutContainer.Alignment.CENTRED);
		searchButton = getScreen().createImageWithSize(IconWidget.IconSize.MEDIUM.getWidth(), "search");
		searchButton.setTint(Colour.PINK_RED);
		searchButton.setOnAction("Search", this);
		layout.addAligned(searchButton, LayoutContainer.Alignment.CENTRED);
		matchNavigator = buildMatchNavigator();
		layout.addAligned(matchNavigator, LayoutContainer.Alignment.CENTRED);
		return layout;
	}

	@Override
	public void init() {
		super.init();
		searchField.addDataListener(this);
		// Refreshes the match counter once the listener is attached.
		getListScreen().updateMatchCounter();
	}

	@Override
	public void uninit() {
		super.uninit();
		searchField.removeDataListener(this);
	}

	public void reset() {
		// The term is emptied before runSearch, then the bar is hidden and the screen's menu updated.
		searchTerm = "";
		searchField.clearText();
		runSearch();
		setVisible(false);
		getScreen().updateMenu();
	}

	public void setSearchTerm(String term) {
		searchTerm = term;
	}

	public void updateSuffix(String label) {
		// The navigator shows only when the label is non-blank and the bar's term equals the one
		// the screen last searched; otherwise the search button returns and the suffix is cleared.
		boolean hasMatch = StringUtils.isBlank(label) == false && searchTerm.equals(getListScreen().getSearchTerm());
		matchNavigator.setVisible(hasMatch);
		searchButton.setVisible(!hasMatch);
		if (hasMatch)
			searchField.setSuffix(label);
		else
			searchField.setSuffix("");
	}

	/**
	 * Restores the empty, visible state without running a search, unlike reset.
	 */
	public void clearSearch() {
		searchButton.setVisible(true);
		matchNavigator.setVisible(false);
		searchTerm = "";
		searchField.clearText();
		searchField.setSuffix("");
		searchField.setErrorText("");
		setVisible(true);
		getScreen().updateMenu();
	}

	private LayoutContainer buildMatchNavigator() {
		LayoutContainer bar = getScreen().createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		bar.setItemGap(Spacing.TINY);
		IconWidget previousButton = getScreen().createIconWidget(IconWidget.IconSize.MEDIUM, "phoenix_contract");
		previousButton.setTint(Colour.PINK_RED);
		previousButton.setOnAction("FocusPreviousMatch", this);
		bar.addAlignedAt(previousButton, LayoutContainer.Alignment.CENTRED, 1);
		IconWidget nextButton = getScreen().createIconWidget(IconWidget.IconSize.MEDIUM, "phoenix_expand");
		nextButton.setTint(Colour.PINK_RED);
		nextButton.setOnAction("FocusNextMatch", this);
		bar.addAlignedAt(nextButton, LayoutContainer.Alignment.CENTRED, 1);
		return bar;
	}

	/**
	 * The host screen must be a SearchableListScreen, or this cast throws ClassCastException.
	 */
	private SearchableListScreen getListScreen() {
		return (SearchableListScreen)getScreen();
	}

	private final void runSearch() {
		searchField.clearText();
		getListScreen().performSearch();
	}

	/**
	 * A blank term shows an error on the field and blocks the search.
	 */
	private boolean isSearchTermValid() {
		if (StringUtils.isBlank(searchTerm)) {
			searchField.setErrorText(Localizer.translateSimple("Enter a search term"));
			return false;
		}
		return true;
	}

	@Override
	public void onFilterChanged(DataConnectComponent control) {
		if (control == searchField) {
			// Once the typed term differs from the screen's last searched term, the match label no
			// longer applies and is hidden.
			if (!searchTerm.equals(getListScreen().getSearchTerm()))
				updateSuffix("");
		}
		else
			SourcePropertyBinder.logUnrecognised(control);
	}

	@Override
	public boolean onButtonPressed(String name) {
		if (name.equals("Search")) {
			if (isSearchTermValid())
				runSearch();
		}
		else if (name.equals("FocusPreviousMatch"))
			getListScreen().previousMatch();
		else if (name.equals("FocusNextMatch"))
			getListScreen().nextMatch();
		else
			return false;
		return true;
	}

	public String getSearchTerm() {
		return searchTerm;
	}
}
