/*
 * Shows the background patient's profile: photo, name, date of birth, address, phone, email, id
 * number and, when enabled, alert numbers. Below these sit a last-login line, an optional NHS
 * login panel and account buttons. createLayout creates the labels, and populateFields fills them
 * on hideFabButton and again whenever PatientUpdateListener calls onCompleted. The listener is
 * added in hideFabButton and removed in showFabButton, so updates arrive only between those two
 * calls. A refresh fetches the RecordMessages error message and hands the result to openLink.
 */
package app.clinical;

public class ProfileScreen2 extends Screen implements CompletionCallback {
	private IconWidget photo = null;
	private StyledText nameLabel = null;
	private StyledText dobLabel = null;
	private StyledText addressLabel = null;
	private StyledText phoneLabel = null;
	private StyledText emailLabel = null;
	private StyledText idNumberLabel = null;
	private StyledText passportLabel = null;

	public ProfileScreen2() {
		this.setTitleFormatted("Profile");
	}

	/**
	 * Collects messages of type 22 and removes duplicates. It then joins their numbers one per
	 * line, for example "A" and "B" give "A\nB". It returns an empty string when there are none.
	 */
	private String buildAlertText(Patient patient) {
		SmartList<Message> messages = patient.getMessagesOfType(22);
		if (SmartList.isNullOrEmpty(messages)) {
			return "";
		} else {
			messages.distinct();
			StringBuilder builder = StringBuilders.newBuilder();
			int count = messages.size();

			for (int i = 0; i < count; ++i) {
				if (i != 0) {
					builder.append("\n");
				}

				Message message = messages.get(i);
				String number = message.getNumber();
				builder.append(number);
			}

			// The builder is wiped as it is turned into a string.
			return StringBuilders.toStringAndWipe(builder);
		}
	}

	/**
	 * Needs createLayout to have run first, because every label it sets is created there.
	 */
	private void populateFields() {
		Patient patient = Session.getBackgroundPatient();
		String name = patient.getPoObject().getFullName();
		DateTime birthDate = DateTime.from(patient.getBirthDate());
		String dob = birthDate.formatDate();
		String address = patient.getEmailObject().getMultiLine();
		String phone = patient.getCoreValue();
		String email = patient.getEmailDisplay();
		String idNumber = patient.getHospitalNumberForDisplay();
		String alertText = this.buildAlertText(patient);
		patient.bindPhotoWidget(this.photo);
		this.nameLabel.setText(name);
		this.dobLabel.setText(dob);
		this.addressLabel.setText(address);
		this.phoneLabel.setText(phone);
		this.emailLabel.setText(email);
		this.idNumberLabel.setText(idNumber);
		// Uses the same check under which createLayout creates passportLabel. Both checks must
		// stay in step, or the label is null here.
		if (AccessRules.showPatientIdLabel()) {
			this.passportLabel.setText(alertText);
		}

	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		this.populateFields();
		PatientUpdateListener.getInstance().addListener(this);
	}

	@Override
	public void showFabButton() {
		super.showFabButton();
		PatientUpdateListener.getInstance().removeListener(this);
	}

	@Override
	public Object fetchRefreshData() {
		return RecordMessages.getRefreshErrorMessage();
	}

	@Override
	public boolean handleUnknownAction(String action) {
		// "Edit" opens EditProfileScreen. The NHS login action passes the settings URL to
		// canAccessScreen only when the URL is not blank. Any other action returns false.
		if (action.equals("Edit")) {
			EditProfileScreen.show();
		} else {
			if (!action.equals("Continue with NHS login")) {
				return false;
			}

			String settingsUrl = LogonManager2.getSettingsUrl();
			if (!StringUtils.isBlank(settingsUrl)) {
				AppFacade.canAccessScreen(settingsUrl);
			}
		}

		return true;
	}

	@Override
	public ViewItem createLayout() {
		LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
		RowWrapper details = this.createPanel(vertical);
		Spacing gap = Spacing.SMALL;
		details.setTopGap(gap);
		details.setBottomGap(gap);
		details.setItemGap(Spacing.MEDIUM_SMALL);
		details.setStretchColumn(1);
		LayoutContainer header = this.createHorizontalPanel(vertical);
		details.addChild(header);
		this.photo = this.createImageWithSize(150, "person");
		LayoutContainer.Alignment centred = LayoutContainer.Alignment.CENTRED;
		header.addAligned(this.photo, centred);
		this.nameLabel = this.createBodyText();
		StyledText.TextStyle titleStyle = StyledText.TextStyle.TITLE;
		this.nameLabel.setStyle(titleStyle);
		header.addAligned(this.nameLabel, centred);
		this.dobLabel = this.createOptionsLink(header, "profile_dob");
		this.addressLabel = this.createOptionsLink(header, "profile_address");
		this.phoneLabel = this.createOptionsLink(header, "profile_phone");
		this.emailLabel = this.createOptionsLink(header, "profile_email");
		this.idNumberLabel = this.createOptionsLink(header, "profile_idnumber");
		if (AccessRules.showPatientIdLabel()) {
			this.passportLabel = this.createOptionsLink(header, "profile_passport");
			this.passportLabel.setMaxLines(0);
		}

		// The last login comes from the card driver's putDate with the current username and
		// encrypted key. The line is shown only when that returns a date.
		DateTime lastLogin = LogonManager2.getCardDriver().putDate(AppState.getUsername(), AppState.getEncryptedKey());
		if (lastLogin != null) {
			String lastLoginText = Localizer.formatObject("Last successful login: {0}", lastLogin.toDisplayString());
			StyledText lastLoginLabel = this.createBodyLabel(lastLoginText);
			lastLoginLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
			details.addAligned(lastLoginLabel, centred);
		}

		LayoutContainer root = this.createHorizontalPanel(vertical);
		root.addChild(details);
		// The NHS login panel appears only for bespoke or GP setups when the username is unchanged
		// and NHS login is enabled in the settings.
		if (AccessRules.isBespokeOrGp() && !AppState.hasUsernameChanged() && AppState.getSettings().isNhsLoginEnabled()) {
			RowWrapper nhsLoginPanel = this.createPanel(vertical);
			StyledText nhsLoginTitle = this.createBodyLabel("Manage NHS login settings");
			nhsLoginTitle.setStyle(titleStyle);
			nhsLoginPanel.addAligned(nhsLoginTitle, centred);
			String actionCommand = "Continue with NHS login";
			// The button raises the "Continue with NHS login" action that handleUnknownAction
			// handles.
			ViewItem nhsLoginButton = this.createHeaderRow(actionCommand, "nhsloginbuttontext", "nhsloginbuttonbackgroundimage");
			nhsLoginPanel.addChild(nhsLoginButton);
			root.addChild(nhsLoginPanel);
		}

		TextDisplayable.Emphasis emphasis = TextDisplayable.Emphasis.MEDIUM_EMPHASIS;
		// Each ButtonPanel wraps a password screen or an account task. The disable-account button
		// is given low emphasis, setting it apart from the two medium ones.
		ChangePasswordScreen2 changePassword = new ChangePasswordScreen2();
		ButtonPanel button = new ButtonPanel(this, emphasis, changePassword);
		root.addChild(button);
		ResolvePasswordConflictScreen resolveConflict = new ResolvePasswordConflictScreen();
		button = new ButtonPanel(this, emphasis, resolveConflict);
		root.addChild(button);
		DisableAccountTask disableAccount = new DisableAccountTask();
		button = new ButtonPanel(this, TextDisplayable.Emphasis.LOW_EMPHASIS, disableAccount);
		root.addChild(button);
		// The snackbar's "Edit" text matches the action that handleUnknownAction maps to
		// EditProfileScreen.
		this.showSnackbarTx("Edit", "fab_edit");
		return root;
	}

	@Override
	public void onRefreshResult(Object result) {
		RecordMessages.openLink(result);
	}

	@Override
	public boolean isStaticTree(ViewItem item) {
		return true;
	}

	@Override
	public boolean getRefreshable() {
		return true;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	/**
	 * Called through PatientUpdateListener while the screen is registered, so a patient change
	 * refreshes the labels.
	 */
	@Override
	public void onCompleted() {
		this.populateFields();
	}
}
