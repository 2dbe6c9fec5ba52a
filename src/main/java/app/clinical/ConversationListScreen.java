/*
 * Turns a list of clinical tasks into TaskRowView rows, one per task. Choosing a row opens that
 * task in ConversationUpdateScreen, and a translated placeholder shows when the list is empty.
 */
package app.clinical;

/**
 * Shows a list of conversations
 */
class ConversationListScreen extends ListAdapter<TaskRowView, ClinicalTask> {

	public ConversationListScreen(Screen parent) {
		super(parent, new SmartList<ClinicalTask>());
	}

	@Override
	public TaskRowView createLayout(Screen parent, int index) {
		return new TaskRowView(parent);
	}

	@Override
	public void bindItem(TaskRowView view, ClinicalTask task) {
		view.bindTask(task);
	}

	@Override
	public void onPrimaryAction(ClinicalTask task) {
		ConversationUpdateScreen.openTask(task);
	}

	@Override
	public String getGhostText() {
		return Localizer.translateSimple("There are no conversations to display.");
	}

	@Override
	public String getItemText(ClinicalTask obj) {
		return "Open";
	}

}
