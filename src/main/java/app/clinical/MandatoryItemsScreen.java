/*
 * Warning screen listing mandatory score items that were not recorded, each with a widget for
 * choosing a reason. Construction creates a perform item for each mandatory item, adds it to the
 * active patient's scoring perform items and wraps it in a widget. Pressing Next checks that every
 * widget has a reason and marks any that lack one. Only when all reasons are set does it copy them
 * onto the perform items and pass the template, scoring group and ids to escalation processing.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * A warning screen that informs the user that a mandatory item has not been recorded when performing a score.
 */

public class MandatoryItemsScreen extends Screen {
	/**
	 * Widgets in the same order as the mandatory items; isValid and saveReasons both walk this
	 * list.
	 */
	private SmartList<MissingScoreItemWidget> items = new SmartList<MissingScoreItemWidget>();

	private ScoringGroup scoringGroup = null;
	private ScheduledItem template = null;
	private ExtendedHashSet<String> uniqueIds = null;

	public MandatoryItemsScreen(ScoringGroup scoringGroup, ScoringGroupPerform scoringGroupPerform, SmartList<ScoringGroupItem> mandatoryItems, ScheduledItem template, ExtendedHashSet<String> uniqueIds) {
		this.scoringGroup = scoringGroup;
		this.template = template;
		this.uniqueIds = uniqueIds;
		populateItems(scoringGroupPerform, mandatoryItems);
		setTitleFormatted("Mandatory Items");
	}

	private void populateItems(ScoringGroupPerform scoringGroupPerform, SmartList<ScoringGroupItem> mandatoryItems) {
		Patient patient = Session.getActivePatient();
		Event event = patient.getCurrentEventOrCreate();
		ArrayList<ScoringGroupPerformItem> performItemsList = patient.getScoringPerformItems();
		items = new SmartList<MissingScoreItemWidget>();

		for (int i = 0; i < mandatoryItems.size(); i++) {
			ScoringGroupItem scoringItem = mandatoryItems.get(i);
			// Each perform item is tied to the patient's current event, which is created if none
			// exists yet.
			ScoringGroupPerformItem scoringGroupPerformItem = ScoringGroupPerformItem.createFor(scoringItem, scoringGroupPerform, event);
			performItemsList.add(scoringGroupPerformItem);

			// Create the widget for this item
			String itemName = scoringItem.getName();
			MissingScoreItemWidget mandatoryItemWidget = new MissingScoreItemWidget (this, itemName, scoringGroupPerformItem);

			items.add(mandatoryItemWidget);
		}
	}

	protected ViewItem createLayout () {
		LayoutContainer helpText = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		helpText.addAligned(createTextWithLines("The following fields are mandatory. Please record these by returning to the template or select a reason for not recording this information.", 0), LayoutContainer.Alignment.CENTRED);

		for (int i = 0; i < items.size(); i++) {
			MissingScoreItemWidget item = items.get(i);
			// Every widget is reset and laid out again each time createLayout runs.
			item.setPlatformWrapper(null);
			item.initLayout();
			helpText.addChild(item);
		}

		setFloatingActionButtonTx("Next");

		return helpText;
	}

	public boolean handleUnknownAction (String actionCommand) {

		// Next is reported as handled even when validation fails. In that case the errors show on
		// the widgets and nothing is saved.
		if (actionCommand.equals("Next")) {
			boolean isValid = isValid();
			if (isValid) saveReasons();
			return true;
		}

		Logger.logWarning("Unexpected actionCommand [" + actionCommand + "]");
		return false;
	}

	private void saveReasons () {
		Patient patient = Session.getActivePatient();
		Event event = patient.getCurrentEventOrCreate();

		// Set the user selected reasons
		for (int i = 0; i < items.size(); i++) {
			MissingScoreItemWidget item = items.get(i);
			ScoringGroupPerformItem performItem = item.getPerformItem();
			String reasonId = item.getReasonMissingScoreUid();

			// Every reason is set before escalation runs, so processing sees all of them together.
			performItem.setReasonNotRecordedId(reasonId);
		}

		 // Pass reasons, template and scoreGroup to EscalationUtils for processing
		EscalationUtils.processEscalation(ScheduledItem.copyOf(template), scoringGroup, patient, uniqueIds);
	}

	public boolean isValid () {
		boolean isValid = true;

		// Checks every item rather than stopping at the first, so all missing reasons get an error
		// at once. Example: with three items where the second and third are blank, both are marked
		// and false is returned.
		for (int i = 0; i < items.size(); i++) {
			MissingScoreItemWidget item = items.get(i);
			String reasonMissingUid = item.getReasonMissingScoreUid();

			if (StringUtils.isNullOrBlank(reasonMissingUid)) {
				// Show validation error
				item.setErrorText("You must select a reason.");
				isValid = false;
			}
		}

		return isValid;
	}
}
