/*
 * Shows the signup details held by the parent SignupScreen and creates the account on the "Create
 * Account" action. The parent must be a SignupScreen, because showSummary, createAccount and
 * saveCredentials cast getParentScreen to it. createAccount runs callCreateAccount through
 * BackgroundTasks. Its consumer then shows an error for the reply's code, or stores the
 * credentials, hands them to the parent and pops this screen. showSummary writes into summaryText,
 * so it only works after createLayout has created that field.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import app.clinical.StyledText.TextStyle;

/**
 * Summary screen for user to check details are correct, before confirming and
 * thus creating their account
 */
public final class CreateAccountScreen extends Screen {
		
	/**
	 * Stays null until createLayout runs; showSummary fills it later.
	 */
	private StyledText summaryText = null;
	
	public CreateAccountScreen() {
		setTitleFormatted("Create Account");
	}

	private void createAccount() {
		SignupScreen parent = (SignupScreen) getParentScreen();
		final SignupParams params = parent.getSignupParams();
		BackgroundTasks.execute(new Provider<PatientSignUpReply>() {
			@Override
			public PatientSignUpReply get() {
				return callCreateAccount(params);
			}
		}, new Consumer<PatientSignUpReply>() {
			@Override
			public void accept(PatientSignUpReply reply) {
				// A null reply means the send failed and callCreateAccount has already shown a
				// message, so nothing more happens.
				if (reply == null) {
					return;
				}

				int status = reply.getErrorCode();
				// An error code of -1 means success; SignUpUtil turns any other value into the
				// message shown.
				if (status != -1) {
					Dialogs.showLongMessage(SignUpUtil.getSignUpErrorMessage(status));
				} else {
					// Successfully signed up, so set the credentials
					String username = params.getSurname();
					String password = params.getCode();
					saveCredentials(username, password);
				}
			}
		}, "Creating Airmid account");
	}

	private void saveCredentials(final String username, final String code) {
		SessionManager.getPlatform().setUsername(username);
		AppState.getSettings().setAccountCreated(true);
		// The code goes in as a char array, and the buffer is handed to the parent SignupScreen
		// before this screen pops.
		SecureTextBuffer buffer = SecureTextBuffer.create(username, code.toCharArray(), null);
		SignupScreen parent = (SignupScreen) getParentScreen();
		parent.setCredentials(buffer);
		popOrFinish();
	}

	private PatientSignUpReply callCreateAccount(SignupParams obj) {
		Patient p = obj.getPatient();
		SignupDetails loginDetails = obj.getSignupDetails();
		MultiValueMap<Integer, String> lookupFields = obj.getLookup();

		PatientSignUpRequest req = new PatientSignUpRequest(p, loginDetails, lookupFields);
		ServerResponse resp = ApiClient.send(req);
		// Any non-zero status is treated as a connection failure; the payload is cast to
		// PatientSignUpReply only when the status is 0.
		if (resp.getStatus() != 0) {
			Dialogs.showLegacyShort("There was an error creating your account. Please check you are online and try again.");
			return null;
		} else {
			return (PatientSignUpReply) resp.getPayload();
		}
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Create Account")) {
			createAccount();
			return true;
		} else {
			// Any other action goes to the base screen.
			return super.handleUnknownAction(action);
		}
	}

	public void showSummary() {
		SignupScreen parent = (SignupScreen) getParentScreen();
		SignupParams spm = parent.getSignupParams();
		Patient p = spm.getPatient();

		String name = p.getCorrespondenceName();
		String username = spm.getSurname();
		String dob = p.getDobString();
		String gender = p.getGenderDisplay();
		String emailAddress = p.getEmail();
		String mobileNumber = p.getCoreValue();
		String verificationCode = spm.getForename();

		StringBuilder sb = StringBuilders.newBuilder();
		// Each entry is a localized label and its value, with a blank line ("\r\n\r\n") between
		// entries.
		StringUtils.appendLabelled(sb, Localizer.translateInContext("Name", "Patient name"), name, "\r\n\r\n");
		StringUtils.appendLabelled(sb, Localizer.translateSimple("Username"), username, "\r\n\r\n");
		StringUtils.appendLabelled(sb, Localizer.translateSimple("Date of Birth"), dob, "\r\n\r\n");
		StringUtils.appendLabelled(sb, Localizer.translateSimple("Gender"), gender, "\r\n\r\n");
		StringUtils.appendLabelled(sb, Localizer.translateSimple("Email Address"), emailAddress, "\r\n\r\n");
		StringUtils.appendLabelled(sb, Localizer.translateSimple("Mobile Number"), mobileNumber, "\r\n\r\n");
		StringUtils.appendLabelled(sb, Localizer.translateSimple("Verification code"), verificationCode, "\r\n\r\n");

		String summary = StringBuilders.toStringAndWipe(sb);
		summaryText.setText(summary);
	}

	@Override
	protected ViewItem createLayout() {
		LayoutContainer panel = createHorizontalPanel(Orientation.VERTICAL);
		panel.setPadding(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);
		panel.setItemGap(Spacing.MEDIUM_SMALL);	
		
		StyledText headerText = panel.addChild(createTextWithLines("You are about to create an account with the following details. " + 
				"If any of the information is incorrect, then it can be amended from the Profile " + 
				"page within Airmid.", 0));
		headerText.setStyle(TextStyle.BODY_GREY);
		
		// Starts with empty text, which showSummary replaces.
		summaryText = panel.addChild(createTextLines("", 0));
		
		// The button label is the same string handleUnknownAction matches to start account
		// creation.
		setFloatingActionButtonTx("Create Account");
		
		return panel;
	}

}
