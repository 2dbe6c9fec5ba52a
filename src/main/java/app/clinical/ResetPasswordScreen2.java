/*
 * Second step of a password reset, where the user types the code sent to them. openCodeEntry opens
 * the screen for a username and code type. Submit Code checks the code through a background task
 * and, when it is valid, hands the username and code on to ResetPasswordScreen. Resend Code asks
 * for a new code for the same username. Back navigation is turned off.
 */
package app.clinical;

public class ResetPasswordScreen2 extends Screen
{
  private String username = "";
  private String code = "";
  private int codeType = -1;

  private TextInputField codeField = null;

  public ResetPasswordScreen2()
  {
    super();
    this.setTitleFormatted("Reset Password");
  }

  /**
   * Type 2 means the code went to the account's email address and type 3 to its mobile number; any
   * other value, including the default -1, gives a generic prompt.
   */
  private String getInstructionText()
  {
    if (codeType == 2)
    {
      return Localizer.translateSimple("Providing the username entered is valid, a code will have been sent to the email address recorded against that account. Please enter this code here.");
    }
    else if (codeType == 3)
    {
      return Localizer.translateSimple("Providing the username entered is valid, a code will have been sent to the mobile number recorded against that account. Please enter this code here.");
    }
    else
    {
      return Localizer.translateSimple("Please enter your code here.");
    }
  }

  /**
   * The fields are set before the screen is opened, because createLayout reads codeType for the
   * instruction text.
   */
  public static void openCodeEntry(
    String username,
    int codeType)
  {
    ResetPasswordScreen2 screen = new ResetPasswordScreen2();
    screen.username = username;
    screen.codeType = codeType;
    ScreenRouter.openScreen(screen);
  }

  /**
   * An empty code marks the field with an error and sends nothing. Otherwise the confirm request
   * runs through BackgroundTasks, and the callback moves on only for a valid code; any other
   * result leaves the user here to retry or resend.
   */
  private void submitCode()
  {
    if (StringUtils.isEmpty(code))
    {
      FieldValidator.create(code, codeField).setLocalisedError("You must enter the code.");
      return;
    }

    Provider<ServerResponse> provider = new Provider<ServerResponse>()
    {
      @Override
      public ServerResponse get()
      {
        PasswordResetConfirmRequest service = new PasswordResetConfirmRequest(username, code);
        return ApiClient.send(service);
      }
    };

    Consumer<ServerResponse> callback = new Consumer<ServerResponse>()
    {
      @Override
      public void accept(ServerResponse r)
      {
        if (PasswordResetResults.isCodeValid(r))
        {
          ResetPasswordScreen.openFor(username, code);
        }
      }
    };

    BackgroundTasks.execute(
      provider, 
      callback,
      "Submitting reset password verification code");  
  }

  @Override
  public boolean isBackAllowed()
  {
    return false;
  }

  public String getCode()
  {
    return code;
  }

  @Override
  public boolean handleUnknownAction(String action)
  {
    if (action.equals("Submit Code"))
    {
      submitCode();
    }
    else if (action.equals("Resend Code"))
    {
      PasswordResetScreen.sendPasswordResetRequest(username);
    }
    else
    {
      return false;
    }
    return true;
  }

  @Override
  public void onRefreshResult(Object result)
  {
  }

  @Override
  public Object fetchRefreshData()
  {
    return null;
  }

  @Override
  public boolean getRefreshable()
  {
    return false;
  }

  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return null;
  }

  public void setCode(String code)
  {
    this.code = code;
  }

  @Override
  public ViewItem createLayout()
  {
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    panel.addChild(createTextLines(getInstructionText(), 0));
    codeField = createToggleTx(false, "Code");
    codeField.setSourceProperty("Code");
    panel.addChild(codeField);
    panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Submit Code"));
    panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Resend Code"));
    return panel;
  }
}
