/*
 * Patient search screen whose text field writes to searchTerm through the SearchTerm property.
 * Pressing enter sends Search to handleUnknownAction, which runs search. If the layout validates,
 * a background task queries the server when it is online and ready, or else matches the term
 * against all locally stored patients. The task posts its status message to the UI thread through
 * showStatus and returns the matches, which the consumer hands to the results adapter.
 * createLayout must run before a search, because showStatus uses the status widgets it creates.
 */
package app.clinical;

public class PatientSearchScreen extends Screen {

	private LayoutContainer statusRow;
	private StyledText statusLabel;
	private IconWidget offlineIcon;
	private String searchTerm = "";

	public PatientSearchScreen(Consumer<? super Patient> onSelected) {
		setTitleFormatted("Patient Search");
		resultsAdapter = new PatientSearchList(this, onSelected);
	}

	private void search() {
		// A blank mandatory field fails validation and no task starts.
		if (validateLayout())
			BackgroundTasks.execute(new Provider<SmartList<Patient>>() {

				@Override
				public SmartList<Patient> get() {
					// search online if possible
					String error = null;
					boolean offline = false;
					SmartList<Patient> matchingPatients = new SmartList<Patient>();
					if (ApiClient.isOnlineAndReady()) {
						boolean marksDriver = AppState.hasFlag("ShowVaccinationScreenClinicianApp");
						PatientSearchCriteria criteria = PatientSearchCriteria.parseSearch(searchTerm, marksDriver);
						// An unparseable term leaves an empty result and an instruction message.
						if (criteria == null) {
							error = Localizer.translateSimple("You must enter either:\n -first name and surname or\n -NHS number or\n -date of birth.");
						} else {
							ServerResponse response = ApiClient.sendRequest(criteria);
							if (ServerResponse.isSuccessful(response))
							{
								SearchPatientReply reply = (SearchPatientReply) response.getPayload();
								matchingPatients = reply.getPatients();
								// When there are too many results, the returned rows are still
								// shown, along with a warning.
								if (reply.hasMoreRows()) {							
									error = Localizer.translateSimple("There were too many search results, some have been omitted. You should restrict your search criteria.");
								}
							} else {
								error = Localizer.translateSimple("There was an error submitting the request.");
							}
						}
					} else {
						// Offline mode always sets a message, so both the status row and the
						// offline icon are shown.
						offline = true;
						// fallback to the local record lookup if we cannot contact the server
						matchingPatients = Patient.loadAll();
						SearchIndex index = new SearchIndex();
						index.indexItems(matchingPatients);
						matchingPatients = index.search(searchTerm);
						error = Localizer.translateSimple("You are currently offline. Only showing local records.");
					}
					// Called before returning, so the message is queued even when the list is
					// empty.
					showStatus(error,offline);
					return matchingPatients;
				}
			}, new Consumer<SmartList<Patient>>() {

				@Override
				public void accept(SmartList<Patient> data) {
					resultsAdapter.setItems(data);
				}

			}, "Patient Search");
	}

	public static void open(Consumer<Patient> onSelected) {
		PatientSearchScreen screen = new PatientSearchScreen(onSelected);
		ScreenRouter.openScreen(screen);
	}

	private void showStatus(final String error, final boolean offline) {
		// The provider runs off the UI thread, so widget updates are posted; a blank error hides
		// the whole row.
		UiThread.post(new Runnable() {

			@Override
			public void run() {
				if (StringUtils.isBlank(error))
					statusRow.setVisible(false);
				else {
					statusRow.setVisible(true);
					offlineIcon.setVisible(offline);
					statusLabel.setText(error);
				}
			}
		});
	}

	@Override
	public boolean isSimpleTree(ViewItem root) {
		return super.isSimpleTree(root);
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// Focus returns to the search field whenever the fab button is hidden.
		searchField.requestFocus();
	}

	private PatientSearchList resultsAdapter = null;
	private TextInputField searchField = null;

	@Override
	public boolean handleUnknownAction(String name) {
		if (name.equals("Search")) {
			search();
		} else
			return false;
		return true;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String value) {
		searchTerm = value;
	}

	@Override
	public ViewItem createLayout() {
		final LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		layout.setStretchColumn(3);
		LayoutContainer searchBox = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		searchBox.setStretchColumn(1);// stretch
		searchBox.setPadding(Spacing.TINY, Spacing.NONE,
				Spacing.TINY, Spacing.NONE);
		searchField = createToggleTx(false, "Patient Name, ID or DOB");
		searchField.setSourceProperty("SearchTerm");
		searchField.setMandatory(true);
		searchField.setWordSuggestionsEnabled(false);
		searchField.setEnterKeyCommand("Search", ImeAction.SEARCH);
		searchBox.addChild(this.searchField);
		layout.addChild(searchBox);
		statusRow = layout.addChild(createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));
		statusRow.setBackgroundColour(Colour.OFF_WHITE);
		statusRow.setPadding(Spacing.SMALL, Spacing.NONE,
				Spacing.SMALL, Spacing.NONE);
		offlineIcon = statusRow.addAligned(
				createImageButton("offline_cloud", IconWidget.IconSize.MEDIUM,
						IconWidget.IconColour.PRIMARY), LayoutContainer.Alignment.CENTRED);
		statusLabel = statusRow.addAligned(createTextWithLines("", 0), LayoutContainer.Alignment.CENTRED);
		// Hidden until a search reports a message.
		statusRow.setVisible(false);
		patientList = createList(resultsAdapter);
		patientList.setHasDivider(false);
		layout.addChild(patientList);
		return layout;
	}

	private ListView2<?> patientList = null;
}
