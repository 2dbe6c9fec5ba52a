/*
 * Login callbacks that turn KeyValueStore and ResultCallback hooks into login UI and data actions.
 * Through the current activity they show dialogs and messages and start the role-selection and
 * change-password screens. They query DbUtils for failed attempts and recent user ids, and delete
 * a user's fingerprint files. Several hooks do nothing or return fixed values.
 */
package app.clinical;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.login.ChangePasswordActivity;
import px.mw.android.screen.login.RoleSelectionActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.FingerprintHandler;
import px.mw.android.ClassHolder;

public class LoginCallbacks2 extends KeyValueStore implements ResultCallback {

  @Override
  public void flush() {
    // The first argument is the dialog's identifier; the others are string resources for the
    // go-offline title, question, confirm and cancel buttons.
    ViewUtils.showDialogWithButtons(
      "px.mw.android.login_activity.dialog_question_go_offline",
      R.string.pxauthenticationandroid_general_error_go_offline_title,
      R.string.pxauthenticationandroid_general_error_go_offline_question,
      R.string.pxsloginactivity_error_confirm,
      R.string.pxsloginactivity_error_cancel
    );
  }

  @Override
  public Class getKeyClass() {
    // Returns ClassHolder.placeholderClass when it is set, otherwise logs a warning and returns
    // null.
    final Class c = ClassHolder.placeholderClass;
    if (c != null) {
      return c;
    }
    Logger.logWarning("");
    return null;
  }

  /**
   * Delegates to DbUtils.findLastFailedAttempt with the key and date unchanged.
   */
  @Override
  public DateTime putDate(final String key, final DateTime clientDate) {
    return DbUtils.findLastFailedAttempt(key, clientDate);
  }

  /**
   * Delegates to DbUtils.findRecentUserIds for the given date.
   */
  @Override
  public SmartList<String> listKeysSince(final DateTime clientDate) {
    return DbUtils.findRecentUserIds(clientDate);
  }
  
  /**
   * Delegates to DbUtils.countFailedAttempts for the user and date.
   */
  @Override
  public long countSince(final String userId, final DateTime clientDate) {
    return DbUtils.countFailedAttempts(userId, clientDate);
  }
  
  /**
   * Opens role selection for every organisation that has roles, handing the list and the
   * credentials to the new screen.
   */
  @Override
  public void addListener(final SecureTextBuffer credentials) {
        
    final BaseActivity currentActivity = PxApplication.getCurrentActivity();
    
    
    SmartList<Organisation> organisations = LogonManager.getAllOrgsWithRoles();
    
    Intent loginIntent = new Intent(currentActivity, RoleSelectionActivity.class);
    // The organisation list is stored in AppContextHelper, and only the returned key goes into the
    // intent.
    final String orgsDataKey = AppContextHelper.storeObject(organisations);
    loginIntent.putExtra("px.mw.android.role_selection.intent_orgs", orgsDataKey);
    // Logs the storage key and the organisations joined with commas, or "null" when there is no
    // list.
    Logger.log("stored organisations with key [" + orgsDataKey + "]: " + (organisations != null ? SmartList.join(organisations, ",") : "null"));
    // put credentials in Intent
    AppContextHelper.putObjectInIntentIfNotNull("px.mw.android.role_selection.intent_credentials", credentials, loginIntent);

    // Reuses an existing role-selection instance and winds the back stack back to it rather than
    // stacking a second copy.
    currentActivity.startActivityReusingExisingInstanceWindingBackStack(loginIntent);
  }

  @Override
  public boolean contains(final ConsultationLinkState retPatReply) {
    final BaseActivity currentActivity = PxApplication.getCurrentActivity();
    return currentActivity.handleRetrievePatCompleted(retPatReply);
  }

  @Override
  public void clear() {
    OfflineAwareActivity.startAppScreen(true);
  }
  
  
  @Override
  public void removeListener(final SecureTextBuffer credentials) {
    // Same behaviour as addListener.
    addListener(credentials);
    
  }
  
  @Override
  public void addObserver(final SecureTextBuffer credentials) {
    // Passes this object to the change-password screen as a stored-object key, together with the
    // credentials when they are non-null.
    Intent resolveIntent = ChangePasswordActivity.getIntentPasswordResolution();

    resolveIntent.putExtra("px.mw.android.change_pwd_call_class_intent", AppContextHelper.storeObject(this));
    // put credentials in Intent
    AppContextHelper.putObjectInIntentIfNotNull("px.mw.android.change_pwd_credentials_intent", credentials, resolveIntent);
    // Opens a new instance and keeps the current back stack.
    PxApplication.getCurrentActivity().startActivityNewInstanceMaintainingBackStack(resolveIntent);

  }

  @Override
  public void onResult(AuthenticateUserReply aRetPatReply) {
    // Passing null means role selection opens with no credentials in the intent.
    removeListener(null);
  }

  @Override
  public void commit() {
    
  }

  /**
   * Deletes the X meta file first, then the meta file, both taken from FingerprintHandler for the
   * given id.
   */
  @Override
  public void remove(final String pxId) {
    deleteFingerprintFile(FingerprintHandler.getXMetaFile(pxId));
    deleteFingerprintFile(FingerprintHandler.getMetaFile(pxId));
  }

  @Override
  public void rollback() {
    // The dialog text is formatted with the application footer text.
    final Context currentActivity = PxApplication.getCurrentActivity();
    final String self = PxApplication.getInstance().getFooterText();      
    
    ViewUtils.showDialog(
      "px.mw.android.login_activity.dialog_forgotten_password",
      currentActivity.getString(R.string.pxsloginactivity_forgotten_password_title), 
      currentActivity.getString(R.string.pxsloginactivity_forgotten_password_message, self), 
      currentActivity.getString(R.string.pxsloginactivity_forgotten_password_reset),
      currentActivity.getString(R.string.pxsloginactivity_forgotten_password_cancel),
      -1L, 
      null
    );
  }
  
  private void deleteFingerprintFile(final File f) {
    // A missing file is skipped; a warning is logged only when an existing file cannot be deleted.
    if (FileUtils2.fileExists(f) && !FileUtils2.deleteFile(f)) {
      Logger.logWarning("Failed to delete fingerprint file. Fingerprint authentication will probably be broken.");
    }
  }

  @Override
  public void beginTransaction() {
    Logger.logWarning("Not implemented.");
    
  }

  @Override
  public void reset() {
    Logger.logWarning("Not implemented.");
    
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public boolean isOpen() {
    return false;
  }

  /**
   * The recent users screen lists the users with a PIN set up.
   */
  @Override
  public boolean hasRecentUsers() {
    // True when at least one user has PIN logon enabled.
    return !PinLogon.getPinEnabledUsers().isEmpty();
  }

  @Override
  public void setKey(final String newPassword) {
    // Shows the first-time-offline error; the newPassword argument is not used.
    String err8To10 = AppContextHelper.getStringById(R.string.pxauthenticationandroid_first_time_offline);
    ViewUtils.showErrorMessage(err8To10, "px.mw.android.authentication_dialog_test_internet");
  }

  @Override
  public void setName(final String name) {
    Logger.logWarning("Not implemented");
  }

  @Override
  public void setPassword(final char[] password) {
    // not implemented
    
  }

  @Override
  public byte[] hashPassword(final char[] aDotNetPassword, final byte[] salt) {
    return null;
  }

  @Override
  public void open() {
  }

  @Override
  public void setTimeout(final long timeout) {
    
  }
  
  
  @Override
  public void close() {
    // Shows the incorrect-password message as legacy text.
    final String message = AppContextHelper.getStringById(R.string.pxauthenticationandroid_incorrect_password_entered);
    Dialogs.showLegacyText(message);
  }

}
