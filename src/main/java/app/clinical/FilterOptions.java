/*
 * Screen where the user picks a date range and whether earlier admissions are included. Widgets
 * are bound by property name to this class's getter and setter pairs (StartDate, EndDate,
 * ShowDataFromImmediatelyPreceedingAdmissions). onLeave loads the values from preferences 48, 49
 * and 50, and Save writes them back. Change listeners are attached in hideFabButton and detached
 * in showFabButton. Preset chips set the fields and reload the layout.
 */
package app.clinical;

import java.util.Calendar;

/**
 * The view for options to set the date range available for the data view,
 * which may include filtering data per admission.
 */
public class FilterOptions extends Screen implements FilterChangeListener {
	/**
	 * Opens a screen to let the user set filters for data they see.
	 *
	 * @param p The patient to show data for.
	 */
	public static void openFilters(Patient p) {
		FilterOptions sel = new FilterOptions(p);
		ScreenRouter.openScreen(sel);
	}

	/**
	 * These defaults are replaced by the stored preferences in onLeave.
	 */
	private DateTime startDate = DateTime.createEmpty();
	private DateTime endDate = DateTime.createEmpty();
	private boolean showPreviousAdmissions = true;
	private Patient patient = null;
	private StyledText admissionHeading = null;
	private StyledText dateHeading = null;
	private DatePicker2 startDateField = null;
	private DatePicker2 endDateField = null;
	private LabelledView admissionCheckbox = null;
	private StyledText summaryLabel = null;

	public FilterOptions(Patient patient) {
		this.setTitleFormatted("Filters");
		this.patient = patient;
	}

	private void updateSummary() {
		// The admission checkbox and the summary apply only when both dates are empty. If either
		// date is set, the checkbox is disabled and the summary is blank.
		boolean p = DateTime.isNullOrEmpty(this.startDate) && DateTime.isNullOrEmpty(this.endDate);
		this.admissionCheckbox.setPxEnabled(p);
		String summary;
		if (!p) {
			summary = "";
		} else {
			SortableItem seed = ObservationUtil.findPrimaryEvent(this.patient);
			if (seed == null) {
				summary = "";
			} else {
				// The summary date comes from the patient's primary event and depends on whether
				// preceding admissions are included; with no primary event the summary stays
				// blank.
				DateTime d = ObservationUtil.resolveDate(this.patient, seed, this.showPreviousAdmissions);
				summary = Localizer.formatObjectInContext("Showing data from {0}", "Date range", d);
			}
		}
		this.summaryLabel.setText(summary);
	}

	private void saveFilters() {
		// The preference ids 48, 49 and 50 must match the ones read in onLeave, or saved filters
		// will not reload.
		Preference2.setDatePreference(48L, this.startDate);
		Preference2.setDatePreference(49L, this.endDate);
		Preference2.setBooleanPreference(50L, this.showPreviousAdmissions);
		this.finishScreen(true);
	}

	/**
	 * The end date always becomes the end of today. The fields are not updated one by one; the
	 * whole layout is reloaded from its source instead.
	 */
	private void applyPreset(DateTime startDate) {
		this.startDate = startDate;
		// For example, "1w" sets the start six days back and the end to the end of today, which
		// covers seven calendar days including today.
		this.endDate = DateTime.endOfToday();
		this.reloadLayout();
	}

	@Override
	public void onFilterChanged(DataConnectComponent dci) {
		// Compares by identity; any of the three bound widgets refreshes the summary, and any
		// other source is only logged.
		if (dci == this.admissionCheckbox) {
			this.updateSummary();
		} else if (dci == this.startDateField) {
			this.updateSummary();
		} else if (dci == this.endDateField) {
			this.updateSummary();
		} else {
			Logger.logWarning("Unexpected dci: " + dci);
		}
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// The widgets are created in createLayout, so they must exist before this runs. These
		// registrations are undone in showFabButton.
		this.admissionCheckbox.addDataListener(this);
		this.startDateField.addDataListener(this);
		this.endDateField.addDataListener(this);
		this.updateSummary();
	}

	@Override
	public void showFabButton() {
		super.showFabButton();
		this.admissionCheckbox.removeDataListener(this);
		this.startDateField.removeDataListener(this);
		this.endDateField.removeDataListener(this);
	}

	public DateTime getEndDate() {
		return this.endDate;
	}

	public boolean getShowDataFromImmediatelyPreceedingAdmissions() {
		return this.showPreviousAdmissions;
	}

	public DateTime getStartDate() {
		return this.startDate;
	}

	@Override
	protected boolean isValid() {
		boolean valid = super.isValid();
		if (!valid) {
			return false;
		} else {
			boolean acceptable = true;
			// The range is checked only when both dates have values, and equal dates pass because
			// isAfter is strict.
			if (DateTime.hasValue(this.startDate) && DateTime.hasValue(this.endDate)
					&& this.startDate.isAfter(this.endDate)) {
				String message = "You must select an end date that is after the start date.";
				Dialogs.setErrorLocalized(this.endDateField, message);
				acceptable = false;
			}
			return acceptable;
		}
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Save")) {
			boolean valid = this.isValid();
			if (valid) {
				this.saveFilters();
			} else {
				// An invalid Save still returns true, so the action counts as handled while the
				// screen stays open with the error shown.
				return true;
			}
		} else if (action.equals("Today")) {
			this.applyPreset(DateTime.today());
		} else if (action.equals("2d")) {
			// "2d" goes back one day, which gives yesterday plus today; "6m" goes back six
			// calendar months.
			DateTime past = DateTime.fromNow(-1, Calendar.DATE);
			this.applyPreset(past);
		} else if (action.equals("1w")) {
			DateTime past = DateTime.fromNow(-6, Calendar.DATE);
			this.applyPreset(past);
		} else if (action.equals("1m")) {
			DateTime past = DateTime.fromNow(-1, Calendar.MONTH);
			this.applyPreset(past);
		} else if (action.equals("6m")) {
			DateTime past = DateTime.fromNow(-6, Calendar.MONTH);
			this.applyPreset(past);
		} else {
			// Unknown actions return false so that the caller can handle them.
			return false;
		}

		return true;
	}

	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}

	public void setShowDataFromImmediatelyPreceedingAdmissions(boolean showDataFromImmediatelyPreceedingAdmissions) {
		this.showPreviousAdmissions = showDataFromImmediatelyPreceedingAdmissions;
	}

	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}

	@Override
	public void onLeave() {
		super.onLeave();
		// Reloading from preferences here discards unsaved edits; the defaults are defaultStart,
		// the end of today and true, and both dates get precision 1.
		this.startDate = Preference2.getDatePreference(48L, DateTime.defaultStart());
		this.startDate.setPrecision((byte) 1);
		this.endDate = Preference2.getDatePreference(49L, DateTime.endOfToday());
		this.endDate.setPrecision((byte) 1);
		this.showPreviousAdmissions = Preference2.getBooleanPreference(50L, true);
	}

	@Override
	public ViewItem createLayout() {
		this.showSnackbarTx("Save", "fab_save");

		LayoutContainer content = this.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		this.admissionHeading = this.createBodyLabelTx("Filter by admission");
		this.admissionHeading.setStyle(StyledText.TextStyle.TITLE);
		content.addChild(this.admissionHeading);

		// The {0} placeholder is filled with SessionManager.getVersion().
		String raw = "{0} only displays data relevant to the most recent admission (including data after discharge, e.g., for Ward Attenders). To see data recorded in historical admissions, retrieve the patient in SystmOne.";
		String format = Localizer.formatObject(raw, SessionManager.getVersion());
		StyledText note = this.createBodyLabel(format);
		note.setMaxLines(0);
		content.addChild(note);

		this.admissionCheckbox = this.createLabelTx("Show data from immediately preceding admissions");
		// Property names passed to setSourceProperty must match the accessor names of this class.
		this.admissionCheckbox.setSourceProperty("ShowDataFromImmediatelyPreceedingAdmissions");

		content.addChild(this.admissionCheckbox);
		this.summaryLabel = this.createTextLines("", 0);
		content.addChild(this.summaryLabel);

		this.dateHeading = this.createBodyLabelTx("Filter by date");
		this.dateHeading.setStyle(StyledText.TextStyle.TITLE);
		content.addChild(this.dateHeading);

		DatePicker2.PickerMode dateMode = DatePicker2.PickerMode.DATE;
		this.startDateField = this.createDatePickerWithHint(dateMode, "From");
		this.startDateField.setSourceProperty("StartDate");
		content.addChild(this.startDateField);
		this.endDateField = this.createDatePickerWithHint(dateMode, "To");
		this.endDateField.setSourceProperty("EndDate");
		content.addChild(this.endDateField);

		StyledText presetHeading = this.createBodyLabelTx("Presets");
		content.addChild(presetHeading).setStyle(StyledText.TextStyle.TITLE);

		WrappingLayout preview = new WrappingLayout(this);
		// Each chip label equals an action string handled in handleUnknownAction.
		SelectableChip today = SelectableChip.create(this, "Today");
		preview.addChild(today);
		SelectableChip twoDays = SelectableChip.create(this, "2d");
		preview.addChild(twoDays);
		SelectableChip oneWeek = SelectableChip.create(this, "1w");
		preview.addChild(oneWeek);
		SelectableChip oneMonth = SelectableChip.create(this, "1m");
		preview.addChild(oneMonth);
		SelectableChip sixMonths = SelectableChip.create(this, "6m");
		preview.addChild(sixMonths);
		content.addChild(preview);

		return content;
	}
}
