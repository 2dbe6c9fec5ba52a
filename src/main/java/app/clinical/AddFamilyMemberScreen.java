/*
 * Collects a username, date of birth and relationship type for another user, checks them, asks the
 * patient to confirm, and then sends a record-access offer to the server in the background.
 * createLayout tags each input with a source property name ("Username", "DateOfBirth",
 * "RelationshipTypeUniqueId") that matches a getter/setter pair holding the value sendAddRequest
 * later reads. The "Confirm" snackbar action reaches confirmAdd through handleUnknownAction. The
 * startable handed to the confirmation dialog calls sendAddRequest, and handleAddResult then shows
 * an outcome dialog whose callback leaves the screen. hideFabButton fills the relationship field
 * with options, so it relies on createLayout having built that field first.
 */
package app.clinical;

/**
 * Screen allowing the patient to add a family member to their record.
 */
public class AddFamilyMemberScreen extends Screen {

	/**
	 * Form values read when the offer message is built; username and relationship start as empty
	 * strings rather than null.
	 */
	private DateTime dateOfBirth = null;
	private String username = "";
	private String relationshipTypeUniqueId = "";
	private LayoutContainer content = null;
	private StyledText introText = null;
	private TextInputField usernameInput = null;
	private DatePicker2 dateOfBirthInput = null;
	private FormField relationshipInput = null;

	public AddFamilyMemberScreen() {
		setTitleFormatted("Add Family Member");
	}

	/**
	 * Runs the network send through BackgroundTasks and passes the reply to handleAddResult, which
	 * treats a null reply as a generic failure; the last argument is the label shown for the task.
	 */
	private void sendAddRequest() {

		BackgroundTasks.execute(new ResultSupplier<ServerResponse>() {

			@Override
			public ServerResponse get() {
				// The message is built from the field values as they are when the background task
				// runs.
				return ApiClient.send(new OfferRecordAccessMessage(username, dateOfBirth, relationshipTypeUniqueId));
			}

		}, new Consumer<ServerResponse>() {

			@Override
			public void accept(ServerResponse reply) {
				handleAddResult(reply);
			}

		}, "Adding Family Member");
	}

	private void confirmAdd() {

		boolean usernameValid = false;

		// validateLayout covers the bound inputs, including the mandatory date and relationship;
		// the username checks below only lower the flag, so every error found is shown together
		// rather than stopping at the first.
		boolean valid = validateLayout();

		String errorText = CredentialValidator.validateUsername(this.username);
		usernameValid = StringUtils.isBlank(errorText);
		if (!usernameValid) {
			usernameInput.setErrorText(errorText);
			valid = false;
		}

		// but it doesn't make sense to add yourself as a family member
		if (AppState.getUsername().equals(username)) {
			usernameInput.setErrorText(Localizer.translateSimple("You cannot search for your own username"));
			valid = false;
		}

		// Only a fully valid form reaches the confirmation dialog; otherwise the field errors stay
		// on screen and nothing is sent.
		if (valid) {
			Startable startable = new Startable() {

				@Override
				public void onStart() {
					sendAddRequest();
				}

				@Override
				public void onStop() {
					// ignore
				}
			};

			// The {0} placeholder in the message is filled with the entered username from the
			// singleton list.
			Dialogs.showFormattedAction(startable, "Confirm", "Are you sure you want to share your record with {0}? This will allow the user to view " + "everything you enter into your record and make changes. You can remove " + "this link at any time.",
					SmartList.singleton(username), "Share", "Cancel", -1L);
		}
	}

	/**
	 * Starts from the generic failure text and narrows it by status: 0 clears it, 1 switches to
	 * the offline text, and any other status or a null reply keeps the generic text. For example,
	 * status 1 shows the Error dialog with the offline message, while status 0 shows the dialog
	 * saying the other user will be asked. Both dialogs run popOrFinish through the same callback.
	 */
	private void handleAddResult(ServerResponse reply) {
		String message = Localizer.translateSimple("Sorry, there appears to be a problem sharing your record. Please try again later.");
		if (reply != null) {
			int status = reply.getStatus();
			if (status == 0) {
				message = null;
			} else if (status == 1) {
				message = Localizer.translateSimple("You cannot add a family member as you are offline. Please check your network connection and try again.");
			}
		}

		Runnable callback = new Runnable() {

			@Override
			public void run() {
				popOrFinish();
			}
		};
		if (message != null) {
			Dialogs.showLegacyTitledDialog(Localizer.translateSimple("Error"), message, "px.mw.core.message_util.generic_dialog", callback);
		} else {
			Dialogs.showLegacyRunnableDialog(Localizer.translateSimple("If the details you entered are correct, the other user will be asked " + "whether they want to accept your family member request."), "px.mw.core.message_util.generic_dialog", callback);
		}
	}

	public static void show() {
		AddFamilyMemberScreen screen = new AddFamilyMemberScreen();
		ScreenRouter.openScreen(screen);
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	public void onRefreshResult(Object result) {
		// do nothing
	}

	/**
	 * Loads the relationship type options into the relationship field each time this hook runs;
	 * relationshipInput must already exist from createLayout.
	 */
	@Override
	public void hideFabButton() {
		super.hideFabButton();
		SmartList records = PatientRelationship.getTypeOptions();
		PairList data = new PairList(records);
		relationshipInput.setListData(data);
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	public DateTime getDateOfBirth() {
		return dateOfBirth;
	}

	public String getRelationshipTypeUniqueId() {
		return relationshipTypeUniqueId;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		// Returns true only for "Confirm", the action of the snackbar created in createLayout; any
		// other action is left unhandled.
		boolean done = false;
		if (action.equals("Confirm")) {
			confirmAdd();
			done = true;
		}
		return done;
	}

	public void setDateOfBirth(DateTime dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setRelationshipTypeUniqueId(String relationshipTypeUniqueId) {
		this.relationshipTypeUniqueId = relationshipTypeUniqueId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public ViewItem createLayout() {
		this.content = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		introText = createTextWithLines("Adding a family member will give that user access to your medical record. " + "If you want access to another family member's medical record, then " + "you need to get them to log into the app and add you as a family member.", 0);
		content.addChild(introText);

		// This is the field confirmAdd writes username error text into.
		usernameInput = createToggleTx(false, "Username");
		usernameInput.setSourceProperty("Username");
		content.addChild(usernameInput);

		dateOfBirthInput = createDatePickerTx(DatePicker2.PickerMode.DATE, "Date of Birth");
		dateOfBirthInput.setSourceProperty("DateOfBirth");
		dateOfBirthInput.setMandatory(true);
		dateOfBirthInput.setSelectYearFirst(true);
		content.addChild(dateOfBirthInput);

		relationshipInput = createSwitchTx("Their Relationship to You", true);
		relationshipInput.setSourceProperty("RelationshipTypeUniqueId");
		relationshipInput.setMandatory(true);
		content.addChild(relationshipInput);

		// The snackbar's "Confirm" action is routed to handleUnknownAction.
		showSnackbarTx("Confirm", "pat_family_records");

		return content;
	}

}
