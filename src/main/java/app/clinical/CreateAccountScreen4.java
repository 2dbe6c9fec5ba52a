/*
 * Collects a numeric signup code, a surname and a date of birth, and checks them with the server.
 * The Next button validates the form and then runs checkSignupCode. That sends the request on a
 * background task and, on a match, hands the returned patient and the code to the parent
 * SignupScreen's SignupParams before leaving this screen.
 */
package app.clinical;

public final class CreateAccountScreen4 extends Screen {

  private String code = "";
  private String surname = "";
  private DateTime dateOfBirth = DateTime.empty();

  public CreateAccountScreen4() {
    setTitleFormatted("Create Account");
  }

  /**
   * The code is normalized before the request is built, and the same normalized value is what gets
   * stored in the signup details on success.
   */
  private void checkSignupCode() {
    code = StringUtils.normalize(code);
    Provider<ServerResponse> source = new Provider<ServerResponse>() {
      @Override
      public ServerResponse get() {
        return ApiClient.send(new VerifySignupCodeRequest(code, surname, dateOfBirth));
      }
    };
    Consumer<ServerResponse> target = new Consumer<ServerResponse>() {
      @Override
      public void accept(ServerResponse reply) {
        // A failed or missing reply and a reply without a patient each get their own message; only
        // a patient match moves the flow on.
        if (!ServerResponse.isSuccessful(reply)) {
          Dialogs.showLegacyShort(
            "There was an error validating the details entered. Please check that you are online "
              + "and try again.");
        } else {
          VerifySignupCodeRequest request = (VerifySignupCodeRequest) reply.getPayload();
          Patient patient = request.getPatient();
          if (patient == null) {
            Dialogs.showLegacyShort("The details entered are not valid.");
          } else {
            // The parent screen must be a SignupScreen, or this cast throws ClassCastException.
            SignupScreen p = (SignupScreen) getParentScreen();
            SignupParams signupParams = p.getSignupParams();
            signupParams.setPatient(patient);
            SignupDetails details = signupParams.getSignupDetails();
            details.setSignupCode(code);
            popOrFinish();
          }
        }
      }
    };
    String headlineText = "Checking signup code";
    BackgroundTasks.execute(source, target, headlineText);
  }

  @Override
  public boolean handleUnknownAction(String action) {
    // Returns true for Next even when validation fails, so the action counts as handled and
    // nothing more runs.
    if (action.equals("Next")) {
      if (isValid()) {
        checkSignupCode();
      }
      return true;
    }
    return super.handleUnknownAction(action);
  }

  public String getCode() {
    return code;
  }

  public DateTime getDateOfBirth() {
    return dateOfBirth;
  }

  public String getSurname() {
    return surname;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setDateOfBirth(DateTime dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }

  public void setSurname(String surname) {
    this.surname = surname;
  }

  @Override
  protected ViewItem createLayout() {
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    String blurb =
      "Please enter the signup code that was given to you by your healthcare provider. This will "
        + "be used to link your Airmid account to your medical record.";
    panel.addChild(createTextWithLines(blurb, 0)).setStyle(StyledText.TextStyle.BODY_GREY);
    // The number keyboard and the digit-only pattern limit the signup code to the characters 0 to
    // 9.
    TextInputField code = createToggleTx(false, "Signup code");
    code.setKeyboard(KeyboardLayout.NUMBERS);
    code.setValidRegexp("[0-9]*");
    code.setSourceProperty("Code");
    code.setMandatory(true);
    panel.addChild(code);
    TextInputField surname = createToggleTx(false, "Surname");
    surname.setSourceProperty("Surname");
    surname.setMandatory(true);
    panel.addChild(surname);
    DatePicker2 dob = createDatePickerTx(DatePicker2.PickerMode.DATE, "Date of Birth");
    dob.setSourceProperty("DateOfBirth");
    dob.setMandatory(true);
    panel.addChild(dob);
    setFloatingActionButtonTx("Next");
    return panel;
  }
}
