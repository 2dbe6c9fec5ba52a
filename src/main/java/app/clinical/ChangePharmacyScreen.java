/*
 * Lets the user search pharmacies by post code for a patient, and set or clear that patient's
 * nominated pharmacy. A search runs through fetchRefreshData, and onRefreshResult stores the
 * successful payload in a static cache that all instances share. refreshPharmacyList then fills
 * the list from that cache, or shows an offline message when the cache is empty. updatePharmacy
 * sends the change on a background task. onPharmacyUpdated then writes the new code and
 * organisation to the background patient, clears the cache and tells the user the outcome.
 */
package app.clinical;

public final class ChangePharmacyScreen extends SearchableListScreen {
	/**
	 * Static, so the last successful search outlives any one screen instance. Null means no result
	 * is held, and both refreshPharmacyList and onLeave branch on that.
	 */
	private static final ResettableValue<PharmacyListRequest> cache = new ResettableValue<>(null);
	private String postCode = "";
	private String patientId = "";
	private TextInputField postCodeField = null;

	/**
	 * True when getVisibleOrganisationEnabledForEtp finds an organisation for the current
	 * background patient.
	 */
	public static boolean hasVisibleOrganisation() {
		return getVisibleOrganisationEnabledForEtp() != null;
	}

	public ChangePharmacyScreen(String patientId) {
		this.setTitleFormatted("Change pharmacy");
		this.patientId = patientId;
	}

	/**
	 * A null pharmacy maps to an empty code. That empty code is what clearing the nomination sends
	 * to the server and stores on the patient.
	 */
	public static String getOrganisationCode(Pharmacy pharmacy) {
		return pharmacy != null ? pharmacy.getOdsCode() : "";
	}

	/**
	 * Two levels of failure are checked. A successful transport can still carry a server error
	 * inside the UpdatePharmacyRequest payload, and only a blank error saves to the patient. On
	 * transport failure, the offline case only shows a dialog, while any other failure is logged
	 * with its status and the screen is reloaded.
	 */
	private void onPharmacyUpdated(ServerResponse response, final Pharmacy pharmacy) {
		if (ServerResponse.isSuccessful(response)) {
			UpdatePharmacyRequest request = (UpdatePharmacyRequest) response.getPayload();

			String error = request.getError();
			if (StringUtils.isBlank(error)) {
				this.savePharmacyToPatient(pharmacy, request);
				String clearedMessage = Localizer.translateSimple("The nominated pharmacy has been cleared.");
				String message = clearedMessage;
				if (pharmacy != null) {
					String name = pharmacy.getName();
					String format = "The nominated pharmacy has been changed to {0}.";
					message = Localizer.formatObject(format, name);
				}

				// Dropping the stored search makes the next onLeave reload the list instead of
				// reusing the old results.
				cache.set(null);
				this.showMessageDialog("", message);
			} else {
				Logger.log("Failed to update community pharmacy - error code [" + request.getErrorCode() + "] - message [" + error + "]");
				Dialogs.showLegacyDefault(error);
				this.reloadScreen();
			}
		} else {
			if (!AppState.getKeyStore().isOnline()) {
				Dialogs.showLegacyDefault(Localizer.translateSimple("You cannot change nominated pharmacy while offline."));
			} else {
				Dialogs.showLegacyLocalizedKeyed("There was an error changing the nominated pharmacy. Please try again later.");
				Logger.logWarning("Unexpected - error changing nominated pharmacy, but app isn't offline? Tried to change to code [" + getOrganisationCode(pharmacy) + "]. Status code is [" + response.getStatus() + "].");
				this.reloadScreen();
			}

		}
	}

	/**
	 * An empty cache gives an empty list with the offline message as ghost text. A cached request
	 * with a blank error message gives empty ghost text instead.
	 */
	private void refreshPharmacyList() {
		PharmacyListRequest request = cache.get();
		SmartList<Pharmacy> pharmacies;
		String ghostText;
		if (request != null) {
			pharmacies = request.getPharmacies();
			ghostText = request.getErrorMessage();
			if (StringUtils.isBlank(ghostText)) {
				ghostText = "";
			}
		} else {
			pharmacies = new SmartList<>();
			ghostText = Localizer.translateSimple("You cannot change nominated pharmacy while offline.");
		}

		this.getListAdapter().setItems(pharmacies);
		this.getListView().setGhostText(ghostText);
	}

	/**
	 * The code is always written, and it is empty when clearing. The returned organisation is
	 * added only when a pharmacy was chosen and the server sent one. A failed save is only logged.
	 */
	private void savePharmacyToPatient(Pharmacy pharmacy, UpdatePharmacyRequest request) {
		Patient patient = Session.getBackgroundPatient();
		patient.setPharmCode(getOrganisationCode(pharmacy));
		if (pharmacy != null) {
			Organisation organisation = request.getOrganisation();
			if (organisation != null) {
				patient.addOrganisation(organisation);
			}
		}

		if (!DatabaseService.getInstance().saveStorable(patient)) {
			Logger.logWarning("Couldn't update patient after changing pharmacy.");
		}

	}

	/**
	 * Sorts the episodes by unique id, then scans them for organisations with outcome 16384. It
	 * keeps the latest match and stops at the first matching episode whose hasFlagBit1 is true.
	 * For example, with sorted matches A (unflagged), B (flagged) and C, it returns B. With no
	 * flagged match it returns the last match, and it returns null when the patient is absent or
	 * not loaded, or when nothing matches.
	 */
	public static String getVisibleOrganisationEnabledForEtp() {
		Patient patient = Session.getBackgroundPatientRaw();
		if (patient == null) {
			return null;
		} else if (!patient.isLoaded()) {
			return null;
		} else {
			SmartList<CareEpisode> episodes = patient.getEpisodes();
			episodes.sortBy(ClinicalEntity.uniqueIdExtractor.comparator());
			String organisationId = null;

			for (int i = 0; i < episodes.size(); ++i) {
				CareEpisode episode = episodes.get(i);
				Organisation organisation = episode.getOrganisation();
				if (organisation.hasOutcome(16384L)) {
					organisationId = organisation.getUniqueId();
					if (episode.hasFlagBit1()) {
						break;
					}
				}
			}

			return organisationId;
		}
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		this.getListView().setHasDivider(false);
		this.refreshPharmacyList();
	}

	@Override
	public Object fetchRefreshData() {
		// A null post code is sent as an empty string.
		String searchPostCode = StringUtils.nullToEmpty(this.postCode);
		PharmacyListRequest request = new PharmacyListRequest(this.patientId, searchPostCode);
		return ApiClient.send(request);
	}

	public void updatePharmacy(final Pharmacy pharmacy) {
		// The code is worked out once on the calling thread, so the background request uses that
		// fixed value. The callback still receives the original Pharmacy object.
		final String code = getOrganisationCode(pharmacy);
		Logger.logAll("Updating Pharmacy to [", code, "]");
		Provider<ServerResponse> task = new Provider<ServerResponse>() {
			@Override
			public ServerResponse get() {
				UpdatePharmacyRequest request = new UpdatePharmacyRequest(ChangePharmacyScreen.this.patientId, code);
				return ApiClient.send(request);
			}
		};
		Consumer<ServerResponse> callback = new Consumer<ServerResponse>() {
			@Override
			public void accept(ServerResponse response) {
				ChangePharmacyScreen.this.onPharmacyUpdated(response, pharmacy);
			}
		};
		BackgroundTasks.execute(task, callback, "Updating Pharmacy");
	}

	public String getPostCode() {
		return this.postCode;
	}

	/**
	 * "Search" checks for a blank post code first and then for format. Only a valid code reloads
	 * the screen, which triggers fetchRefreshData. Any action other than the two handled here
	 * returns false.
	 */
	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Clear nominated pharmacy")) {
			this.updatePharmacy((Pharmacy) null);
		} else {
			if (!action.equals("Search")) {
				return false;
			}

			if (StringUtils.isBlank(this.postCode)) {
				this.postCodeField.setErrorText(Localizer.translateSimple("You must enter a post code"));
			} else if (!AddressForm.isValidPostCode(this.postCode)) {
				this.postCodeField.setErrorText(Localizer.translateSimple("The post code is not valid"));
			} else {
				this.reloadScreen();
			}
		}

		return true;
	}

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	protected ListAdapter createAdapter() {
		return new PharmacyAdapter(this);
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	@Override
	protected ViewItem createHeader() {
		LayoutContainer layout = this.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		String label = "Post code";
		this.postCodeField = layout.insertChild(this.createToggleTx(false, label), 1);
		this.postCodeField.setSourceProperty("PostCode");
		// Pressing enter in the field raises the same "Search" action that handleUnknownAction
		// validates.
		this.postCodeField.setEnterKeyCommand("Search", ImeAction.SEARCH);
		Patient patient = Session.getBackgroundPatient();
		String pharmCode = patient.getPharmCode();
		// The clear button is offered only when the background patient already has a pharmacy
		// code.
		if (!StringUtils.isBlank(pharmCode)) {
			layout.insertChild(this.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Clear nominated pharmacy"), 1);
		}

		return layout;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	/**
	 * Pre-fills the search from the foreground patient's address unless that post code is blank.
	 * It reloads only when no cached result exists, so a held search is reused.
	 */
	@Override
	public void onLeave() {
		super.onLeave();
		Patient patient = Session.getForegroundPatient();
		AddressDetails address = patient.getAddressOrEmpty();
		String patientPostCode = address.getPostCode();
		if (!StringUtils.isBlank(patientPostCode)) {
			this.postCode = patientPostCode;
		}

		if (cache.get() == null) {
			this.reloadScreen();
		}

	}

	@Override
	public void onRefreshResult(Object result) {
		// The cache is cleared first, so a failed response leaves it null and refreshPharmacyList
		// shows the offline message.
		cache.set(null);
		ServerResponse response = (ServerResponse) result;
		if (ServerResponse.isSuccessful(response)) {
			cache.set((PharmacyListRequest) response.getPayload());
		}

		this.refreshPharmacyList();
	}
}
