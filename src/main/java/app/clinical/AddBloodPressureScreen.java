/*
 * Records one blood pressure reading for the active patient. The date picker and reading entry
 * bind to this screen's "Date" and "Bp" properties, whose names match the getDate/setDate and
 * getBp/setBp pairs. The position and arm dropdowns write to the bp object itself. The "Save"
 * action validates the layout first. saveBloodPressure then builds an event for the chosen date,
 * stores the reading on it, saves the patient and closes the screen once that save completes.
 */
package app.clinical;

import app.clinical.DatePicker2.PickerMode;
import app.clinical.LayoutContainer.Orientation;

public final class AddBloodPressureScreen extends Screen {

	/**
	 * Defaults to the time the screen was created, so saving without touching the picker dates the
	 * reading then.
	 */
	private DateTime date = DateTime.now();
	private BloodPressure2 bp = new BloodPressure2();

	public AddBloodPressureScreen() {
		setTitleFormatted("Add Blood Pressure");
	}

	private PairList createPositionList() {
		PairList pair = new PairList();
		// UNSPECIFIED comes first with an empty label, so the position can be left blank.
		pair.addItem(BloodPressureType.UNSPECIFIED, "");
		pair.addItem(BloodPressureType.SITTING, BloodPressureType.SITTING.getDescription());
		pair.addItem(BloodPressureType.STANDING, BloodPressureType.STANDING.getDescription());
		pair.addItem(BloodPressureType.LYING, BloodPressureType.LYING.getDescription());
		return pair;
	}

	public static void open() {
		ScreenRouter.openScreen(new AddBloodPressureScreen());
	}

	private void saveBloodPressure() {
		Patient patient = Session.getActivePatient();
		// The event takes the picker's date rather than the time of saving, so a reading can be
		// back-dated.
		Event recordEvent = Event.createForDate(patient, null, date);
		bp.saveTo(patient, recordEvent);
		// popOrFinish runs inside the completion callback, so the screen closes only after the
		// patient save has finished.
		Session.savePatientThen(patient, true, new Runnable() {
			@Override
			public void run() {
				popOrFinish();
			}
		});
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
	}

	@Override
	public void showFabButton() {
		super.showFabButton();
	}

	public BloodPressure2 getBp() {
		return bp;
	}

	public DateTime getDate() {
		return date;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		// "Save" returns true even when validation fails, so the action counts as handled and the
		// screen stays open.
		if (action.equals("Save")) {
			if (validateLayout()) {
				saveBloodPressure();
			}
			return true;
		}
		return false;
	}

	public void setBp(BloodPressure2 bp) {
		this.bp = bp;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	@Override
	public void onLeave() {
		super.onLeave();
	}

	@Override
	public ViewItem createLayout() {
		LayoutContainer lc = createHorizontalPanel(Orientation.VERTICAL);

		RowWrapper row = lc.addChild(createPanel(Orientation.VERTICAL));
		row.addChild(createDatePickerTx(PickerMode.DATE_TIME, "Date")).setSourceProperty("Date");
		BloodPressureEntry bpv = row.addChild(new BloodPressureEntry(this));
		bpv.setHintTextTx("BP reading, e.g. 120 / 80");
		bpv.setSourceProperty("Bp");
		bpv.setMandatory(true);
		FormField dropdown = row.addChild(createSwitchTx("What position are you in?", false));
		dropdown.setListData(createPositionList());
		dropdown.setSourceProperty("Type");
		// Type and Laterality are read from and written to the bp object, not to this screen.
		dropdown.setSourceObject(bp);
		dropdown = row.addChild(createSwitchTx("Left or right arm?", false));
		dropdown.setListData(BloodPressure2.getLateralityList());
		dropdown.setSourceProperty("Laterality");
		dropdown.setSourceObject(bp);

		CodedEntryScreen.addDisclaimer(this, lc);

		// The "Save" label matches the action string that handleUnknownAction acts on.
		showSnackbarTx("Save", "fab_save");

		return lc;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public void onRefreshResult(Object data) {
	}

}
