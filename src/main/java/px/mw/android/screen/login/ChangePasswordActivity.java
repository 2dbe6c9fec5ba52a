/*
 * Collects current, new and smart-card secrets for one of five string-named actions held in
 * passwordAction, then passes them to PasswordChanger on a background task. On first creation the
 * action, extra instructions, callClass key and credentials come from intent extras, and the two
 * static factories build two of those intents; on re-creation they come from the bundle written by
 * onSaveInstanceState. initView and refreshUi then clear every field and show only the ones the
 * action needs, and a change reported for the radio group runs refreshUi again. The credentials
 * buffer is cleared on back and on destroy, and a finished change task closes the screen only when
 * no callClass was supplied.
 */
package px.mw.android.screen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.screen.widget.PxRadioButtonGroup;
import px.mw.android.util.AppContextHelper;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.Callable;
import app.clinical.CallbackAction;
import app.clinical.DataConnectComponent;
import app.clinical.FilterChangeListener;
import app.clinical.KeyValueItem;
import app.clinical.PasswordChanger;
import app.clinical.ResultCallback;
import app.clinical.SecureTextBuffer;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.ValueListener;

/**
 * Screen to change a password or to match/un-match a smart card
 */
public class ChangePasswordActivity extends OfflineAwareActivity implements FilterChangeListener, ValueListener {

  /**
   * Default action, kept when the intent has no action extra or an empty one. refreshUi compares
   * it by exact string, and the radio option keys use the same strings, so any other value only
   * logs an invalid-action message.
   */
  private String passwordAction = "Change password";
  private String extraInstructions = null;
  /**
   * Receiver passed to PasswordChanger. When it is null, taskCompletedImpl closes the screen after
   * the change task finishes. It is taken from AppContextHelper with removeObject, so each stored
   * key is used once, and onSaveInstanceState stores it again under a new key.
   */
  private ResultCallback callClass = null;
  /**
   * Credentials supplied by the caller. When present, onReceived uses their secret instead of the
   * typed current password.
   */
  private SecureTextBuffer credentials = null;

  /**
   * Uses the current activity both as the intent context and for the string lookup, so a current
   * activity must exist. initView hides the radio group for this action.
   */
  public static Intent getIntentPasswordExpiry() {
    Intent intent = new Intent(PxApplication.getCurrentActivity(), ChangePasswordActivity.class);
    intent.putExtra("px.mw.android.change_pwd_pwd_action_intent", "Change expired password");
    intent.putExtra("px.mw.android.change_pwd_extra_info_intent", PxApplication.getCurrentActivity().getString(R.string.pxschangepasswordactivity_expired_password_instructions));
    return intent;
  }

  /**
   * LoginActivity.startPasswordResolution adds a callClass key to this intent, so the resolved
   * result goes back to the login screen instead of closing this one.
   */
  public static Intent getIntentPasswordResolution() {
    Intent intent = new Intent(PxApplication.getCurrentActivity(), ChangePasswordActivity.class);
    intent.putExtra("px.mw.android.change_pwd_pwd_action_intent", "Resolve password conflict");
    intent.putExtra("px.mw.android.change_pwd_extra_info_intent", PxApplication.getCurrentActivity().getString(R.string.pxschangepasswordactivity_resolve_password_instructions));
    return intent;
  }

  /**
   * Set the UI depending on the current password action
   */
  private void refreshUi() {
    // Views are looked up again on each call, so this method can run whenever the action or radio
    // selection changes.
    PxPasswordField currentPwdField = (PxPasswordField)findView(R.id.pxschangepasswordactivity_current_pwd_field);
    PxPasswordField currentSmartCardField = (PxPasswordField)findView(R.id.pxschangepasswordactivity_current_smart_card_field);
    PxPasswordField newPwd1Field = (PxPasswordField)findView(R.id.pxschangepasswordactivity_new_pwd1_field);
    PxPasswordField newPwd2Field = (PxPasswordField)findView(R.id.pxschangepasswordactivity_new_pwd2_field);
    PxPasswordField newSmartCardField = (PxPasswordField)findView(R.id.pxschangepasswordactivity_new_smart_card_field); 

    TextInputLayout currentPwdFieldLayout = (TextInputLayout)findView(R.id.pxschangepasswordactivity_current_pwd_field_layout);
    PxButton submitButton = (PxButton)findView(R.id.pxschangepasswordactivity_submit_button);

    // Clear all fields
    currentPwdField.setText("");
    currentSmartCardField.setText("");
    newPwd1Field.setText("");
    newPwd2Field.setText("");
    newSmartCardField.setText("");    

    // Reset hint to previous password
    currentPwdFieldLayout.setHint(getString(R.string.pxschangepasswordactivity_previous_password));

    // By default the edit texts are hidden
    setViewVisible(currentPwdField, false);
    setViewVisible(currentSmartCardField, false);
    setViewVisible(newPwd1Field, false);
    setViewVisible(newPwd2Field,false);
    setViewVisible(newSmartCardField,false);
    // The same check decides in setupRadioGroup whether un-match or match is offered. For the
    // change actions it only controls whether the smart-card field is shown.
    boolean smartCardEnabled = AppState.isSettingsValid();

    // Each branch turns on only what its action needs. For example, resolve password conflict
    // shows neither a current-password field nor a confirmation field, only the first new-password
    // field and optionally the smart card.
    if (passwordAction.equals("Change password")) {
      // Password input
      setViewVisible(currentPwdField, true);      
      setViewVisible(currentSmartCardField, smartCardEnabled);
      setViewVisible(newPwd1Field, true);
      setViewVisible(newPwd2Field, true);
      submitButton.setText(getString(R.string.pxschangepasswordactivity_change_password));
    }
    else if (passwordAction.equals("Resolve password conflict")) {
      // Do not show the horizontal line
      setViewVisible((PxImageView)findView(R.id.pxschangepasswordactivity_horizontal_line), false);

      // Password input
      setViewVisible(currentSmartCardField, smartCardEnabled);
      setViewVisible(newPwd1Field, true);
      submitButton.setText(getString(R.string.pxschangepasswordactivity_resolve_password_title));
    }
    else if (passwordAction.equals("Un-match smart card")) {
      // SmartCard/Password input
      setViewVisible(currentPwdField, true);
      setViewVisible(currentSmartCardField, true);
      currentPwdFieldLayout.setHint(getString(R.string.pxschangepasswordactivity_current_password));
      submitButton.setText(getString(R.string.pxschangepasswordactivity_unmatch_smartcard));
    }
    else if (passwordAction.equals("Match smart card")) {
      // SmartCard/Password input
      setViewVisible(currentPwdField, true);
      setViewVisible(currentSmartCardField, true);
      currentPwdFieldLayout.setHint(getString(R.string.pxschangepasswordactivity_current_password));
      submitButton.setText(getString(R.string.pxschangepasswordactivity_match_smartcard));
    }
    else if (passwordAction.equals("Change expired password")) {
      // Password input
      setViewVisible(currentPwdField, true);
      setViewVisible(currentSmartCardField, smartCardEnabled);
      setViewVisible(newPwd1Field, true);
      setViewVisible(newPwd2Field, true);
      submitButton.setText(getString(R.string.pxschangepasswordactivity_change_password));
    }
    else {
      // Everything was hidden above, so an unknown action leaves every field hidden.
      AppLogger.reportMessage("Invalid password action " + passwordAction);
    }    
  }

  /**
   * GONE rather than INVISIBLE, so hidden fields take no space in the layout.
   */
  private void setViewVisible(View view, boolean visible) { 
    if (visible) {
      view.setVisibility(View.VISIBLE);      
    }
    else {
      view.setVisibility(View.GONE);      
    }
  }

  /**
   * Extract the password chars from the password field
   * @param dataConnectRid the rid of the password field
   */
  private char[] readPassword(int dataConnectRid) {
    // The cast assumes the id names a PxPasswordField view.
    return ((PxPasswordField)findView(dataConnectRid)).getPassword();
  }

  private void initView() {
    PxTextView extra = (PxTextView)findView(R.id.pxschangepasswordactivity_extra_instructions);
    // With no extra text the view is removed; otherwise the text is rendered as HTML.
    if (StringUtils.isEmpty(extraInstructions)) {
      extra.setVisibility(View.GONE);
    }
    else {
      extra.setTextFromHtml(extraInstructions);
    }

    // These two actions are fixed by the caller, so the option group that switches actions is
    // hidden.
    if (passwordAction.equals("Resolve password conflict") 
        || passwordAction.equals("Change expired password")) {
      findView(R.id.pxschangepasswordactivity_radio_group).setVisibility(View.GONE);
    }
    
    // Must run after onCreateImpl has set passwordAction, since the visible fields depend on it.
    refreshUi();
  }

  /**
   * Prepare the radio group of options to change the password or the membership state of the smart card
   */
  private void setupRadioGroup() {
    // Each option's key is the action string refreshUi tests for, and its value is the localized
    // label. Only one of match or un-match is offered.
    SmartList<KeyValueItem<String, String>> radioOptions = new SmartList<>();
    radioOptions.add(new KeyValueItem("Change password", getString(R.string.pxschangepasswordactivity_change_password)));

    if (AppState.isSettingsValid()) {
      radioOptions.add(new KeyValueItem("Un-match smart card", getString(R.string.pxschangepasswordactivity_unmatch_smartcard)));
    }
    else {
      radioOptions.add(new KeyValueItem("Match smart card", getString(R.string.pxschangepasswordactivity_match_smartcard)));
    }

    ((PxRadioButtonGroup)findView(R.id.pxschangepasswordactivity_radio_group)).setOptions(radioOptions, false);
  }

  @Override
  public void onFilterChanged(DataConnectComponent dataConnect) {
    // Only the radio group is expected to report changes; anything else is logged and ignored.
    if (dataConnect.equals(findView(R.id.pxschangepasswordactivity_radio_group))) {
      refreshUi();
    }
    else {
      AppLogger.reportMessage("Unexpected dci " + dataConnect);
    }
  }

  @Override
  protected boolean allowLockout() {
    // Lockout is allowed only while AppState holds a user profile.
    return AppState.getUserProfile() != null;
  }

  /**
   * @return the passwordAction
   */
  public String getPasswordAction() {
    return passwordAction;
  }

  @Override
  public void onBackPressed() {
    // Clear stored credentials
    if (credentials != null) {
      credentials.clear();
      credentials = null;
    }

    super.onBackPressed();
  }

  @Override
  public void onCreateImpl(Bundle inSavedInstanceState) {
    // A null bundle means a first start, so values come from the intent; otherwise they come from
    // the keys written in onSaveInstanceState.
    if (inSavedInstanceState == null) {
      Intent intent = getIntent();
      String pwdAction = intent.getStringExtra("px.mw.android.change_pwd_pwd_action_intent");
      if (!StringUtils.isEmpty(pwdAction)) {
        passwordAction = pwdAction;
      }
      extraInstructions = intent.getStringExtra("px.mw.android.change_pwd_extra_info_intent");

      // Restore our callClass reference from its stored key
      String storeObjectKey = intent.getStringExtra("px.mw.android.change_pwd_call_class_intent");
      if (!StringUtils.isEmpty(storeObjectKey)) {
        // removeObject consumes the stored object, so the same key cannot restore it twice.
        callClass = (ResultCallback)AppContextHelper.removeObject(storeObjectKey);
      }

      credentials = (SecureTextBuffer)AppContextHelper.getIntentValue("px.mw.android.change_pwd_credentials_intent", intent);
    }
    else {
      passwordAction = inSavedInstanceState.getString("px.mw.android.change_pwd_pwd_action");
      extraInstructions = inSavedInstanceState.getString("px.mw.android.change_pwd_extra_info");

      // Restore our callClass reference from its stored key
      String storeObjectKey = inSavedInstanceState.getString("px.mw.android.change_pwd_call_class");
      if (!StringUtils.isEmpty(storeObjectKey)) {
        callClass = (ResultCallback)AppContextHelper.removeObject(storeObjectKey);
      }

      credentials = (SecureTextBuffer)AppContextHelper.getBundleValue("px.mw.android.change_pwd_credentials", inSavedInstanceState);
    }

    // initView sets visibility and runs refreshUi before the options are filled, and the change
    // listener is registered last.
    initView();
    setupRadioGroup();
    addDataChangeListener(R.id.pxschangepasswordactivity_radio_group, this);
  }

  @Override
  protected void onDestroy() {
    // Mirrors the registration made in onCreateImpl.
    removeDataChangeListener(R.id.pxschangepasswordactivity_radio_group, this);

    // Clear stored credentials
    if (credentials != null) {
      credentials.clear();
      credentials = null;
    }

    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("px.mw.android.change_pwd_pwd_action", passwordAction);
    outState.putString("px.mw.android.change_pwd_extra_info", extraInstructions);

    // Store our callClass reference via a key
    if (callClass != null) {
      // storeObject returns a key; onCreateImpl turns that key back into callClass with
      // removeObject on re-creation.
      outState.putString("px.mw.android.change_pwd_call_class", AppContextHelper.storeObject(callClass));
    }

    // Store the credentials and keep a copy in the variable, so the stored ones are not cleared on destroy
    if (credentials != null) {
      SecureTextBuffer credentialsCopy = credentials.copy();
      AppContextHelper.putObjectInBundleIfNotNull("px.mw.android.change_pwd_credentials", credentials, outState);
      credentials = credentialsCopy;
    }
  }

  @Override
  public void onReceived(String actionCommand) {
    // The accepted commands are the four labels refreshUi puts on the submit button, so the
    // command received is the current button label.
    if (actionCommand.equals(getString(R.string.pxschangepasswordactivity_change_password))
        || actionCommand.equals(getString(R.string.pxschangepasswordactivity_match_smartcard))
        || actionCommand.equals(getString(R.string.pxschangepasswordactivity_unmatch_smartcard))
        || actionCommand.equals(getString(R.string.pxschangepasswordactivity_resolve_password_title))) {

      final char[] enteredPwd = readPassword(R.id.pxschangepasswordactivity_current_pwd_field);
      final char[] currentPwd;

      // If we have an actual authenticationData object we should use the password from that in preference to using one entered by the user on the screen
      if (credentials != null) {
        // The clone gives the task its own array, which stays intact when credentials are cleared
        // on back or destroy while the task runs.
        currentPwd = credentials.getSecret().clone();
      }
      else {
        currentPwd = enteredPwd;
      }
      // Fields hidden for this action were emptied by refreshUi, so only the fields the action
      // shows can carry input.
      final char[] currentSmartCard = readPassword(R.id.pxschangepasswordactivity_current_smart_card_field);
      final char[] newPwd1 = readPassword(R.id.pxschangepasswordactivity_new_pwd1_field);
      final char[] newPwd2 = readPassword(R.id.pxschangepasswordactivity_new_pwd2_field);
      final char[] newSmartCard = readPassword(R.id.pxschangepasswordactivity_new_smart_card_field);
      // The tag routes completion to taskCompletedImpl.
      BaseActivity.runSlowTaskIfNotAlreadyRunning(new CallbackAction(getString(R.string.pxschangepasswordactivity_processing), new Callable() {
        @Override
        public Object run() {
          // Reads the passwordAction field when the task runs, not the value at the moment the
          // button was pressed.
          PasswordChanger.changePasswordWithDefaults(passwordAction, callClass, currentPwd, newPwd1, newPwd2, currentSmartCard, newSmartCard);
          return null;
        }
      }), getFragmentManager(), "px.mw.android.change_password");
    }
    else {
      AppLogger.reportMessage("Unexpected actionCommand " + actionCommand);
    }
  }

  /**
   * The new value is only reflected on screen at the next refreshUi.
   */
  public void setPasswordAction(String action) {
    passwordAction = action;
  }

  @Override
  public boolean taskCompletedImpl(Object result, String resultTag) {
    boolean handled = true;

    // Only this screen's own task tag is handled; any other tag returns false for the caller to
    // deal with.
    if (resultTag.equals("px.mw.android.change_password")) {
      if (callClass == null) {
        // onBackPressed also clears the stored credentials before the screen closes.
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
    return R.layout.pxschangepasswordactivity;
  }
}
