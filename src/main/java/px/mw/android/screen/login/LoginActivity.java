/*
 * Login screen that collects a username and password, or a secret decrypted after a fingerprint
 * match, and runs logon through LogonManager2 on a background task. At creation it hands itself to
 * the LoginCallbacks from LogonManager, loads the stored username and registers listeners on the
 * username and password fields. Dialog results are told apart by tag: positive and negative
 * buttons go to separate handlers. The forgotten-password path chains a confirm dialog, a
 * delete-data dialog and a background check that ends the process when it returns true.
 * Fingerprint listening stops once the username differs from the one loaded at creation.
 */
package px.mw.android.screen.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.File;

import javax.crypto.Cipher;

import px.and.utils.UsernameStore;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxEditText;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.util.AppContextHelper;
import app.clinical.ApiClient;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.AuthenticateUserReply;
import app.clinical.Callable;
import app.clinical.CallbackAction;
import app.clinical.CollectionUtils;
import app.clinical.DataConnectComponent;
import app.clinical.DateTime;
import app.clinical.DialogDismissListener;
import app.clinical.FileStore2;
import app.clinical.FilterChangeListener;
import app.clinical.FingerprintAuth;
import app.clinical.Logger;
import app.clinical.LoginCallbacks;
import app.clinical.LogonManager;
import app.clinical.LogonManager2;
import app.clinical.Organisation;
import app.clinical.PasswordHashes;
import app.clinical.ResultCallback;
import app.clinical.SecureTextBuffer;
import app.clinical.SessionManager;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.ValueListener;

/**
 * Login screen for username/password and fingerprint authentication
 */
public class LoginActivity extends OfflineAwareActivity implements ValueListener, DialogDismissListener, ResultCallback, View.OnKeyListener, FilterChangeListener {

  /**
   * Set at creation from UsernameStore or through setUsername. Used for validation, logon and
   * fingerprint decryption.
   */
  private String username = null;
  /**
   * Starts empty; the login command fills it from the password field just before validation.
   */
  private char[] password = new char[0];
  /**
   * Passed with the username and password into SecureTextBuffer.create on login.
   */
  private char[] smartCardPassword = new char[0];
  private boolean rememberUsername = true;
  /**
   * Username loaded at creation; onFilterChanged compares the current username against it.
   */
  private String savedUsername = null;

  /**
   * Authenticate and if that succeeds then complete password resolution (if any) and logon
   * @param credentials the credentials to use to authenticate the user
   */
  private void authenticate(final SecureTextBuffer credentials) {

    // Tasks with this tag need no follow-up in taskCompletedImpl.
    BaseActivity.runSlowTaskIfNotAlreadyRunning(new CallbackAction(getString(R.string.pxsloginactivity_authenticating), new Callable() {
      @Override
      public Object run() {
        LogonManager2.logon(credentials);
        return null;
      }
    }), getFragmentManager(), "px.mw.android.auth_authenticate");
  }

  /**
   * The username is saved right after the task starts, before the logon result is known. With
   * rememberUsername false an empty string is saved, for example "", so the next load has no name.
   */
  private void login() {
    authenticate(SecureTextBuffer.create(username, password, smartCardPassword));
    // Store the last logged in user if the user chose to remember it
    UsernameStore.save(this, rememberUsername ? username : "");
  }


  /**
   * Handle the negative button of a dialog
   * @param tag the dialog tag
   * @return true if the dialog was handled
   */
  private boolean handleNegativeDialog(String tag) {
    // A negative answer to the last-login audit dialog still goes on to server authentication. The
    // listed tags are consumed with no action, and any other tag returns false.
    boolean result;
    if (tag.equals("px.mw.core.audit_local_login.dialog_last_success_info")) {
      authenticateServer();
    } 
    else if (tag.equals("px.mw.android.login_activity.dialog_forgotten_password") || tag.equals("px.mw.android.login_activity.dialog_confirm_forgotten_password") ||
             tag.equals("px.mw.android.login_activity.dialog_delete_data_info") || tag.equals("px.mw.android.login_activity.dialog_question_go_offline") || 
             tag.equals("px.mw.android.authentication_dialog_test_internet")) {
      // Nothing to do
    } 
    else {
      result = false;
      return result;
    }
    result = true;
    return result;
  }

  private void showDeleteDataDialog() {
    ViewUtils.showDialogWithButtons("px.mw.android.login_activity.dialog_delete_data_info", R.string.pxsloginactivity_forgotten_password_confirm_title, R.string.pxsloginactivity_forgotten_password_delete_data_info, R.string.pxsloginactivity_forgotten_password_delete_data_positive, R.string.pxsloginactivity_forgotten_password_cancel);
  }

  private void showForgottenPasswordDialog() {
    ViewUtils.showDialogWithDuration("px.mw.android.login_activity.dialog_confirm_forgotten_password", R.string.pxsloginactivity_forgotten_password_confirm_title, R.string.pxsloginactivity_forgotten_password_confirm_message,
        R.string.pxsloginactivity_forgotten_password_confirm, R.string.pxsloginactivity_forgotten_password_cancel,
        10L);
  }

  /**
   * Copied into a final local so the task uses the username in effect when it was started.
   */
  private void deleteData() {
    final String currentUsername = username;
    BaseActivity.runSlowTaskIfNotAlreadyRunning(new CallbackAction(getString(R.string.pxsloginactivity_delete_data_progress), new Callable() {
      @Override
      public Object run() {
        File dir = FileStore2.getInstance().getStorageDirectory();
        String dirName = dir.getAbsolutePath();
        // Returns the check result as a Boolean; taskCompletedImpl exits the process when it is
        // true.
        return PasswordHashes.verifyPassword(currentUsername, "data", dirName);
      }
    }), getFragmentManager(), "px.mw.android.delete_data");
  }

  /**
   * Details appear only when the update handler is valid or the approval state is 0. Otherwise the
   * view keeps its layout visibility.
   */
  private void showVersionDetails() {
    // Show the flavour and build time if enabled
    if (ApiClient.getSoftwareUpdateHandler().isValid()) {
      TextView versionText = (TextView)findView(R.id.pxsloginactivity_text_version_details);
      versionText.setText("aihealthPatientChnliveProduction" + "\n" + DateTime.formatTimestamp(1643124661050L));
      versionText.setVisibility(View.VISIBLE);
    }
    // If we have not yet been approved then display build details on login screen
    else if (AppState.getApprovalState() == 0) {
      TextView versionText = (TextView)findView(R.id.pxsloginactivity_text_version_details);
      versionText.setText("Build: " + DateTime.formatTimestamp(1643124661050L));
      versionText.setVisibility(View.VISIBLE);
    }
  }

  private void updateRecentUsersButton() {
    int visibility = View.GONE;
    // Shows the recent-users button only when the card driver reports recent users.
    if (LogonManager2.getCardDriver().hasRecentUsers()) {
      visibility = View.VISIBLE;
    }
    ((PxButton)findView(R.id.pxsloginactivity_button_recent_users)).setVisibility(visibility);
  }

  /**
   * Validate the username and password
   * @return true if validated else false
   */
  private boolean validateInput() {
    // Checks run in order and stop at the first failure, so an empty username with a filled
    // password shows only the missing-username message. validatePassword runs only when both are
    // present, and its outcome does not change the returned true.
    boolean validated;

    // Make sure not null or blank
    if (StringUtils.isEmpty(username)) {
      ViewUtils.showMessageText(getString(R.string.pxsloginactivity_missing_username));
      validated = false;
    }
    else if (CollectionUtils.isNullOrEmptyChars(password)) {
      ViewUtils.showMessageText(getString(R.string.pxsloginactivity_missing_password));
      validated = false;
    }
    else {
      LogonManager.validatePassword(username);
      validated = true;
    }

    return validated;
  }

  @Override
  public void onFilterChanged(DataConnectComponent dataConnect) {
    // Identity comparison against the username view; other components are only logged.
    if (dataConnect == findView(R.id.pxsloginactivity_username_field)) {
      // If the username has changed, stop listening for fingerprints
      if (!username.equals(savedUsername)) {
        stopFingerprintListener();
        ((PxEditText)findView(R.id.pxsloginactivity_username_field)).removeDataListener(this);
      }
    }
    else {
      AppLogger.reportMessage("Unhandled dataConnectI [" + dataConnect + "]");
    }
  }

  @Override
  public void onReceived(String actionCommand) {
    if (actionCommand.equals(getString(R.string.pxsloginactivity_login))) {
      // The field is read on each press, so the password always reflects the current entry.
      password = ((PxPasswordField)findView(R.id.pxsloginactivity_password_field)).getPassword();
      if (validateInput()) {
        login();
      }
    }
    else if (actionCommand.equals(getString(R.string.pxsloginactivity_recent_users))) {
      RecentUsersActivity.start(this);
    }
    else {
      AppLogger.reportMessage("Unexpected actionCommand " + actionCommand);
    }
  }


  @Override
  public void onResult(AuthenticateUserReply result) {
    // The reply is not inspected; receiving it is enough to complete secondary authentication.
    LogonManager.completeSecondaryAuth();
  }

  @Override
  public boolean dialogDismissedImpl(String tag, int action) {
    boolean result;
    // Any other button, such as neutral, is reported as not handled.
    if (action == DialogInterface.BUTTON_POSITIVE) {
      result = handlePositiveDialog(tag);
    }
    else if (action == DialogInterface.BUTTON_NEGATIVE) {
      result = handleNegativeDialog(tag);
    }
    else {
      result = false;
    }
    return result;
  }

  public boolean getRememberUsername() {
    return rememberUsername;
  }


  public String getUsername() {
    return username;
  }

  @Override
  protected boolean allowLockout() {
    // The login screen itself never allows lockout.
    return false;
  }

  @Override
  public String getUsernameForFingerprint() {
    return username;
  }

  /**
   * Display the role selection screen
   * @param orgs the organisations to pass to the role selection screen
   */
  public void showRoleSelection(SmartList<Organisation> orgs) {
    // The organisations travel as an AppContextHelper key rather than as an extra value. finish
    // then removes the login screen from the stack.
    Intent intent = new Intent(this, RoleSelectionActivity.class);
    intent.putExtra("px.mw.android.role_selection.intent_orgs", AppContextHelper.storeObject(orgs));
    startActivityReusingExisingInstanceWindingBackStack(intent);
    finish();
  }

  @Override
  public void hadFingerprintFailure(String errMsg, int errCode) {
    // Listening stops on failure, so the user has to log in another way.
    stopFingerprintListener();
    ViewUtils.logAndShowMessage(PxApplication.getStringById(R.string.pxfingerprinthandler_fingerprint_failure));
  }

  @Override
  public void hadFingerprintSuccess(final FingerprintManagerCompat.AuthenticationResult authenticationResult) {

    // Any failure while decrypting is logged and a failure message is shown. The user stays on
    // this screen.
    try {
      // The cipher unlocked by the fingerprint decrypts the data stored for this username, and the
      // decrypted text becomes the secret for the normal authenticate path.
      Cipher cipher = authenticationResult.getCryptoObject().getCipher();
      final byte[] dataToDecrypt = this.getFingerprintEncryptedData();
      final String plainText = FingerprintAuth.decryptData(this.username, dataToDecrypt, cipher);
      authenticate(SecureTextBuffer.createWithTitle(this.username, plainText));
    }
    catch (Throwable e) {
      Logger.logError(e);
      ViewUtils.logAndShowMessage(PxApplication.getStringById(R.string.pxfingerprinthandler_fingerprint_failure));
    }
  }

  public boolean handlePositiveDialog(String tag) {
    boolean result;

    // Positive answers are dispatched by tag. The forgotten-password chain goes confirm dialog,
    // then delete-data dialog, then deleteData.
    if (tag.equals("px.mw.android.login_activity.dialog_question_go_offline")) {
      AppState.setPermanentOfflineStatus(3);
    } 
    else if (tag.equals("px.mw.android.login_activity.dialog_forgotten_password")) {
      showForgottenPasswordDialog();
    } 
    else if (tag.equals("px.mw.android.login_activity.dialog_confirm_forgotten_password")) {
      showDeleteDataDialog();
    } 
    else if (tag.equals("px.mw.android.login_activity.dialog_delete_data_info")) {
      deleteData();
    } 
    else {
      result = false;
      return result;
    }
    result = true;
    return result;
  }

  @Override
  public void onCreateImpl(Bundle inSavedInstanceState) {
    // Save reference to activity in callbacks
    ((LoginCallbacks)LogonManager.getCallback()).setLoginScreen(this);
    // If no saved instance then clear any caches
    if (inSavedInstanceState == null) {
      // Caches are cleared only on a fresh start, not when the screen is re-created.
      SessionManager.clearCaches(true, false);
    }

    showVersionDetails();

    // Both start equal, so onFilterChanged only reacts after the username is changed.
    username = savedUsername = UsernameStore.load(this);

    if (!StringUtils.isEmpty("")) {
      ((PxPasswordField)findView(R.id.pxsloginactivity_password_field)).setText("");
    }

    if (inSavedInstanceState != null) {
      // onSaveInstanceState writes empty arrays under these keys, so a re-created screen starts
      // with empty password arrays.
      password = inSavedInstanceState.getCharArray("px.mw.android.login_activity.p");
      smartCardPassword = inSavedInstanceState.getCharArray("px.mw.android.login_activity.s_p");
    }

    PxEditText usernameField = (PxEditText)findView(R.id.pxsloginactivity_username_field);
    // Turns off suggestions for the username input.
    usernameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
    usernameField.addDataListener(this);

    PxPasswordField passwordField = (PxPasswordField)findView(R.id.pxsloginactivity_password_field);
    // Lets the Enter key in the password field trigger login through onKey.
    passwordField.setOnKeyListener(this);

    // Determine if we should show 'Recent Users'
    updateRecentUsersButton();
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    int viewId = view.getId();
    if (viewId == R.id.pxsloginactivity_password_field) {
      // Reacting only on ACTION_UP runs login once per key press rather than on both down and up.
      // Returning false leaves the event unconsumed.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          onReceived(getString(R.string.pxsloginactivity_login));
        }
      }
    } else {
      Logger.logWarning("Unexpected key view: " + view + " (id=" + viewId + ")");
    }

    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Empty arrays are stored, so the typed secrets are not put into the bundle.
    outState.putCharArray("px.mw.android.login_activity.p", new char[0]);
    outState.putCharArray("px.mw.android.login_activity.s_p", new char[0]);
  }

  public void showGoOfflineDialog() {
    ViewUtils.showDialogWithButtons("px.mw.android.login_activity.dialog_question_go_offline", R.string.pxauthenticationandroid_general_error_go_offline_title, R.string.pxauthenticationandroid_general_error_go_offline_question,
        R.string.pxsloginactivity_error_confirm, R.string.pxsloginactivity_error_cancel);
  }

  public void startPasswordResolution() {
    Intent intent = ChangePasswordActivity.getIntentPasswordResolution();
    // This activity is passed as callClass through a store key. ChangePasswordActivity removes it
    // in its onCreateImpl and hands it to PasswordChanger.
    intent.putExtra("px.mw.android.change_pwd_call_class_intent", AppContextHelper.storeObject(this));
    startActivityNewInstanceMaintainingBackStack(intent);
  }

  /**
   * Authenticate with the server
   */
  public void authenticateServer() {

    // Uses its own tag, which taskCompletedImpl also treats as needing no follow-up.
    BaseActivity.runSlowTaskIfNotAlreadyRunning(new CallbackAction(getString(R.string.pxsloginactivity_authenticating), new Callable() {

      @Override
      public Object run() {
        LogonManager.logon();
        return null;
      }
    }), getFragmentManager(), "px.mw.android.auth_server");
  }

  @Override
  protected void setListeningForFingerprint(boolean isListening) {
    // The fingerprint icon is visible exactly while listening.
    ViewUtils.setVisibility((PxImageView)findView(R.id.pxsloginactivity_fingerprint_icon), isListening);
  }

  public void setRememberUsername(boolean rememberUsername) {
    this.rememberUsername = rememberUsername;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public boolean shouldListenForFingerprint() {
    // Fingerprint login is offered only when AppState reports offline capability.
    return AppState.isOfflineCapable();
  }

  @Override
  public boolean shouldShowUpdateDialog() {
    return false;
  }

  @Override
  public boolean taskCompletedImpl(Object inResult, String inTaskCompletedTag) {
    boolean handled = true;
    if (inTaskCompletedTag.equals("px.mw.android.auth_authenticate") || inTaskCompletedTag.equals("px.mw.android.auth_server")) {
      // Nothing to do
    } 
    else if (inTaskCompletedTag.equals("px.mw.android.delete_data")) {
      // The cast assumes the delete-data task always returns a non-null Boolean.
      if ((Boolean)inResult) {
        // Exit the app. We can't wipe the sqlite db cache data
        System.exit(0);
      }
    } else {
      handled = false;
    }
    return handled;
  }

  @Override
  protected boolean shouldAddToolbar() {
    return false;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.pxsloginactivity;
  }

}
