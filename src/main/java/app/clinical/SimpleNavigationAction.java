package app.clinical;

import java.util.LinkedHashMap;

/**
 * A record tab that lists one kind of the patient's items, grouped by event, on a single page.
 */
public final class SimpleNavigationAction extends NavigationAction {

	private int id = -1;
	private short code = -1;
	private short itemKind = -1;

	private SimpleNavigationAction(int id, short code, short itemKind) {
		this.id = id;
		this.code = code;
		this.itemKind = itemKind;
	}

	/**
	 * @param id the navigation id, which also names the tab
	 * @param code the record image of the tab
	 * @param itemKind the kind of item getItemsForAction returns for the tab
	 * @param addActionType the action type that adds an item of this kind, or -1; the tab itself
	 *     offers no add action
	 */
	public static NavigationAction create(int id, short code, short itemKind, int addActionType) {
		return new SimpleNavigationAction(id, code, itemKind);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return NavigationUtils.getNavigationName(id);
	}

	@Override
	public short getCode() {
		return code;
	}

	@Override
	public LinkedHashMap<String, SmartList<EventGroup>> getPages() {
		// A single page under an empty key, from the foreground patient.
		SmartList<EventGroup> groups = Session.getForegroundPatient().getItemsForActionSingle(itemKind);
		return CollectionUtils.singletonLinkedMap("", groups);
	}
}
