/*
 * Collects a verification code for a pending contact change and hands it to a request supplied by
 * the caller. When shown, the screen may ask the server for a code through sendCode, and the reply
 * picks the prompt text. The user enters digits and presses Next, which stores the code in
 * onVerify and runs it in the background. The response goes to onResult, whose enabled flag and
 * text then decide whether the screen closes, shows a message or stays open for another try.
 */
package app.clinical;

public class VerificationScreen extends Screen
{
  /**
   * attempts is set to 1 or 2 by updateVerificationType from the verifier's enabled flag, and 2
   * makes canSkipVerification true; verificationType holds the number that sendVerificationCode
   * returned.
   */
  private int attempts = 0;
  private int verificationType = 0;

  private TextInputState verifier = null;
  private String          code = "";

  private ValueHolder onVerify = null;
  private LabelledOption onResult = null;
  
  private TextInputField codeField = null;
  private StyledText messageLabel = null;

  public VerificationScreen(TextInputState verifier, ValueHolder onVerify, LabelledOption onResult)
  {
    setTitleFormatted("Verification");

    this.verifier = verifier;
    this.onVerify = onVerify;
    this.onResult = onResult;
  }

  private String getMessageText()
  {
    // Type 2 asks for an email code and type 3 for an SMS code; 0, 1 and any other value get the
    // generic prompt.
    switch(verificationType)
    {
      case 2:
        return Localizer.translateSimple("An email has been sent to you with a code, please enter the code here");
      case 3:
        return Localizer.translateSimple("An SMS has been sent to you with a code, please enter the code here");
      default:
        return Localizer.translateSimple("Please enter your verification code here");
    }
  }
  
  private void submitCode()
  {
    Consumer afterVerify = new Consumer()
    {
      @Override
      public void accept(Object response)
      {
        // onResult runs first so that its flag and text reflect this response. On success with no
        // text the screen closes, on success with text an info dialog shows, and on failure any
        // text is shown while the screen stays open.
        onResult.accept(response);
        
        boolean success = onResult.isEnabled();
        String message = onResult.getText();
        
        if (success)
        {
          if (StringUtils.isEmpty(message))
            popOrFinish();
          else
            showMessageDialog(Localizer.translateSimple("Info"), message);
        }
        else
        {
          if (!StringUtils.isEmpty(message))
            Dialogs.showLegacyDefaultKeyed(message);
        }
      }
    };
    
    // The code must be set on onVerify before it runs, because the request reads it from there.
    onVerify.setValue(code);
    BackgroundTasks.execute(onVerify, afterVerify,  "Post verification task");
  }

  public static void show(TextInputState verifier, ValueHolder onVerify, LabelledOption onResult)
  {
    VerificationScreen screen = new VerificationScreen(verifier, onVerify, onResult);
    ScreenRouter.openScreen(screen);
  }

  private void updateVerificationType()
  {
    if (verifier.isEnabled())
    {
      attempts = 1;
    }
    else
    {
      attempts = 2;
    }
  }

  private boolean canSkipVerification()
  {
    // True when the verifier is not enabled (attempts 2) or not yet modified; hideFabButton then
    // requests a code automatically.
    return attempts==2 || !verifier.isModified();
  }

  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    
    updateVerificationType();
    
    // Automatically get a code if needed
    if (canSkipVerification())
    {
      sendCode();
    }
  }

  public String getCode()
  {
    return code;
  }

  @Override
  protected boolean isValid()
  {
    boolean ok = super.isValid();

    if (ok)
    {
      if (StringUtils.isEmpty(code))
      {
        Dialogs.setErrorLocalized(codeField, "You must enter the verification code that was sent to you");
        ok = false;
      }
    }

    return ok;
  }

  @Override
  public boolean handleUnknownAction(final String action)
  {
    boolean handled = true;
    if (action.equals("Next"))
    {
      if (isValid())
      {
        submitCode();
      }
    }
    else if (action.equals("Resend Code"))
    {
      sendCode();
    }
    else
    {
      handled = false;
    }
    return handled;
  }
  
  public void setCode(String code)
  {
    this.code = code;
  }

  public void sendCode()
  {
    // Clears any previous code so that an old one is never submitted after a new send.
    code = "";
    codeField.clearText();

    final String text = verifier.getText();
    final String notes = verifier.getNotes();
    BackgroundTasks.execute(new Provider<Integer>()
    {
      @Override
      public Integer get()
      {
        return new Integer(AccountRequests.sendVerificationCode(text, notes, ""));
      }
    } , new Consumer<Integer>()
    {
      @Override
      public void accept(Integer type)
      {
        verificationType = type.intValue();
        messageLabel.setText(getMessageText());
        // A type of 1 leaves the verifier unmodified, and any other type marks it modified; for
        // example, 3 after an SMS is sent.
        verifier.setModified(verificationType != 1);
      }
    } , "Send verification code");
  }
  
  @Override
  public ViewItem createLayout()
  {
    LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

    messageLabel = createBodyLabel(getMessageText());
    messageLabel.setMaxLines(0);
    messageLabel.setStyle(StyledText.TextStyle.BODY_GREY);
    panel.addChild(messageLabel);

    codeField = createToggleTx(false, "Verification code");
    codeField.setKeyboard(KeyboardLayout.NUMBERS);
    // Only digits are accepted; the "Code" source property matches getCode and setCode.
    codeField.setValidRegexp ("[0-9]*");
    codeField.setSourceProperty("Code");
    panel.addChild(codeField);

    panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Resend Code"));

    setFloatingActionButtonTx("Next");

    return panel;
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
  public void onRefreshResult(Object responseData)
  {
  }
}
