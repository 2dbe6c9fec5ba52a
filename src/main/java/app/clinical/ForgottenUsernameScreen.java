/*
 * Form that lets a user ask for a forgotten username by entering first name, surname, date of
 * birth, email and mobile number. Each field is bound by property name to a getter and setter pair
 * on this screen. The Submit action validates the entries and then calls submit, which sends the
 * account request in the background and shows a message chosen by the returned code. Field
 * visibility is reapplied from access rules each time the fab button is hidden, and back
 * navigation and refresh are turned off.
 */
package app.clinical;

public class ForgottenUsernameScreen
  extends Screen
{
  private String emailAddress = "";
  private String mobileNumber = "";
  private DateTime dob = null;
  private String firstName = "";
  private String surname = "";
  private TextInputField firstNameField = null;
  private TextInputField surnameField = null;
  private DatePicker2 dobField = null;
  private TextInputField emailField = null;
  private TextInputField mobileField = null;
  
  public ForgottenUsernameScreen()
  {
    setTitleFormatted("Forgotten Username");
  }
  
  /**
   * Creates a text field with the caption, binds it to the named property and appends it to the
   * panel. The binding must match a getter and setter pair, for example FirstName maps to
   * getFirstName and setFirstName.
   */
  private TextInputField addField(LayoutContainer panel, String caption, String binding)
  {
    TextInputField tx = createToggleTx(false, caption);
    tx.setSourceProperty(binding);
    panel.addChild(tx);
    return tx;
  }
  
  public static void open()
  {
    ForgottenUsernameScreen screen = new ForgottenUsernameScreen();
    ScreenRouter.openScreen(screen);
  }
  
  private void submit()
  {
    // The request runs in the background and the consumer receives its integer code afterwards.
    // The five fields are read when the task runs, so they hold the values that were just
    // validated.
    BackgroundTasks.execute(new Provider<Integer>()
    {
      @Override
      public Integer get()
      {
        return Integer.valueOf(AccountRequests.requestUsername(ForgottenUsernameScreen.this.emailAddress, ForgottenUsernameScreen.this.mobileNumber, ForgottenUsernameScreen.this.dob, ForgottenUsernameScreen.this.firstName, ForgottenUsernameScreen.this.surname));
      }
    }, new Consumer<Integer>()
    {
      @Override
      public void accept(Integer result)
      {
        int res = result.intValue();
        // Code 2 shows the email wording and code 3 shows the mobile wording. Any other code shows
        // nothing.
        if (res == 2) {
          ForgottenUsernameScreen.this.showErrorDialog("Forgotten Username", "If the details you have entered match to an account, your username will be emailed to you. Alternatively, you can check or change your username directly through your care provider.");
        } else if (res == 3) {
          ForgottenUsernameScreen.this.showErrorDialog("Forgotten Username", "If the details you have entered match to an account, your username will be sent to your mobile number. Alternatively, you can check or change your username directly through your care provider.");
        }
      }
    }, "PxSPatForgottenUsername.submit()");
  }
  
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    // Demo mode hides only the first name field. The email and mobile fields follow their own
    // access checks, whatever the demo state.
    boolean isDemo = AccessRules.isOnlineDemo();
    
    this.firstNameField.setVisible(!isDemo);
    
    this.emailField.setVisible(AccessRules.hasRecordedReadings());
    this.mobileField.setVisible(AccessRules.hasRecordedUnits());
  }
  
  public DateTime getDob()
  {
    return this.dob;
  }
  
  public String getEmailAddress()
  {
    return this.emailAddress;
  }
  
  public String getFirstName()
  {
    return this.firstName;
  }
  
  public String getMobileNumber()
  {
    return this.mobileNumber;
  }
  
  public String getSurname()
  {
    return this.surname;
  }
  
  @Override
  protected boolean isValid()
  {
    // Base validation runs first, and if it fails the field checks are skipped.
    if (!super.isValid()) {
      return false;
    }
    // Each value is paired with its field so that the shared registration check can judge all five
    // entries. Hidden fields are passed in too.
    FieldValidator em = FieldValidator.create(this.emailAddress, this.emailField);
    FieldValidator mn = FieldValidator.create(this.mobileNumber, this.mobileField);
    FieldValidator mdob = FieldValidator.create(this.dob, this.dobField);
    FieldValidator mfn = FieldValidator.create(this.firstName, this.firstNameField);
    FieldValidator msn = FieldValidator.create(this.surname, this.surnameField);
    
    return AccountRequests.validateRegistration(em, mn, mdob, mfn, msn);
  }
  
  @Override
  public boolean handleUnknownAction(String action)
  {
    // Submit is consumed even when validation fails, so it returns true either way. Any other
    // action returns false.
    if (action.equals("Submit"))
    {
      if (isValid()) {
        submit();
      }
      return true;
    }
    return false;
  }
  
  public void setDob(DateTime dob)
  {
    this.dob = dob;
  }
  
  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }
  
  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }
  
  public void setMobileNumber(String mobileNumber)
  {
    this.mobileNumber = mobileNumber;
  }
  
  public void setSurname(String surname)
  {
    this.surname = surname;
  }
  
  @Override
  public ViewItem createLayout()
  {
    // The fields are created and stored here, so hideFabButton and isValid depend on createLayout
    // having run first.
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    this.firstNameField = addField(panel, "First name", "FirstName");
    this.surnameField = addField(panel, "Surname", "Surname");
    this.dobField = createDatePickerTx(DatePicker2.PickerMode.DATE, "Date of birth");
    this.dobField.setSourceProperty("Dob");
    this.dobField.setSelectYearFirst(true);
    panel.addChild(this.dobField);
    this.emailField = addField(panel, "Email address", "EmailAddress");
    this.mobileField = addField(panel, "Mobile number", "MobileNumber");
    // The button text matches the Submit action handled in handleUnknownAction.
    panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Submit"));
    
    return panel;
  }
  
  @Override
  public Object fetchRefreshData()
  {
    return null;
  }
  
  @Override
  public boolean isBackAllowed()
  {
    return false;
  }
  
  @Override
  public boolean getRefreshable()
  {
    return false;
  }
  
  @Override
  public void onRefreshResult(Object result) {}
  
  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    // Returns null rather than a list of toolbar entries.
    return null;
  }
}
