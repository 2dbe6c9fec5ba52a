/*
 * Shows who takes part in the escalation of one ClinicalTask as a checkable tree and lets the user
 * change it. buildParticipantList makes one node per escalation step status, with its on-duty
 * subscribed roles as children, and puts every other active subscription under an "Other
 * Participants" node, or at the root when there are no steps. bind records the item whose actions
 * are shown and onButtonPressed acts on it: status changes go through setActionStatus, while adds
 * and removals go through commitParticipantChange, and each path rebuilds the tree. Entity
 * listeners are added in hideFabButton and removed in showFabButton, and while they are registered
 * storablesUpdated rebuilds the tree when a relevant record changes.
 */
package app.clinical;

import java.util.ArrayList;

public final class EscalationParticipantsScreen extends SearchableListScreen<SearchableTree> implements Binder, StorableListener {
	/**
	 * The task whose participants are shown; set once by the constructor and used by every lookup
	 * and save.
	 */
	private ClinicalTask patient = null;
	/**
	 * Last item passed to bind; onButtonPressed casts it according to the tag it receives.
	 */
	private Object selectedItem = null;

	/**
	 * Saves the task update and the given participants, then refreshes the tree.
	 */
	private boolean commitParticipantChange(String description, String successMsg, String errorMsg, SmartList<TaskNotificationSubscription> participants) {
		// The task update is saved first; if it fails, no participant is saved and the tree is
		// left as it was.
		if (!patient.saveUpdateAs(description)) {
			Dialogs.showLocalizedShort(errorMsg);
			return false;
		}

		// Make sure participants saved as well, just in case some were marked as deleted.
		for (int i = 0; i < participants.size(); i++) {
			TaskNotificationSubscription participant = participants.get(i);
			// Stops at the first failed save: participants before it stay saved, later ones are
			// not tried, and the tree is not rebuilt.
			if (!SaveEntityJob.save(participant, true)) {
				Dialogs.showLocalizedShort(errorMsg);
				return false;
			}
		}

		// Rebuilding with isRefresh true carries the check marks of top-level nodes over to the
		// new tree.
		getListAdapter().setItems(buildParticipantList(true));
		Dialogs.showLocalizedShort(successMsg);
		return true;
	}

	/**
	 * For each role referenced by the step status, adds a child node under stepNode when the role
	 * has an active subscription and a shift for this patient names it as staff member, and
	 * records the role id in stepRoleIds. A subscribed role with no matching shift gets no node
	 * here, so it ends up under Other Participants in buildParticipantList.
	 */
	private void collectParticipants(EscalationStepStatus stepStatus, CheckableNode stepNode,
		MultiValueMap<String, TaskNotificationSubscription> subscriptions, ExtendedHashSet<String> stepRoleIds) {
		ArrayList children = stepNode.getChildren();
		EscalationStep step = stepStatus.getEscalationTeam();
		String patientId = patient.getPatientUniqueId();
		ArrayList stepRoles = stepStatus.getEscalationTeamRef();
		for (int i = 0; i < stepRoles.size(); i++) {
			StaffRole role = (StaffRole) stepRoles.get(i);
			String roleId = role.getUniqueId();
			TaskNotificationSubscription subscription = subscriptions.get(roleId);
			if (subscription != null) {
				// See if the staff role is on duty
				ArrayList shifts = null;
				// An empty step uses the patient's admission to look up shifts by consultant
				// specialty and step id; if no admission is found, shifts stays null and the role
				// counts as off duty.
				if (step.isEmpty()) {
					HospitalAdmission2 ha = Patient.findUnlinkedByUid(patientId);
					if (ha != null) {
						shifts = ShiftDetail.findBySpecialtyAndTeam(ha.getConsultantSpecialty(), step.getStepId());
					}
				} else {
					shifts = step.getStepsForPatientUid(patientId);
				}

				boolean onDuty = false;
				if (shifts != null) {
					for (int j = 0; j < shifts.size(); j++) {
						ShiftDetail shift = (ShiftDetail) shifts.get(j);
						// The first shift whose staff member uid equals the role id marks the role
						// as on duty.
						if (StringUtils.equalsNullSafe(shift.getStaffMemberUid(), roleId)) {
							onDuty = true;
							break;
						}
					}
				}

				if (onDuty) {
					String title = role.getDisplayName();
					String subtitle = stepStatus.getStatusMessageFor(roleId);
					children.add(new CheckableNode(subscription, title, subtitle, ""));
					stepRoleIds.add(roleId);
				}
			}
		}
	}

	/**
	 * Offers all team names sorted with KeyValueItem.comparator; the String handed back by the
	 * list is passed on to addTeamMembers as the team id.
	 */
	private void showTeamPicker() {
		SmartList teams = Team.getAllNamesWithOrg();
		teams.sortBy(KeyValueItem.comparator);
		List2.getInstance().show(Localizer.translateSimple("Select Team"), teams, new Consumer<String>() {
			@Override
			public void accept(String param1) {
				// Add all members of selected team
				addTeamMembers(param1);
			}
		});
	}

	private void addTeamMembers(String teamId) {
		// Members already subscribed to this task are then dropped, walking backwards so that
		// removing index i never shifts an element not yet visited; with three members, removing
		// index 2 and then 1 leaves index 0 in place.
		SmartList<StaffRole> teamMembers = TeamMember.findStaffTeams(teamId);

		// Filter members that are already participants
		for (int i = teamMembers.size() - 1; i >= 0; i--) {
			StaffRole staffRole = teamMembers.get(i);
			String staffRoleId = staffRole.getUniqueId();
			if (TaskNotificationSubscription.findByContext(patient, staffRoleId) != null) {
				teamMembers.remove(i);
			}
		}

		// If every member was already a participant, nothing is saved and only a message is shown.
		if (SmartList.isEmpty(teamMembers)) {
			Dialogs.showLocalizedShort("All members of this team are already in this escalation");
			return;
		}

		SmartList<TaskNotificationSubscription> participantsToAdd = new SmartList<>();

		// The update text is a header line, the team name, then one bulleted line per new member,
		// each line ended by \r\n.
		StringBuilder descr = StringBuilders.newBuilder();
		descr.append(Localizer.formatObject("The following users were added to this escalation by {0}", AppState.getCurrentStaffMember().getDisplayName()));
		descr.append("\r\n");
		descr.append(Team.getNameByUniqueId(teamId));
		descr.append("\r\n");

		for (int i = 0; i < teamMembers.size(); i++) {
			StaffRole staffRole = teamMembers.get(i);
			String staffRoleId = staffRole.getUniqueId();

			TaskNotificationSubscription newParticipant = TaskNotificationSubscription.createForContext(patient, staffRoleId);
			participantsToAdd.add(newParticipant);

			descr.append("• ");
			descr.append(staffRole.getDisplayName());
			descr.append("\r\n");
		}

		// All new subscriptions are saved together after the task update; a failed save stops
		// partway, as commitParticipantChange describes.
		commitParticipantChange(StringBuilders.toStringAndWipe(descr), "Team added succesfully", "Failed to add team", participantsToAdd);
	}

	/**
	 * Lists the current user's roles, sorted; the chosen StaffRole goes to addUser.
	 */
	private void showUserPicker() {
		SmartList users = KeyValueItem.fromItems(StaffRole.getCurrentUserRoles());
		users.sortBy(KeyValueItem.comparator);
		List2.getInstance().show(Localizer.translateSimple("Select User"), users, new Consumer<StaffRole>() {
			@Override
			public void accept(StaffRole param1) {
				addUser(param1);
			}
		});
	}

	private void addUser(StaffRole staffRole) {
		String staffRoleId = staffRole.getUniqueId();
		// A role already subscribed to this task is rejected with a message and nothing is saved.
		if (TaskNotificationSubscription.findByContext(patient, staffRoleId) != null) {
			Dialogs.showLocalizedShort("This user is already a participant in this escalation");
			return;
		}

		TaskNotificationSubscription newParticipant = TaskNotificationSubscription.createForContext(patient, staffRoleId);
		String txn = Localizer.formatTwoObjects("{0} added {1} to the escalation.", AppState.getCurrentStaffMember().getDisplayName(), staffRole.getDisplayName());

		commitParticipantChange(txn, "User added successfully", "Failed to add user", SmartList.singleton(newParticipant));
	}

	/**
	 * Builds the whole tree from stored data. When isRefresh is true, it first records the values
	 * of the checked top-level nodes of the current adapter, and at the end re-checks any
	 * top-level node of the new tree whose value is in that set; child nodes are neither read nor
	 * restored. createAdapter passes false, as it is building the adapter that would otherwise be
	 * read.
	 */
	private SmartList<CheckableNode> buildParticipantList(boolean isRefresh) {
		ArrayList checkedItems = new SmartList();
		if (isRefresh) {
			ArrayList itemList = getListAdapter().getItems();
			for (int i = 0; i < itemList.size(); i++) {
				CheckableNode node = (CheckableNode) itemList.get(i);
				if (node.isChecked()) {
					checkedItems.add(node.getValue());
				}
			}
		}

		// Build the list of participants
		ArrayList steps = EscalationStepStatus.findForTask(patient);

		// Get all participants
		SmartList<TaskNotificationSubscription> participants = TaskNotificationSubscription.findActiveForPatient(patient);
		// Collects the role ids that collectParticipants places under a step, so they can be left
		// out of the other participants.
		ExtendedHashSet<String> participantList = new ExtendedHashSet();

		// Index on participant id
		MultiValueMap<String, TaskNotificationSubscription> index = MultiValueMap.indexBy(participants, TaskNotificationSubscription.keyExtractor);
		SmartList<CheckableNode> participantTree = new SmartList();
		for (int i = 0; i < steps.size(); i++) {
			EscalationStepStatus step = (EscalationStepStatus) steps.get(i);

			// Add node for step
			String title = step.getDescription();
			String subtitle = step.getStatusMessage();
			String actionIcon = step.getStatusIcon();
			CheckableNode stepNode = new CheckableNode(step, title, subtitle, actionIcon);
			participantTree.add(stepNode);

			collectParticipants(step, stepNode, index, participantList);
		}

		// Subscribed role ids not placed under any step; with subscriptions for roles A, B and C
		// where only A is on duty in a step, B and C are listed here.
		SmartList<String> staffList = CollectionUtils.subtract(index.keyList(), participantList);
		if (!SmartList.isEmpty(staffList)) {
			ArrayList parent;
			// With at least one step node, the leftovers go under a grouping node whose value is
			// null; with no steps, they become top-level nodes.
			if (participantTree.size() > 0) {
				// Need to group users
				CheckableNode groupNode = new CheckableNode(null, Localizer.translateSimple("Other Participants"));
				participantTree.add(groupNode);
				parent = groupNode.getChildren();
			} else {
				// Add to root
				parent = participantTree;
			}

			for (int i = 0; i < staffList.size(); i++) {
				String staffRoleId = staffList.get(i);

				TaskNotificationSubscription subscription = index.get(staffRoleId);
				StaffRole staffRole = StaffRole.findByUniqueId(staffRoleId);
				String subtitle = staffRole.getDisplayName();
				parent.add(new CheckableNode(subscription, subtitle));
			}
		}

		if (isRefresh) {
			for (int i = 0; i < participantTree.size(); i++) {
				CheckableNode node = participantTree.get(i);
				if (checkedItems.contains(node.getValue())) {
					node.setChecked(true);
				}
			}
		}

		return participantTree;
	}

	/**
	 * Stores the new status code and the current user's context on the step status, saves it and
	 * rebuilds the tree; onButtonPressed passes 0, 1 or 2 for its three status tags.
	 */
	private void setActionStatus(EscalationStepStatus stepStatus, short updatedStepStatus) {
		stepStatus.setStepStatus(updatedStepStatus);
		stepStatus.setStatus(ContextValue.ofCurrentUser());
		SaveEntityJob.save(stepStatus, true);

		getListAdapter().setItems(buildParticipantList(true));
	}

	/**
	 * The update text is built from the role's display name before the subscription is marked
	 * deleted; the marked subscription is then saved by commitParticipantChange together with the
	 * task update.
	 */
	private void removeParticipant(TaskNotificationSubscription participant) {
		String subtitle = StaffRole.findByUniqueId(participant.getContextUid()).getDisplayName();
		String username = AppState.getCurrentStaffMember().getDisplayName();
		String txn = Localizer.formatTwoObjects("{0} removed {1} from the escalation.", username, subtitle);
		participant.setDeleted(ContextValue.ofCurrentUser());

		commitParticipantChange(txn, "Participant removed successfully", "Failed to remove participant", SmartList.singleton(participant));
	}

	public EscalationParticipantsScreen(ClinicalTask patient) {
		setTitleFormatted("Escalation Participants");
		this.patient = patient;
	}

	public static void show(ClinicalTask patient) {
		ScreenRouter.openScreen(new EscalationParticipantsScreen(patient));
	}

	/**
	 * Registers this screen for entity changes of three types; showFabButton removes the same
	 * three, so the two lists must be kept in step.
	 */
	@Override
	public void hideFabButton() {
		super.hideFabButton();
		DatabaseService.getInstance().addEntityListener(this, 115);
		DatabaseService.getInstance().addEntityListener(this, 104);
		DatabaseService.getInstance().addEntityListener(this, 114);
	}

	/**
	 * isRefresh is false because the adapter being created has no earlier items to read check
	 * marks from.
	 */
	@Override
	protected SearchableTree createAdapter() {
		// Populate the list with the current participants
		return new SearchableTree(this, buildParticipantList(false), this);
	}

	/**
	 * The add tag queues "Add user" and "Add team" and dispatches them on the floating action
	 * button; those two tags are handled further down in this method. The three status tags map to
	 * codes 0, 1 and 2, and the remove tag acts on selectedItem as set by bind. Unknown tags go to
	 * the superclass, and handled ones return true.
	 */
	@Override
	public boolean onButtonPressed(String tag) {
		if (tag.equals("Add Participants")) {
			CommandQueue2 q = new CommandQueue2();
			q.enqueueFor(this, "Add user");
			q.enqueueFor(this, "Add team");
			q.dispatch(getFloatingActionButton());
		} else if (tag.equals("No Action Taken")) {
			// selectedItem is a step status here, since bind offers these tags only
			// for EscalationStepStatus items.
			setActionStatus((EscalationStepStatus) selectedItem, (short) 0);
		} else if (tag.equals("Action In Progress")) {
			setActionStatus((EscalationStepStatus) selectedItem, (short) 1);
		} else if (tag.equals("No Further Action")) {
			setActionStatus((EscalationStepStatus) selectedItem, (short) 2);
		} else if (tag.equals("Remove from escalation")) {
			removeParticipant((TaskNotificationSubscription) selectedItem);
		} else if (tag.equals("Add user")) {
			showUserPicker();
		} else if (tag.equals("Add team")) {
			showTeamPicker();
		} else {
			return super.onButtonPressed(tag);
		}

		return true;
	}

	@Override
	public void bind(Object item, ActionContainer actions) {
		// Saved before the type checks, so an item of any other type still becomes selectedItem
		// but is offered no actions.
		this.selectedItem = item;

		if (item instanceof EscalationStepStatus) {
			CommandQueue2 q = new CommandQueue2();
			q.enqueueFor(this, "No Action Taken");
			q.enqueueFor(this, "Action In Progress");
			q.enqueueFor(this, "No Further Action");
			q.dispatch(actions);
		} else if (item instanceof TaskNotificationSubscription) {
			CommandQueue2 q = new CommandQueue2();
			q.enqueueFor(this, "Remove from escalation");
			q.dispatch(actions);
		}
	}

	@Override
	public void showFabButton() {
		DatabaseService.getInstance().removeEntityListener(this, 114);
		DatabaseService.getInstance().removeEntityListener(this, 104);
		DatabaseService.getInstance().removeEntityListener(this, 115);
		super.showFabButton();
	}

	/**
	 * Scans changed records in order. The first step status or subscription belonging to this task
	 * rebuilds the tree and returns at once, skipping the rest of the batch; shift changes only
	 * collect staff role ids for the check after the loop.
	 */
	@Override
	public void storablesUpdated(SmartList<? extends Storable> storables) {
		// Stays null when the batch holds no ShiftDetail, which skips the participant lookup
		// below.
		ExtendedHashSet staffRoleList = null;

		for (int i = 0; i < storables.size(); i++) {
			Storable storable = storables.get(i);

			if (storable instanceof EscalationStepStatus) {
				if (StringUtils.equalsNullSafe(((EscalationStepStatus) storable).getTaskUid(), patient.getUniqueId())) {
					// An escalation step was just updated. Refresh.
					getListAdapter().setItems(buildParticipantList(true));
					return;
				}
			} else if (storable instanceof ShiftDetail) {
				// See who is on duty
				ShiftDetail shiftDetail = (ShiftDetail) storable;
				String staffRoleId = shiftDetail.getStaffMemberUid();
				if (staffRoleList == null) {
					staffRoleList = new ExtendedHashSet();
				}
				staffRoleList.add(staffRoleId);
			} else if (storable instanceof TaskNotificationSubscription) {
				// A change to the collection of participants. Refresh.
				TaskNotificationSubscription participant = (TaskNotificationSubscription) storable;
				if (StringUtils.equalsNullSafe(participant.getTaskUid(), patient.getUniqueId())) {
					getListAdapter().setItems(buildParticipantList(true));
					return;
				}
			}
		}

		if (staffRoleList != null) {
			// Active subscriptions are reloaded instead of read from the tree, then mapped to role
			// ids with the same key extractor buildParticipantList indexes by.
			SmartList<TaskNotificationSubscription> participants = TaskNotificationSubscription.findActiveForPatient(patient);
			ExtendedHashSet<String> staffRolesInPatientList = ExtendedHashSet.mapToSet(participants, TaskNotificationSubscription.keyExtractor);
			// Refreshes when any staff role in the changed shifts is an active participant.
			// E.g. shifts for roles A and X with participants A and B refresh, because A is
			// a participant.
			if (staffRolesInPatientList.containsAny(staffRoleList)) {
				getListAdapter().setItems(buildParticipantList(true));
			}
		}
	}

	/**
	 * Shows the "Add Participants" snackbar before building the base layout; its label matches the
	 * tag onButtonPressed handles to open the add menu.
	 */
	@Override
	public ViewItem createLayout() {
		showSnackbarTx("Add Participants", "fab_plus_no_padding");

		return super.createLayout();
	}

	@Override
	public boolean mustNotifyOnUiThread() {
		return true;
	}
}
