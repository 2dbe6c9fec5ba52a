/*
 * Hidden navigation entry with code 37 and id 55; its name is looked up by id 55 and its pages are
 * document entries for the foreground patient.
 */
package app.clinical;

import java.util.LinkedHashMap;

public final class TaskTypeDescriptor extends NavigationAction {

	@Override
	public short getCode() {
		return 37;
	}

	@Override
	public int getId() {
		return 55;
	}

	@Override
	public String getName() {
		return NavigationUtils.getNavigationName(55);
	}

	@Override
	public LinkedHashMap<String,SmartList<EventGroup>> getPages() {
		return DocumentListItem.buildEntries(Session.getForegroundPatient());
	}

	@Override
	public boolean isShown() {
		return false;
	}
}
