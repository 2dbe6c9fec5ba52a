package app.clinical;

/**
 * Creates new shifts or, in edit mode, changes only the end time of an existing one. The DtEnd,
 * TeamId, Locations and PcSpecialty source properties match the getter and setter pairs below, so
 * keep the names in step.
 */
public final class ShiftDetailsScreen extends Screen implements FilterChangeListener {

	/** The new time at which the shift is being ended, or not set if not yet set during new shifts */
	private DateTime dtEnd = DateTime.unset();

	/** The selected team identifier */
	private String teamId = null;

	/** The selected locations. */
	private SmartList<Location> locations = null;

	/** The selected specialty */
	private PrunitChoice pcSpecialty = null;

	/** The shift being created or edited */
	private ShiftDetail shift = null;

	/** If the screen is in edit mode (which has fewer options) */
	private boolean editMode = false;
	private LocationSelector locationField = null;

	private PrunitChoiceField specialtyField = null;

	private FormField teamField = null;


	/**
	 * Constructor.
	 */
	public ShiftDetailsScreen() {
		setTitleFormatted("Shift Details");
	}

	/**
	 * Open screen in edit mode. The new end time and team id may be set.
	 * @param shift the shift to edit
	 */
	public static void openEdit(ShiftDetail shift) {
		launch(shift, true);
	}

	/**
	 * Create a new screen with the specified shift and open layout.
	 */
	private static void launch(ShiftDetail shift, boolean editMode) {
		ShiftDetailsScreen screen = new ShiftDetailsScreen();
		screen.shift = shift;
		screen.editMode = editMode;
		ScreenRouter.openScreen(screen);
	}

	/**
	 * Open new shift details screen with shift. A new shift detail is created here.
	 */
	public static void openNew() {
		ShiftDetail shift = new ShiftDetail();
		// The id is generated before launch. In saveShift, each per-location copy comes from this
		// shift.
		shift.generateUniqueId();
		launch(shift, false);
	}

	private void loadTeams() {
		SmartList<String> teamIds = Team.getTeamsOfType(AppState.getStaffUniqueId());
		// Only teams of this staff member that are also listed in the EscalationRecipientsScreens
		// setting are offered.
		teamIds = SmartList.intersect(teamIds, AppState.getUserProfile().getPreferenceValues("EscalationRecipientsScreens"));
		PairList<String> teams = new PairList<String>(Team.getNamesWithOrgFor(teamIds));
		// A leading blank entry lets no team be chosen.
		teams = PairList.prependBlankString(teams);
		teamField.setListData(teams);
	}

	/**
	 * Invoked when the save button on the screen is clicked
	 */
	private void saveShift() {
		final SmartList<BaseEntity> toSave = new SmartList<BaseEntity>();
		// New entries
		if (!editMode) {
			shift.setStartTime(DateTime.now());
			shift.setCreated(ContextValue.ofCurrentUser());
			shift.setEndTime(dtEnd);
			shift.setStaffMemberUid(AppState.getStaffUniqueId());
			shift.setUnitUid(AppState.getOrganisationUniqueId());
			shift.setRecordId(teamId);
			if (pcSpecialty != null) {
				String pcSpecialtyId = pcSpecialty.getUniqueId();
				shift.setPcSpecialtyUid(pcSpecialtyId);
			}

			// With no locations, the shift itself is saved once. Otherwise each location gets its
			// own copy, marked new and given that location's place id, and the original is not
			// saved.
			if (SmartList.isNullOrEmpty(locations)) {
				toSave.add(shift);
			} else {
				for (int i = 0;i < locations.size();i++) {
					Location location = locations.get(i);
					String placeId = location.getUniqueId();
					ShiftDetail clone = (ShiftDetail)shift.copyEntity();
					clone.markNew();
					clone.setPlaceUid(placeId);
					toSave.add(clone);
				}
			}
		}
		// Editing only end time
		else {
			// Edit mode changes only the end time and the ended stamp.
			shift.setEndTime(dtEnd);
			ContextValue currentUserStamp = ContextValue.ofCurrentUser();
			shift.setEndedSet(currentUserStamp);
			toSave.add(shift);
		}

		BackgroundTasks.runAsync(new Runnable() {
			@Override
			public void run() {
				for (int i=0; i < toSave.size(); i++) {
					SaveEntityJob.save(toSave.get(i));
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Runs after all saves. If the key store is not open, the screen stays up with a
				// notice instead of closing.
				if (shift.isOpenEnded()) {
					PatientListScreen.restoreLocation();
				}

				if (!AppState.getKeyStore().isOpen()) {
					showErrorDialog("", "Your changes will be saved when you are next online.");
				} else {
					popOrFinish();
				}
			}
		}, "Saving shift details");
	}

	private void updateEditability() {
		// Fields are only ever disabled here; nothing re-enables them.
		if (editMode) {
			teamField.setPxEnabled(false);
			locationField.setPxEnabled(false);
			specialtyField.setPxEnabled(false);
		}
	}

	// ==========================================================================
	// Interface Implementations
	// ==========================================================================

	@Override
	public void onFilterChanged(DataConnectComponent screenDC) {
		if (screenDC == specialtyField || screenDC == locationField) {
			updateEditability();
			// Clears the location-or-specialty error once either field changes.
			locationField.setErrorText("");
		} else {
				SourcePropertyBinder.logUnrecognised(screenDC);
		}
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// Loads team choices and applies edit-mode locking. In edit mode it also copies the
		// shift's values into the bound fields, then starts listening to field changes.
		loadTeams();
		updateEditability();
		if (editMode) {
			dtEnd = shift.getEndTime();
			teamId = shift.getRecordId();
			locations = SmartList.ofNullable(shift.getPlace());
			pcSpecialty = shift.getPcSpecialty();
		}
		locationField.addDataListener(this);
		specialtyField.addDataListener(this);
	}

	@Override
	public void showFabButton() {
		specialtyField.removeDataListener(this);
		locationField.removeDataListener(this);
		super.showFabButton();
	}

	// ==========================================================================
	// Getters and setters
	// ==========================================================================

	public DateTime getDtEnd() {
		return dtEnd;
	}

	/**
	 * @return the locations
	 */
	public SmartList<Location> getLocations() {
		return locations;
	}

	/**
	 * @return the pcSpecialty
	 */
	public PrunitChoice getPcSpecialty() {
		return pcSpecialty;
	}

	public String getTeamId() {
		return teamId;
	}

	@Override
	protected boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		// At least one location or a specialty is required; the team is optional. The error is
		// shown on the location field.
		if (SmartList.isNullOrEmpty(locations) && pcSpecialty == null) {
			String error = "You must select either a location or a specialty.";
			error = Localizer.translateSimple(error);
			locationField.setErrorText(error);
			return false;
		}
		return true;
	}

	// ==========================================================================
	// Overrides
	// ==========================================================================

	@Override
	public boolean handleUnknownAction(String actionCommand) {
		if(actionCommand.equals("Save")) {
			// Validate the form
			if (isValid()) {
				saveShift();
			}
			return true;
		}
		return false;
	}

	/**
	 * Set the new end time for the shift.
	 */
	public void setDtEnd(DateTime dtEnd) {
		this.dtEnd = dtEnd;
	}

	public void setLocations(SmartList<Location> locations) {
		this.locations = locations;
	}

	public void setPcSpecialty(PrunitChoice pcSpecialty) {
		this.pcSpecialty = pcSpecialty;
	}

	/**
	 * Set the team id of the shift.
	 */
	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	@Override
	protected ViewItem createLayout() {
		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		// This picker shadows the dtEnd field, which is reached only through the DtEnd source
		// property.
		DatePicker2 dtEnd = createDatePickerTx(DatePicker2.PickerMode.DATE_TIME, "Shift End");
		dtEnd.setSourceProperty("DtEnd");
		dtEnd.setAllowPast(false);
		dtEnd.setAllowFuture(true);
		panel.addChild(dtEnd);

		teamField = createSwitchTx("Team", true);
		teamField.setSourceProperty("TeamId");
		panel.addChild(teamField);

		locationField = new LocationSelector(this, true);
		locationField.setSourceProperty("Locations");
		panel.addChild(locationField);

		specialtyField = createOptionsButtonNoHint("Consultant Specialty", "HospitalConsultantSpecialty");
		specialtyField.setSourceProperty("PcSpecialty");
		panel.addChild(specialtyField);

		showSnackbarTx("Save", "fab_save");

		return panel;
	}
}
