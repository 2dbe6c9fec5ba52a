/*
 * Account-creation wizard. The constructor fills device details into SignupParams and adds pages
 * in order. With a code, the pages are CreateAccountScreen4, terms, T&C, privacy policy and
 * summary. Without a code, they are CreateAccountScreen2, the same three, a verification page,
 * then the summary. startRegistration chooses the mode from two feature flags and offers a choice
 * when both are set. refresh updates whichever page is current, and once the wizard finishes,
 * credentials passed to setCredentials are used for a background logon.
 */
package app.clinical;

public final class SignupScreen extends Wizard implements Refreshable
{
  private SignupParams signupParams = new SignupParams();
  private TextInputState verificationState = new TextInputState();
  private CreateAccountScreen3 termsPage = new CreateAccountScreen3();
  private CreateAccountScreen privacyPage = new CreateAccountScreen();
  private SecureTextBuffer signedInCredentials = null;
  private VerificationScreen verificationPage = null;

  public SignupScreen(boolean requireCode)
  {
    super(true);

    setBackButtonGoesToPreviousPage(true);

    SignupDetails personal = signupParams.getSignupDetails();

    // The install id and OS name are put into the signup details before any page is added.
    String providerId = AppState.getInstallId();
    personal.setProviderId(providerId);

    String os = AppState.getOsName();
    personal.setDeviceType(os);

    if (requireCode)
       addPage(new CreateAccountScreen4());
    else
       addPage(new CreateAccountScreen2());

    // Every page passes through the addPage override, so each one gets the "Create Account" title.
    addPage(termsPage);

    String tcUrl = SignUpUtil.getTermsOfUseUrl();
    addPage(new TermsAgreementScreen("Terms and Conditions", tcUrl, false));

    String privacyUrl = SignUpUtil.getPrivacyPolicyUrl();
    addPage(new TermsAgreementScreen("Privacy Policy", privacyUrl, false));

    // Only the no-code path has a verification page, so verificationPage stays null when
    // requireCode is true.
    if (requireCode == false)
       addVerificationPage();

    addPage(privacyPage);
  }

  private void addVerificationPage()
  {
    verificationState.setEnabled(true);
    // The state starts modified, so verifyCode does not send a code until that flag has been
    // cleared.
    verificationState.setModified(true);

    ValueHolder<ServerResponse> holder = new ValueHolder<ServerResponse>()
    {
      // Runs the verification-code check request with values taken from signupParams and the
      // entered code; its response goes to the option below.
      public ServerResponse get()
      {
        String forename = signupParams.getPatientName();
        String dob = signupParams.getPatientId();

        String code = getValue();
        signupParams.setForename(code);

        CheckVerificationCodeRequest request = new CheckVerificationCodeRequest(forename, dob, code);
        return ApiClient.send(request);
      }
    };

    LabelledOption<ServerResponse> option = new LabelledOption<ServerResponse>()
    {
      @Override
      public void accept(ServerResponse response)
      {
        // The option is disabled while the response is judged and re-enabled only when the code is
        // valid.
        setEnabled(false);

        if (ServerResponse.isSuccessful(response) == false)
        {
          Dialogs.showLegacyShort("There was an error checking whether the verification code is valid. Please try again later.");
        }
        else
        {
          CheckVerificationCodeRequest request = (CheckVerificationCodeRequest)response.getPayload();
          int rc = request.getErrorCode();

          // An error code of -1 means valid. Any other code is turned into a message and shown to
          // the user.
          boolean valid = (rc == -1);
          if (valid)
          {
             setEnabled(true);
          }
          else
          {
             String message = ErrorMessages.getErrorMessage(rc);

             Dialogs.showLongMessage(message);
          }

        }
      };
    };

    verificationPage = new VerificationScreen(verificationState, holder, option);
    addPage(verificationPage);
  }

  private void verifyCode()
  {
    String forename = signupParams.getPatientName();
    String dob = signupParams.getPatientId();
    // The patient name and id are copied into the verification state before the modified check.
    verificationState.setValues(forename, dob);

    if ((verificationState.isModified()) == false)
       verificationPage.sendCode();
  }

  public static void startRegistration(Object source)
  {
    boolean allowNoCode = ClientProperties.isFlagSet(FeatureFlag.AIRMID_ALLOW_REGISTRATION_WITHOUT_CODE);
    boolean allowWithCode = ClientProperties.isFlagSet(FeatureFlag.AIRMID_ALLOW_REGISTRATION_WITH_CODE);

    // With both flags set the user chooses between the two modes. With neither, only a warning is
    // logged and no wizard opens.
    if ((allowNoCode) && (allowWithCode))
    {
      CommandQueue2 queue = new CommandQueue2();
      queue.enqueue("I have a signup code", new Runnable(){public void run() {SignupScreen.launchSignup(true);}});
      queue.enqueue("Create account without code", new Runnable(){public void run(){SignupScreen.launchSignup(false);}});
      queue.dispatch(source);
    }
    else if (allowNoCode)
    {
       launchSignup(false);
    }
    else if (allowWithCode)
    {
       launchSignup(true);
    }
    else
    {
       Logger.logWarning("New registration turned on but not allowing with / without codes.");
    }
  }

  public static void launchSignup(boolean requireCode)
  {
     SignupScreen screen = new SignupScreen(requireCode);
     screen.start();
  }

  public void hideFabButton()
  {
     super.hideFabButton();
     // This wizard registers as its own screen-change listener.
     setScreenChangeListener(this);
  }

  public void showFabButton()
  {
     // reset() runs before the base class shows the button.
     reset();
     super.showFabButton();
  }

  public Patient getPatient()
  {
     return signupParams.getPatient();
  }

  @Override
  public Runnable getRunnableToRunAfterFinishScreen()
  {
     // Without credentials the base behaviour is used. With credentials, logon runs in the
     // background, and a DO_NOT_RESET_STATE result shows the logon screen with a message.
     if (signedInCredentials != null)
       return new Runnable()
       {
         public void run()
         {
           Provider<StateResetMode> provider = new Provider<StateResetMode>()
           {
             public StateResetMode get()
             {
                 StateResetMode rc = LogonManager2.logon(signedInCredentials);
                 return rc;
             }
           };

           Consumer<StateResetMode> onResult = new Consumer<StateResetMode>()
           {
             public void accept(StateResetMode rc)
             {
               if (rc == StateResetMode.DO_NOT_RESET_STATE)
                  LogonManager2.showLogonWithMessage();
             }
           };

           BackgroundTasks.execute(provider, onResult, "Authenticating after signup");
         }
       };
     else
       return super.getRunnableToRunAfterFinishScreen();
  }

  public SignupParams getSignupParams()
  {
     return signupParams;
  }
  public void refresh()
  {
      // Each page is compared by identity with the page fields, so only the current page is
      // refreshed.
      Screen currentPage = getCurrentPage();

      if (currentPage == termsPage)
         termsPage.updateWelcomeText();

      if (currentPage == privacyPage)
         privacyPage.showSummary();

      if (currentPage == verificationPage)
         verifyCode();
  }

  /**
   * Returns the same page it was given, so calls can be chained.
   */
  public <T extends Screen>  T addPage(final T page)
  {
      super.addPage(page);
      page.setTitleFormatted("Create Account");
      return page;
  }

  public void setCredentials(SecureTextBuffer buffer)
  {
     // Read by getRunnableToRunAfterFinishScreen to decide whether to log on after the wizard
     // finishes.
     signedInCredentials = buffer;
  }
/**
 * Always returns false.
 */
public boolean isBackAllowed()
{
  return false;
}
}
