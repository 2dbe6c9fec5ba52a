/*
 * Draws one tooth in a dental chart as an icon with a caption, and lets the patient record, change
 * or clear the date of a diagnosis coded for that tooth. Pressing the panel sends "ToothPressed"
 * through onButtonPressed to onToothPressed, which opens a date picker. The picker's callback
 * promotes the background patient, edits the diagnosis and its event, saves, and calls
 * refreshDisplay. refreshDisplay dims the icon when the tooth has no diagnosis and otherwise shows
 * the patient's age at the diagnosis date, while state only picks the gap beside the label.
 */
package app.clinical;

/**
 * Chart entry for a single tooth.
 */
class ToothEntryPanel extends AbstractCompoundWidget {

	private String toothCode = null;
	private String label = null;
	private boolean topLabel = false;
	private int state = 0;
	private StyledText statusText = null;
	private IconWidget icon = null;

	public ToothEntryPanel(Screen screen, String toothCode, String uiLabel, boolean topLabel, int state) {
		super(screen);
		this.toothCode = toothCode;
		this.label = uiLabel;
		this.topLabel = topLabel;
		this.state = state;
		initLayout();
	}

	/**
	 * Creates an event on the chosen date and links a new diagnosis with this tooth's mapped code
	 * to it; the passed date object has its precision changed in place.
	 */
	private void saveTooth(Patient backgroundPatient, DateTime dtEvent) {
		dtEvent.setPrecision((byte) 1);
		Event event = Event.createForDate(backgroundPatient, null, dtEvent);
		Diagnosis.createAndLink(CodeMapping.getUniqueCode(toothCode), "", backgroundPatient, event);
	}

	/**
	 * Maps states 1 to 4 to growing gaps, with a separate table when the screen has the native
	 * feature; any other state gives no gap. Example: state 4 gives LARGE with the feature and
	 * MEDIUM without, while state 3 gives MEDIUM_SMALL in both.
	 */
	private Spacing gapFor(int state) {
		Spacing gap = Spacing.NONE;
		if (getScreen().hasNativeFeature()) {
			if (state == 1) {
				gap = Spacing.SMALL;
			} else if (state == 2) {
				gap = Spacing.MEDIUM_SMALL;
			} else if (state == 3) {
				gap = Spacing.MEDIUM_SMALL;
			} else if (state == 4) {
				gap = Spacing.LARGE;
			}
		} else {
			if (state == 1) {
				gap = Spacing.TINY;
			} else if (state == 2) {
				gap = Spacing.SMALL;
			} else if (state == 3) {
				gap = Spacing.MEDIUM_SMALL;
			} else if (state == 4) {
				gap = Spacing.MEDIUM;
			}
		}
		return gap;
	}

	/**
	 * An event with child events is left untouched apart from a warning. Otherwise an event still
	 * in insert mode is removed from the patient together with the diagnosis, and any other event
	 * is marked in error instead.
	 */
	private void removeEvent(Patient patient, Diagnosis eventToExclude) {
		Event event = patient.findEvent(eventToExclude.getEventUniqueId());
		SmartList<AbstractEventLink> children = event.getChildEventList();
		if (!SmartList.isNullOrEmpty(children)) {
			Logger.logWarning("Found a tooth diagnosis with other things in the same consultation! " + "Not going to mark it in error.");
		} else {
			if (event.getInsertMode()) {
				event.removeFromPatientList();
				eventToExclude.removeFromPatientList();
			} else {
				event.markInError();
			}
		}
	}

	private void onToothPressed() {

		// Does nothing while the chart is disabled.
		if (!DentalHealthScreen.isChartEnabled()) {
			return;
		}

		// Without a code mapping the tooth cannot be recorded, so the user is told and nothing
		// changes.
		String mapping = CodeMapping.findUniqueCode(toothCode, true);
		if (mapping == null) {
			Dialogs.showLegacyLocalizedKeyed("You cannot record information for this tooth yet. Try again later.");
			Logger.log("Don't have a code mapping for [" + toothCode + "] so not allowing the user to record data for this tooth.");
		} else {

			Patient patient = Session.getBackgroundPatient();
			SmartList<Diagnosis> builder = patient.getReadCodeEvents(toothCode);
			final Diagnosis diagnosis = builder.first();

			// Only a tooth with no diagnosis, or whose first diagnosis the current user owns, can
			// be edited.
			if (diagnosis == null || diagnosis.isOwnedByCurrentUser()) {

				final DateTime now = DateTime.now();
				// The picker opens at the existing diagnosis date, or today for a new entry, and
				// is bounded by the birth date and now.
				final DateTime dtEvent = ((diagnosis != null) ? diagnosis.getDtEvent() : now);

				Consumer<DateTime> callback = new Consumer<DateTime>() {

					@Override
					public void accept(DateTime dateChosen) {

						// A cleared date with no existing diagnosis leaves nothing to remove, so
						// the callback does nothing.
						if (diagnosis != null || !dateChosen.isCleared()) {

							// The edit and save act on the promoted patient, so the diagnosis is
							// looked up again on it rather than reusing the one read when the
							// dialog opened.
							Patient backgroundPatient = Session.promoteBackgroundPatient();

							SmartList<Diagnosis> diagnoses = backgroundPatient.getReadCodeEvents(toothCode);
							Diagnosis diagnosisToChange = diagnoses.first();
							// If no diagnosis is found now, a cleared date only logs and saves the
							// patient, while a set date records a new diagnosis.
							if (diagnosisToChange == null) {
								if (dateChosen.isCleared()) {
									Logger.logWarning("Unexpectedly didn't find the tooth that the patient wanted to remove after re-retrieving the background patient for saving.");
									Session.savePatient(backgroundPatient, false);
								} else {
									saveTooth(backgroundPatient, dateChosen);
									Session.savePatient(backgroundPatient, true);
								}
							} else {
								// A new date replaces the record: the old event is removed first,
								// and a new one is saved unless the date was cleared or the old
								// event was kept because it has child events.
								Event oldEvent = backgroundPatient.findEvent(diagnosisToChange.getEventUniqueId());
								// Checked before removeEvent, because removeEvent keeps an event
								// that has children and saving a new diagnosis then would leave
								// two for the tooth.
								boolean oldEventRemovable = SmartList.isNullOrEmpty(oldEvent.getChildEventList());
								removeEvent(backgroundPatient, diagnosisToChange);
								if (oldEventRemovable && !dateChosen.isCleared()) {
									saveTooth(backgroundPatient, dateChosen);
								}
								Session.savePatient(backgroundPatient, true);
							}
							// Redraws from the background patient after the save.
							refreshDisplay();

						}
					}
				};

				Dialogs.showPickerDialog(callback, dtEvent, patient.getBirthDate(), DateTime.now());

			} else {
				Dialogs.showWarning("You cannot alter data which was entered by a clinician.");
			}

		}
	}

	@Override
	public boolean onButtonPressed(String buttonId) {
		boolean done = false;
		// "ToothPressed" is the action set on the layout in createLayout.
		if (buttonId.equals("ToothPressed")) {
			onToothPressed();
			done = true;
		}
		return done;
	}

	@Override
	protected ActionContainer createLayout(Screen screen) {

		LayoutContainer layout = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		layout.setActionAndLabel(this, "ToothPressed");

		// A single space keeps the caption's height while it is empty; refreshDisplay resets it
		// the same way.
		statusText = screen.createBodyLabel(" ");
		statusText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		statusText.setAutosizeText(true);

		icon = screen.createIconLabel(label);

		Spacing gap = gapFor(state);

		// topLabel puts the icon above the caption with the gap on top; otherwise the caption
		// comes first and the gap goes below.
		if (topLabel) {
			layout.setTopGap(gap);
			layout.addAligned(icon, LayoutContainer.Alignment.CENTRED);
			layout.addAligned(statusText, LayoutContainer.Alignment.CENTRED);
		} else {
			layout.setBottomGap(gap);
			layout.addAligned(statusText, LayoutContainer.Alignment.CENTRED);
			layout.addAligned(icon, LayoutContainer.Alignment.CENTRED);
		}

		return layout;
	}

	public void refreshDisplay() {
		final Patient patient = Session.getBackgroundPatient();
		SmartList<Diagnosis> diagnoses = patient.getReadCodeEvents(toothCode);
		// With a diagnosis, the icon is shown at full opacity in slate blue and the caption is
		// DateTime.ageAt from the birth date to the first diagnosis date.
		if (CollectionUtils.isNullOrEmpty(diagnoses)) {
			icon.setAlpha(0.3f);
			icon.setTint(Colour.BLACK);
			statusText.setText(" ");
		} else {
			icon.setAlpha(1f);
			icon.setTint(Colour.SLATE_BLUE);
			Diagnosis diagnosis = diagnoses.first();
			DateTime dtEvent = diagnosis.getDtEvent();
			String ageText = DateTime.ageAt(patient.getBirthDate(), dtEvent);
			statusText.setText(ageText);
		}
	}

}
