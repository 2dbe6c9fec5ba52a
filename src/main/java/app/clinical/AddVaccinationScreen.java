/*
 * A form for recording a vaccination against the active patient. createLayout builds the widgets
 * and binds each one by a property name that matches a get/set pair at the bottom of the class.
 * hideFabButton then registers this screen as a listener on four widgets. onFilterChanged rebuilds
 * the lists that depend on them: the vaccine options follow the branded/obsolete boxes, the parts
 * follow the vaccine, and the area's visibility follows the reason. The "Save" action validates
 * the form, creates an Event and a Vaccination, saves the patient and then closes the screen.
 */
package app.clinical;

import app.clinical.DatePicker2.PickerMode;
import app.clinical.LayoutContainer.Orientation;

public class AddVaccinationScreen extends Screen implements FilterChangeListener {

	public AddVaccinationScreen() {
		setTitleFormatted("Add Vaccination");
	}

	/**
	 * Routes to a fresh instance, so each opening starts from the defaults in the field
	 * initialisers.
	 */
	public static void open() {
		ScreenRouter.openScreen(new AddVaccinationScreen());
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();

		// The widget fields stay null until createLayout has run, so this must run after
		// createLayout or these calls throw a NullPointerException.
		includeObsoleteBox.addDataListener(this);
		includeBrandedBox.addDataListener(this);
		vaccSelector.addDataListener(this);
		reasonSelector.addDataListener(this);

		String prefix = this.getClass().getSimpleName();
		// The showcase key is built from the runtime class name, giving
		// "AddVaccinationScreen_vaccSelector" for this class.
		addShowcaseItemTx(vaccSelector, prefix + "_vaccSelector", "Search for a vaccination by name", false);
	}

	@Override
	public void onFilterChanged(DataConnectComponent changed) {
		// Dispatches on the identity of the widget that changed, not on its value.
		if (changed == includeBrandedBox || changed == includeObsoleteBox) {
			SmartList<KeyValueItem<String, String>> options = VaccineLookup.buildLookupOptions(true, includeBranded, includeObsolete);
			// A blank entry is put first, and loadChoiceFromSource then re-selects the bound
			// "Vacc" value against the new list.
			vaccSelector.setListData(PairList.prependBlank(options));
			vaccSelector.loadChoiceFromSource();
		} else if (changed == vaccSelector) {
			if (vacc != null) {
				SmartList<VaccPartLookup> parts = VaccPartLookup.getPartsForVaccName(vacc);
				// With exactly one part, the list has no blank, so that part is the only choice.
				// With zero or several parts, a blank entry leads the list.
				if (parts.size() == 1) {
					PairList<VaccPartLookup> options = PairList.fromItems(parts);
					partSelector.setListData(options);
					partSelector.loadChoiceFromSource();
				} else {
					PairList<VaccPartLookup> options = PairList.withBlankFirst(parts);
					partSelector.setListData(options);
					partSelector.loadChoiceFromSource();
				}
			} else {
				// Clearing the vaccine empties the part list and resets the bound part to null, so
				// a stale part cannot be saved.
				partSelector.setListData(new PairList<VaccPartLookup>());
				part = null;
			}
		} else if (changed == reasonSelector) {
			// Only a reason value of 1 shows the area. Any other value hides it, resets area to 0
			// and reloads the selector so it displays the reset.
			if (reason == 1) {
				areaSelector.setVisible(true);
			} else {
				areaSelector.setVisible(false);
				area = 0;
				areaSelector.loadChoiceFromSource();
			}
		} else {
			SourcePropertyBinder.logUnrecognised(changed);
		}
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public void onRefreshResult(Object result) {

	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		// Returns true for "Save" even when validation fails, so the action counts as handled.
		// Every other action returns false.
		if (action.equals("Save")) {
			if (validateLayout()) {
				Patient patient = Session.getActivePatient();
				// The event is dated with the picker's value, which defaults to the time the
				// screen was constructed.
				Event event = Event.createForDate(patient, null, date);
				Vaccination.create(event, part, reason, area, notes);
				// popOrFinish runs in the callback, so the screen closes only after the patient
				// save completes.
				Session.savePatientThen(patient, true, new Runnable() {
					public void run() {
						popOrFinish();
					}
				});
			}
			return true;
		} else
			return false;
	}

	@Override
	public ViewItem createLayout() {
		layout = this.createHorizontalPanel(Orientation.VERTICAL);
		section = this.createPanel(Orientation.VERTICAL);
		layout.addChild(section);

		// DATE_TIME mode lets the user set both the date and the time.
		DatePicker2 dateSelector = this.createDatePickerTx(PickerMode.DATE_TIME, "Date");
		dateSelector.setSourceProperty("Date");
		section.addChild(dateSelector);

		vaccSelector = this.createSwitchTx("Add Vaccination", true);
		// Uses the same option building as onFilterChanged, here with both include flags at their
		// initial false.
		SmartList<KeyValueItem<String, String>> options = VaccineLookup.buildLookupOptions(true, includeBranded, includeObsolete);
		vaccSelector.setListData(PairList.prependBlank(options));
		vaccSelector.setSourceProperty("Vacc");
		vaccSelector.setMandatory(true);
		section.addChild(vaccSelector);

		includeBrandedBox = this.createLabelTx("Include branded in search");
		includeBrandedBox.setSourceProperty("IncludeBranded");
		section.addChild(includeBrandedBox);

		includeObsoleteBox = this.createLabelTx("Include obsolete in search");
		includeObsoleteBox.setSourceProperty("IncludeObsolete");
		section.addChild(includeObsoleteBox);

		partSelector = this.createSwitchTx("Part", false);
		// The part list starts empty and is filled only once a vaccine is chosen.
		partSelector.setListData(new PairList<VaccPartLookup>());
		partSelector.setSourceProperty("Part");
		partSelector.setMandatory(true);
		section.addChild(partSelector);

		reasonSelector = this.createSwitchTx("Reason", false);
		PairList<Long> reasonList = new PairList<Long>(VaccineLookup.riskGroupsCopy());
		reasonSelector.setListData(reasonList);
		reasonSelector.setSourceProperty("Reason");
		section.addChild(reasonSelector);

		areaSelector = this.createSwitchTx("Area", false);
		PairList<Long> areaList = new PairList<Long>(VaccineLookup.regions());
		areaSelector.setSourceProperty("Area");
		areaSelector.setListData(areaList);
		section.addChild(areaSelector);
		// Hidden until a reason of 1 is chosen, to match onFilterChanged.
		areaSelector.setVisible(false);

		TextInputField notesEntry = this.createToggleTx(true, "Comments");
		notesEntry.setSourceProperty("Notes");
		notesEntry.setMaximumLength(6000);
		section.addChild(notesEntry);

		CodedEntryScreen.addDisclaimer(this, layout);

		// The "Save" label matches the action that handleUnknownAction handles.
		showSnackbarTx("Save", "fab_save");
		return layout;
	}

	private LayoutContainer layout = null;
	private RowWrapper section = null;
	private FormField vaccSelector = null;
	private LabelledView includeBrandedBox = null;
	private LabelledView includeObsoleteBox = null;
	private FormField partSelector = null;
	private FormField reasonSelector = null;
	private FormField areaSelector = null;

	private DateTime date = DateTime.now();
	private String vacc = null;
	private VaccPartLookup part = null;
	private long reason = 0;
	private long area = 0;
	private String notes = "";
	private boolean includeBranded = false;
	private boolean includeObsolete = false;

	public long getArea() {
		return area;
	}

	public DateTime getDate() {
		return date;
	}

	public boolean getIncludeBranded() {
		return includeBranded;
	}

	public boolean getIncludeObsolete() {
		return includeObsolete;
	}

	public String getNotes() {
		return notes;
	}

	public VaccPartLookup getPart() {
		return part;
	}

	public long getReason() {
		return reason;
	}

	public String getVacc() {
		return vacc;
	}

	public void setArea(long area) {
		this.area = area;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public void setIncludeBranded(boolean includeBranded) {
		this.includeBranded = includeBranded;
	}

	public void setIncludeObsolete(boolean includeObsolete) {
		this.includeObsolete = includeObsolete;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setPart(VaccPartLookup part) {
		this.part = part;
	}

	public void setReason(long reason) {
		this.reason = reason;
	}

	public void setVacc(String vacc) {
		this.vacc = vacc;
	}

}
