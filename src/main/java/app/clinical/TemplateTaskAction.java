/*
 * Runs a configured record action that either starts a blank message or builds a task from the
 * latest version of a named template. getSubActionParams writes out the sub-action type and
 * template name, and applySubAction reads them into a fresh instance. performActionImpl then picks
 * the path from the type. Two types open the conversation screen, with allowCancel false or true.
 * A third saves the task directly with no screen, and isHidden is true only for that type.
 */
package app.clinical;

import java.util.Calendar;

/**
 * Creates a new task or message from a task template.
 */
public class TemplateTaskAction extends RecordAction {

	private String subactionType = null;
	private String templateName = null;

	public TemplateTaskAction() {
		setName("New Conversation");
	}

	/**
	 Create a new task from a task template.
	 */
	private void applyTemplate(boolean allowCancel) {
		TaskTemplate template = findTemplate();

		if(template == null) {
			Dialogs.showLegacyLocalizedKeyed("The template chosen to create this task is no longer available. The task will not be created.");
		} else {
			ConversationUpdateScreen.openFromMessage(template, allowCancel);
		}
	}

	private TaskTemplate findTemplate() {
		// Looks up the latest template with this name, passing 5 as given, and expects its
		// contents to hold a single TaskTemplate.
		Template template = Template.findLatest(templateName, 5);

		if(template == null) {
			return null;
		} else {
			return (TaskTemplate)template.getContents().getSingle();
		}
	}

	private void applyTemplateSilently() {
		TaskTemplate template = findTemplate();

		if(template == null) {
			Dialogs.showLegacyLocalizedKeyed("The template chosen to create this task is no longer available. The task will not be created.");
		} else {
			// Apply the template directly instead of showing a screen.
			Patient patient = Session.getBackgroundPatient();

			String status = template.getTaskStatus();
			int dueDays = template.getDueDays();
			String notes = template.getNotes();
			byte taskFlag = template.getTaskFlag();

			LabelledCode recipient = template.resolveAssignee(patient);

			DateTime dueDateTime = DateTime.unset();

			// A negative dueDays means no due date: dueDateTime stays unset and saveUpdate is told
			// there is none. Example: 3 gives the current time plus three days.
			if (dueDays > -1) {
				dueDateTime = DateTime.plus(dueDays, Calendar.DAY_OF_YEAR);
			}

			// The recipient resolved for the background patient is split into organisation, type,
			// group, team and staff parts for saveUpdate.
			Organisation organisation = TaskUpdateScreen.recipientUserOf(recipient);
			String userType = TaskUpdateScreen.recipientTypeOf(recipient);

			String groupId = TaskUpdateScreen.groupIdOf(recipient);
			String teamId = TaskUpdateScreen.teamIdOf(recipient);
			String staffId = TaskUpdateScreen.staffIdOf(recipient);

			// The new task is marked dirty and given its patient, flag and recipient before
			// saveUpdate applies the due date, status, notes and recipient parts.
			ClinicalTask clinicalTask = ClinicalTask.createDefaultTask();
			clinicalTask.setDirty(true);
			clinicalTask.setPatient(patient);
			clinicalTask.setFlag(taskFlag);
			clinicalTask.setRecipient(recipient);

			ClinicalTask.saveUpdate(
				clinicalTask,
				!DateTime.isUnset(dueDateTime),
				dueDateTime,
				patient,
				status,
				notes,
				new SmartList<>(),
				userType,
				groupId,
				teamId,
				staffId,
				organisation
			);
		}
	}

	@Override
	public JsonObject getSubActionParams() {
		JsonObject json = new JsonObject();

		json.putString("SubactionType", subactionType);
		json.putString("TaskTemplate", templateName);

		return json;
	}

	@Override
	public RecordAction applySubAction(JsonObject parameters) {
		TemplateTaskAction action = new TemplateTaskAction();
		// Returns a new action instead of changing this one, so the instance that received the
		// parameters keeps its own settings.
		action.subactionType = parameters.getString("SubactionType");
		action.templateName = parameters.getString("TaskTemplate");
		return action;
	}

	@Override
	public boolean isHidden() {
		// Only the no-user-input type is hidden; a null or empty type is shown.
		if(StringUtils.isNullOrEmpty(subactionType)) {
			return false;
		}

		return subactionType.equals("ApplyTemplateNoUserInput");
	}

	@Override
	protected void performActionImpl() {
		// A null or empty type starts a blank message; a non-empty type that matches none of the
		// three does nothing.
		if(StringUtils.isNullOrEmpty(subactionType)) {
			MessagesScreen.startNewMessage();
		} else if(subactionType.equals("ApplyTemplate")) {
			applyTemplate(false);
		} else if(subactionType.equals("ApplyTemplateNoCancel")) {
			applyTemplate(true);
		} else if(subactionType.equals("ApplyTemplateNoUserInput")) {
			applyTemplateSilently();
		}
	}

	@Override
	public int getActionType() {
		return 60;
	}
}
