/*
 * Builds a form for a new contact and sends it to the server in the background. createLayout binds
 * each input to a property whose name matches a getter/setter pair here, and handleUnknownAction
 * maps the two buttons to createContact, which runs isValid first. The staff list starts with only
 * a blank entry and is filled by loadStaffMembers whenever hideFabButton runs. The organisation
 * given at construction goes into both server requests.
 */
package app.clinical;

/**
 * Screen to create contacts.
 */
public class ContactCreateScreen extends Screen {
	private StaffRole staffMember = null;
	/**
	 * Start and end both default to the moment the screen object is made, start first, so the
	 * range check in isValid passes until one of them is edited.
	 */
	private DateTime startTime = DateTime.now();
	private DateTime endTime = DateTime.now();
	private String summary = "";
	private String body = "";
	private FormField staffMemberInput = null;
	private DatePicker2 startTimeInput = null;
	private Organisation context = null;

	/**
	 * Set only after a successful staff lookup; a failed lookup leaves it false, so the next
	 * hideFabButton call tries again.
	 */
	private boolean staffMembersLoaded = false;

	/**
	 * Constructor.
	 *
	 * @param c Organisation context.
	 */
	public ContactCreateScreen(Organisation c) {
		context = c;
		setTitleFormatted("Create Contact");
	}

	@Override
	public ViewItem createLayout() {
		// main stacking layout for screen
		LayoutContainer mainLayout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		// Reset together with the blank-only list, so a rebuilt layout fetches the staff again for
		// its new field.
		staffMembersLoaded = false;
		staffMemberInput = createSwitchTx("Staff Member (Optional)", true);
		staffMemberInput.setSourceProperty("StaffMember");
		staffMemberInput.setListData(PairList.withBlankFirst(new SmartList<StaffRole>()));

		mainLayout.addChild(staffMemberInput);

		DatePicker2.PickerMode dateMode = DatePicker2.PickerMode.DATE_TIME;
		startTimeInput = createDatePickerTx(dateMode, "Start Time");
		// Only the start picker is told to refuse future times.
		startTimeInput.setAllowFuture(false);
		startTimeInput.setMandatory(true);
		startTimeInput.setSourceProperty("StartTime");
		mainLayout.addChild(startTimeInput);

		DatePicker2 endTimeInput = createDatePickerTx(dateMode, "End Time");
		endTimeInput.setMandatory(true);
		endTimeInput.setSourceProperty("EndTime");
		mainLayout.addChild(endTimeInput);

		TextInputField summaryInput = createToggleTx(true, "Summary");
		summaryInput.setSourceProperty("Summary");
		summaryInput.setMandatory(true);
		mainLayout.addChild(summaryInput);

		TextInputField bodyInput = createToggleTx(true, "Body");
		bodyInput.setSourceProperty("Body");
		bodyInput.setMandatory(true);
		mainLayout.addChild(bodyInput);

		// These two labels are the action strings that handleUnknownAction matches.
		mainLayout.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Create"));
		mainLayout.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Create and Close"));

		return mainLayout;
	}

	private void loadStaffMembers() {
		if (staffMembersLoaded) {
			return;
		}
		BackgroundTasks.execute(
			new Provider<SmartList<StaffRole>>() {
				public SmartList<StaffRole> get() {
					// On failure this shows an error and returns an empty list, so the consumer
					// still replaces the field's list, leaving just the blank entry.
					ServerResponse response = ApiClient.send(new StaffAtUnitRequest(context, true));
					if (!ServerResponse.isSuccessful(response)) {
						Dialogs.showLegacyLocalizedKeyed("There was an error finding the staff members.");
						return new SmartList<StaffRole>();
					}
					staffMembersLoaded = true;
					StaffAtReplyHandler staffMembers = (StaffAtReplyHandler) response.getPayload();
					return staffMembers.getRoles();
				}
			},
			new Consumer<SmartList<StaffRole>>() {
				public void accept(SmartList<StaffRole> staffMembers) {
					// Sorted by name before the blank entry is put first, so the blank stays at
					// the top.
					staffMembers.sortBy(StaffRole.NAME_COMPARATOR);
					staffMemberInput.setListData(PairList.withBlankFirst(staffMembers));
				}
			},
			"Staff Member Lookup"
		);
	}

	/**
	 * Create a contact on the server.
	 *
	 * @param close Whether to close or not.
	 */
	private void createContact(final boolean close) {
		// Nothing is sent when validation fails; a bad range has already set the error text on the
		// start picker.
		if (!isValid()) {
			return;
		}

		BackgroundTasks.execute(
			new Provider<Long>() {
				public Long get() {
					// Works on a copy, so the end-time line goes only into the request and not
					// back into the bound Body property. Example: "Left message" with an end time
					// whose formatTime gives 14:30 becomes "Left message\n\nThe call finished at
					// 14:30.".
					String newBody = body;
					if (!endTime.isBlank()) {
						newBody += "\n\nThe call finished at " + endTime.formatTime() + ".";
					}

					CreateContactRequest r = new CreateContactRequest(
						staffMember,
						startTime,
						summary,
						newBody,
						context,
						close
					);
					ServerResponse sr = ApiClient.send(r);
					if (!ServerResponse.isSuccessful(sr)) {
						Dialogs.showLegacyLocalizedKeyed("There was an error creating the contact.");
						// -1 marks every failure, including the server-side user message below,
						// and the consumer shows no success dialog for it.
						return -1L;
					} else {
						String message = r.getUserFriendlyMessage();
						if (!StringUtils.isEmpty(message)) {
							Dialogs.showLegacyDefault(message);
							return -1L;
						}
						return r.getContactCreated();
					}
				}
			},
			new Consumer<Long>() {
				public void accept(Long reference) {
					// Any reference from 0 upward counts as created; the number is shown and
					// popOrFinish runs when the dialog's runnable is called.
					if (reference.longValue() > -1L) {
						Dialogs.showLegacyRunnableDialog(
							Localizer.formatLong("Created a contact with reference number: {0}", reference.longValue()),
							"Contact Created",
							new Runnable() {
								public void run() {
									popOrFinish();
								}
							}
						);
					}
				}
			},
			"Create contact on server"
		);
	}

	/**
	 * Open a new instance of this screen.
	 *
	 * @param c Organisation context.
	 */
	public static void open(Organisation c) {
		ScreenRouter.openScreen(new ContactCreateScreen(c));
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		loadStaffMembers();
	}

	/**
	 * Get body.
	 *
	 * @return Body.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Get end time.
	 *
	 * @return End time.
	 */
	public DateTime getEndTime() {
		return endTime;
	}

	/**
	 * Get staff member.
	 *
	 * @return Staff member.
	 */
	public StaffRole getStaffMember() {
		return staffMember;
	}

	/**
	 * Get start time.
	 *
	 * @return Start time.
	 */
	public DateTime getStartTime() {
		return startTime;
	}

	/**
	 * Get summary.
	 *
	 * @return Summary.
	 */
	public String getSummary() {
		return summary;
	}

	@Override
	protected boolean isValid() {
		boolean valid = validateLayout();
		// Checked after validateLayout so field errors and this range error appear together; equal
		// start and end times pass because only a strictly later start fails.
		if (startTime.isAfter(endTime)) {
			startTimeInput.setErrorText(Localizer.translateSimple("The start time must be before the end time."));
			valid = false;
		}

		return(valid);
	}

	@Override
	public void onRefreshResult(Object o) {}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Create")) {
			createContact(false);
		} else if (action.equals("Create and Close")) {
			createContact(true);
		} else {
			// Any other action string returns false.
			return(false);
		}

		return( true );
	}

	/**
	 * Set body.
	 *
	 * @param b Body.
	 */
	public void setBody(String b) {
		body = b;
	}

	/**
	 * Set end time.
	 *
	 * @param d End time.
	 */
	public void setEndTime(DateTime d) {
		endTime = d;
	}

	/**
	 * Set staff member.
	 *
	 * @param s Staff member.
	 */
	public void setStaffMember(StaffRole s) {
		staffMember = s;
	}

	/**
	 * Set start time.
	 *
	 * @param d Start time.
	 */
	public void setStartTime(DateTime d) {
		startTime = d;
	}

	/**
	 * Set summary.
	 *
	 * @param s Summary.
	 */
	public void setSummary(String s) {
		summary = s;
	}

	/**
	 * No refresh cycle is used: not refreshable, no refresh data, and onRefreshResult ignores its
	 * argument.
	 */
	@Override
	public boolean getRefreshable() {
		return(false);
	}

	@Override
	public Object fetchRefreshData() {
		return(null);
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return(null);
	}
}
