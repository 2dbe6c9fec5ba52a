/*
 * PIN entry screen for a user id given in the intent. PinLogon.logonWithPin turns the PIN into
 * credentials, and LogonManager2 then logs on with them on a background task. The screen closes
 * when no credentials are returned, when the user cancels, or when the task returns RESET_STATE.
 */
package px.mw.android.screen.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.widget.PxPasswordField;
import app.clinical.Callable;
import app.clinical.CallbackAction;
import app.clinical.Logger;
import app.clinical.LogonManager2;
import app.clinical.PinLogon;
import app.clinical.SecureTextBuffer;
import app.clinical.StateResetMode;
import app.clinical.ValueListener;

public class PinLoginActivity extends OfflineAwareActivity implements ValueListener {

  /**
   * Replaced in onCreateImpl by the intent extra, which is null if the extra is missing.
   */
  private String userId = "";

  /**
   * Passes the user id as an extra and opens a new instance while keeping the back stack.
   */
  public static void startPinLogin(BaseActivity callingActivity, String userId) {
    Intent intent = new Intent(callingActivity, PinLoginActivity.class);
    intent.putExtra("px.mw.android.pin_login.user_id", userId);
    callingActivity.startActivityNewInstanceMaintainingBackStack(intent);
  }
  
  private void authenticatePin() {
    char[] pin = ((PxPasswordField)findView(R.id.pxspinloginactivityactivity_pin_field)).getPassword();
    final SecureTextBuffer credentials = PinLogon.logonWithPin(userId, pin);
    
    // No credentials means no logon attempt, and the screen closes.
    if (credentials == null) {
      onBackPressed();
    }
    else {
      BaseActivity.runSlowTaskIfNotAlreadyRunning(new CallbackAction(getString(R.string.pxsloginactivity_authenticating), new Callable() {
        @Override
        public StateResetMode run() {
          // The returned mode is passed on to taskCompletedImpl as the task result.
          return LogonManager2.logon(credentials);
        }
      }), getFragmentManager(), "px.mw.android.auth_authenticate");
    }
  }

  @Override
  public void onReceived(String actionCommand) {
    if (actionCommand.equals(getString(R.string.pxspinloginactivityactivity_button_login))) {
      authenticatePin();
    }
    else if (actionCommand.equals(getString(R.string.pxspinloginactivityactivity_button_cancel))) {
      onBackPressed();
    }
    else {
      Logger.logWarning("Unexpected actionCommand " + actionCommand);
    }
  }
  
  @Override
  protected boolean allowLockout() {
    return false;
  }

  @Override
  public void onCreateImpl(Bundle inSavedInstanceState) {
    Intent intent = getIntent();
    // Read from the intent on every creation, including re-creation, since nothing is saved to the
    // bundle.
    userId = intent.getStringExtra("px.mw.android.pin_login.user_id");
    
    // Numeric password input for PIN
    PxPasswordField pinField = (PxPasswordField)findViewById(R.id.pxspinloginactivityactivity_pin_field);
    // Numeric keyboard with masked digits for the PIN.
    pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
  }
  
  @Override
  public boolean shouldShowUpdateDialog() {
    return false;
  }
  
  @Override
  public boolean taskCompletedImpl(Object inResult, String inTaskCompletedTag) {
    boolean handled = true;

    if (inTaskCompletedTag.equals("px.mw.android.auth_authenticate")) {
      // Any other mode keeps the PIN screen open.
      if ((StateResetMode)inResult == StateResetMode.RESET_STATE) {
        onBackPressed();
      }
    }
    else {
      handled = false;
    }
    
    return handled;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.pxspinloginactivity;
  }
}
