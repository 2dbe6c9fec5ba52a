package app.clinical;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 *  An action that opens a section of the patient record.
 */

public abstract class NavigationAction implements Describable {

	public abstract int getId ();

	/**	Display name. */
	public abstract String getName ();

	public abstract short getCode ();

	/** Return result hashmap containing events to show on each page of the patient record screen. */
	public abstract LinkedHashMap<String,SmartList<EventGroup>> getPages();

	/**
	 * Types are checked in this order. Unknown types log a warning and return null, so callers
	 * must handle null.
	 */
	public static NavigationAction forSummarizable (NoteContent item) {
		if (item instanceof DocumentListItem) {
			DocumentListItem document = (DocumentListItem)item;
			return new ValueSourceProvider(document);
		}

		if (item instanceof ProblemHeader) {
			ProblemHeader header = (ProblemHeader)item;
			return new DiagnosisEntriesList(header);
		}

		if (item instanceof Diagnosis) {
			Diagnosis diagnosis = (Diagnosis)item;
			ReadCode code = diagnosis.getCodeObject();
			return new SummaryNavigationAction(code);
		}

		Logger.logWarning("Unhandled summarizable " + item.getClass());
		return null;
	}

	public boolean isDefault() {return false;}

	/**
	 * Defaults to the initial visibility. Subclasses may override either method.
	 */
	public boolean isShown() {
		return isInitiallyVisible();
	}

	/** Whether this item is initially visible. */
	public boolean isInitiallyVisible() {return true;}

	public String getSummary() {
		return RecordMessages.getEmptySectionMessage(isInitiallyVisible());
	}

	/** By default a page is an Event. */
	public static SmartList<EventGroup> buildPages (SmartList<Event> events) {
		Patient patient = Session.getForegroundPatient();

		SmartList<EventGroup> result = new SmartList<EventGroup>();

		if (patient != null) {
			SmartList<ItemDetail> allItems = patient.getItemsForAction((short) 0);

			SmartList<ItemDetail> relevant = new SmartList();

			if (events != null) {
				// A set gives a direct lookup per item instead of scanning the event list each
				// time.
				HashSet<Event> eventSet = new ExtendedHashSet(events);

				for (int i = 0; i < allItems.size(); i++) {
					ItemDetail item = allItems.get(i);
					if (eventSet.contains(item.getEvent())) {
						relevant.add(item);
					}
				}
			} else {
				relevant = allItems;
			}

			result = EventGroup.groupByEvent(relevant);

			// Add any Event Group Provider content
			EventGroup.mergeProviders(result, patient.getSummaryValues(), events == null);
		}

		// Sorted by date before automatic consultations are removed.
		result.sortBy(EventGroup.BY_DATE_ORDER);

		EventGroup.removeAutomaticConsultations(result);

		return result;
	}

	/** Return if anything should be shown for this action. Can be hidden by Brigid settings. */
	public static boolean isVisible (int resultCode) {
		if (AppState.isBrigidMode() && AppState.hasFlag("BrigidUseVisiblePatientRecordScreens")) {
			SmartList<String> visibleItems = AppState.getStringList("BrigidVisiblePatientRecordScreens");
			String idString = Integer.toString(resultCode);
			return visibleItems.contains(idString);
		}

		return true;
	}
	
	/**
	 * The result keeps the order of the registry's codes and leaves out hidden ones.
	 */
	public static SmartList<NavigationAction> getNavigationActions () {
		SmartList<NavigationAction> calculatedItems = new SmartList<NavigationAction>();
		SmartList<Integer> codes = ResultCodeRegistry.copyCodes();
		
		for (int i = 0; i < codes.size(); i++) {
			int code = codes.intAt(i);
			if (isVisible(code)) calculatedItems.add(NavigationAction.create(code));
		}

		return calculatedItems;
	}

	/**
	 * Unknown codes log a warning and fall back to FallbackNavigationAction, so this never returns
	 * null.
	 */
	public static NavigationAction create (int code) {

		switch (code) {
		case 51:
			return new PatientSummaryGroups();

		case 52:
			return new JournalInfiniteScrollSettings();

		case 53:
			return SimpleNavigationAction.create(53, (short) 3, (short) 2, 28);

		case 54:
			return new TaskGroupProvider();

		case 55:
			return new TaskTypeDescriptor();

		case 56:
			return SimpleNavigationAction.create(56, (short) 20, (short) 12, 27);

		case 57:
			return SimpleNavigationAction.create(57, (short) 27, (short) 15, -1);

		default:
			Logger.logWarning("Unhandled navigation action: " + code + ", isJournalNavigationAction: " + ResultCodeRegistry.isCode(code));
			return new JournalInfiniteScrollSettings();
		}

	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public void appendTo(StringBuilder builder) {
		EventGroup.appendGroupedEvents(builder, getPages());
	}

	@Override
	public String getDescription() {return RecordExporter.getFileLabel();}

	/** Icon path for the code of this action. */
	public String getIconPath() {
		return RecordImages.getImagePath(getCode());
	}

	public SmartList<MenuEntry> getMenuItems () {
		SmartList<MenuEntry> menu = new SmartList<MenuEntry>();
		menu.add(MenuEntry.createFromName("share", "Export Record", MenuEntry.Visibility.IF_ROOM, false));

		// The toggle is offered only in the patient app and only by subclasses that opt in. Its
		// label reflects the current setting.
		if (AppState.isPatientApp() && showsFitnessToggle()) {
			if (FitnessDataSettings.isShowFitnessDataFromJournal()) {
				menu.add(MenuEntry.createFromName("filter", "Hide fitness data", MenuEntry.Visibility.OVERFLOW_ONLY, false));
			} else {
				menu.add(MenuEntry.createFromName("filter", "Show fitness data", MenuEntry.Visibility.OVERFLOW_ONLY, false));
			}
		}

		return menu;
	}

	/** Whether the fitness data toggle is offered. Defaults to false; subclasses may override. */
	protected boolean showsFitnessToggle() {
		return false;
	}

	public boolean isFocusable() {return true;}

}
