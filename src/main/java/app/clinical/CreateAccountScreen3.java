package app.clinical;

import java.util.Arrays;

/**
 * Screen on which the patient chooses the username and password for a new account.
 */
public final class CreateAccountScreen3 extends Screen {

   /**
    * This is the value that gets validated and checked with the server. In this class it is only
    * assigned through setUsername.
    */
   private String username = "";

   private StyledText welcomeLabel = null;
   private TextInputField usernameField = null;
   private PasswordField passwordField = null;
   private PasswordField confirmPasswordField = null;

   public CreateAccountScreen3() {
      setTitleFormatted("Create Account");
   }

   /**
    * Checks whether the username the patient has entered is already in use.
    * If it is the username will not be accepted and an error will be displayed on the GUI.
    * If it is not in use then we will continue with the account creation process.
    */
   private void checkUsernameAvailable() {
      // The availability request runs as a background task. Only a successful reply that reports
      // the name as free goes on to createAccount.
      BackgroundTasks.execute(new Provider<ServerResponse>() {
         @Override
         public ServerResponse get() {
            return ApiClient.send(new CheckUsernameRequest(username));
         }
      }, new Consumer<ServerResponse>() {
         @Override
         public void accept(ServerResponse reply) {
            if (!ServerResponse.isSuccessful(reply)) {
               Dialogs.showLegacyShort("There was an error checking whether this username is available. Please try again later.");
            }
            else {
               // The reply payload is the request object itself, with its availability filled in.
               CheckUsernameRequest request = (CheckUsernameRequest)reply.getPayload();
               if (!request.isAvailable()) {
                  usernameField.setErrorText(Localizer.translateSimple("This username is already in use."));
               }
               else {
                  createAccount();
               }
            }
         }
      }, "Checking username available");
   }

   private void createAccount() {
      // The parent screen must be a SignupScreen, or this cast fails.
      SignupParams signupParams = ((SignupScreen)getParentScreen()).getSignupParams();
      char[] password = passwordField.getPassword();
      String passwordStr = new String(password);
      // The username is stored through setSurname. The password is stored twice, through setCode
      // and in the signup details, and both copies must stay in step.
      signupParams.setSurname(username);
      signupParams.setCode(passwordStr);
      signupParams.getSignupDetails().setPwdPlain(passwordStr);
      onResume();
      popOrFinish();
   }

   @Override
   public boolean onButtonPressed(String text) {
      // Next is always consumed, even when validation fails and nothing is sent.
      if (text.equals("Next")) {
         if (isValid()) {
            checkUsernameAvailable();
         }
         return true;
      }
      return super.onButtonPressed(text);
   }

   /**
    * Returns the username entered by the patient.
    * @return the username entered by the patient.
    */
   public String getUsername() {
      return username;
   }

   /**
    * Validates the signupparams entered before server communication is made.
    * @return true if the validation passes, false otherwise.
    */
   @Override
   protected boolean isValid() {
      // Every check runs even after one fails, so all field errors show at once.
      boolean isValid = super.isValid();

      String usernameValidationMessage = CredentialValidator.validateUsername(username);
      boolean isUsernameValid = StringUtils.isBlank(usernameValidationMessage);
      if (!isUsernameValid) {
         usernameField.setErrorText(usernameValidationMessage);
         isValid = false;
      }

      char[] passwordCharArray = passwordField.getPassword();
      char[] confirmedPasswordCharArray = confirmPasswordField.getPassword();

      String passwordValidationMessage = CredentialValidator.validatePassword(new String(passwordCharArray));
      boolean isPasswordValid = StringUtils.isBlank(passwordValidationMessage);
      // The match check runs only when the password itself is valid, so at most one password error
      // shows.
      if (!isPasswordValid) {
         passwordField.setErrorText(passwordValidationMessage);
         isValid = false;
      }
      // check this way so that it compares the char arrays not just object referers
      else if (!Arrays.equals(passwordCharArray, confirmedPasswordCharArray)) {
         confirmPasswordField.setErrorText(Localizer.translateSimple("The two passwords must match."));
         isValid = false;
      }
      return isValid;
   }

   /**
    * Updates the welcome label with the current patient name.
    */
   public void updateWelcomeText() {
      // Needs a SignupScreen parent that already holds a patient, and createLayout must have run.
      String patientName = ((SignupScreen)getParentScreen()).getPatient().getNameValue();
      welcomeLabel.setText(Localizer.formatObjectInContext("Welcome to Airmid, {0}. Please enter the username and password you will use when logging in.", "Param is patient name", patientName));
   }

   /**
    * Sets the patient username.
    * @param username patients username
    */
   public void setUsername(String username) {
      this.username = username;
   }

   @Override
   protected ViewItem createLayout() {
      LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

      // The fields are created only here. Methods that use them must not run before createLayout.
      welcomeLabel = panel.addChild(createTextWithLines(0));
      welcomeLabel.setStyle(StyledText.TextStyle.BODY_GREY);
      usernameField = panel.addChild(createToggleTx(false, "Username"));
      usernameField.setSourceProperty("Username");
      usernameField.setWordSuggestionsEnabled(false);
      usernameField.setMandatory(true);
      passwordField = panel.addChild(createPasswordFieldTx("Password"));
      confirmPasswordField = panel.addChild(createPasswordFieldTx("Confirm password"));
      setFloatingActionButtonTx("Next");
      return panel;
   }
}
