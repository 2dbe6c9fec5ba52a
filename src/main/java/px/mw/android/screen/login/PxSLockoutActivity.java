/*
 * A lock screen that asks the current user for a password or PIN, or for a fingerprint when one is
 * available and enrolled. On success, exitApp closes the screen, resets the session and unlocks.
 * Button action commands and the Enter key all arrive as strings in onReceived, which dispatches
 * by comparing them with string resources. onCreateImpl restores saved entries and sets the staff
 * details, logos, new-user button and field type. onResume offers the fingerprint prompt when the
 * card driver is ready, and the back button shows an error message instead of closing the screen.
 */
package px.mw.android.screen.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import app.clinical.AppLogger;
import app.clinical.InteractionLogger;
import app.clinical.AppState;
import app.clinical.DialogDismissListener;
import app.clinical.LogonManager2;
import app.clinical.Logger;
import app.clinical.PinLogon;
import app.clinical.QueuedDialog;
import app.clinical.SessionManager;
import app.clinical.StaffRole;
import app.clinical.StringUtils;
import app.clinical.ValueListener;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.util.FingerprintDialogFragment;
import px.mw.android.util.FingerprintHandler;
import px.mw.android.util.FingerprintListener;

public class PxSLockoutActivity extends BaseActivity implements ValueListener, FingerprintListener, View.OnKeyListener
{
    private final static String postLoginIntentKey = PxSLockoutActivity.class.getName() + "_postLoginIntent";


	/**
	 * The last entered credential, held as characters. It is written to the instance state in
	 * onSaveInstanceState and read back in onCreateImpl when the activity is recreated.
	 */
	private char[] password = new char[0];
	private char[] savedPassword = new char[0];

	@Override
	protected boolean allowLockout()
	{
		// Returning false here opts this screen out of lockout, so the lockout screen is never
		// itself locked.
		return false;
	}

	@Override
	protected boolean activityRequiresRoleDbToBeInited()
	{
		return false;
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.pxslockoutactivity;
	}

	private void exitApp()
	{
		// Calls the superclass back handling directly because this class's own onBackPressed only
		// shows an error. This is the step that actually closes the screen before the session is
		// reset and unlocked.
		super.onBackPressed();
		SessionManager.resetSession();
		SessionManager.unlock();
	}

	private void tryLogin()
	{
		// On failure nothing more happens here, because checkPassword has already shown any error
		// message.
		if (checkPassword())
			exitApp();
	}

	private void showFingerprintPrompt()
	{
		final String username = AppState.getUsername();
		// Both conditions must hold: fingerprint hardware must be available and stored fingerprint
		// files must exist for the current username. Otherwise neither the dialog nor the icon is
		// shown.
		if (FingerprintHandler.isFingerprintAvailable(this) && FingerprintHandler.hasMetaFiles(username))
		{
			FingerprintDialogFragment.showDialog(
					"px.mw.android.lockout_activity.fingerprint",
					getString(R.string.pxspatloginactivity_please_confirm_fingerprint),
					null
			);
			final PxImageView fingerprintImageView = (PxImageView) findView(R.id.pxslockoutactivity_fingerprint_icon);
			fingerprintImageView.setVisibility(View.VISIBLE);
			// The icon carries the try-again action command, so tapping it goes through onReceived
			// and reopens the prompt.
			fingerprintImageView.setActionCommand(getString(R.string.pxslockoutactivity_tryagain));
		}
	}

	private void showSnackbar(final String message)
	{
		final Snackbar snackbar = Snackbar.make(getContentView(), message, Snackbar.LENGTH_LONG);
		final TextView snackbarTextView = (TextView) snackbar.getView().findViewById(com.leinardi.android.speeddial.R.id.snackbar_text);
		// Lifts the line limit on the snackbar text so that long validation or fingerprint
		// messages are shown in full.
		snackbarTextView.setMaxLines(Integer.MAX_VALUE);
		snackbar.show();
	}

	private void updatePasswordField()
	{
		final TextInputLayout passwordLayout = (TextInputLayout) findView(R.id.pxslockoutactivity_password_field_layout);

		if (!LogonManager2.hasLocalUserFile())
		{
			// No local user file: hide the password field and offer a retry instead
			passwordLayout.setVisibility(View.INVISIBLE);
			((PxButton) findView(R.id.pxslockoutactivity_button_login)).setText(getString(R.string.pxslockoutactivity_tryagain));
			// Returns before the input type and hint are set, so the field keeps its layout
			// defaults while hidden.
			return;
		}

		final int inputType;
		final String hint;
		// When a PIN file exists, the field uses a numeric password keyboard and a PIN hint;
		// otherwise it uses a text password keyboard and a password hint.
		if (PinLogon.hasPinFile())
		{
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			hint = getString(R.string.pxslockoutactivity_pin);
		}
		else
		{
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			hint = getString(R.string.pxslockoutactivity_password);
		}

		((PxPasswordField) findView(R.id.pxslockoutactivity_password_field)).setInputType(inputType);
		passwordLayout.setHint(hint);
	}

	/**
	 * Validate the input password/PIN, showing any error message.
	 * 
	 * @return [boolean] Validation result.
	 */
	private boolean checkPassword()
	{
		password = ((PxPasswordField) findView(R.id.pxslockoutactivity_password_field)).getPassword();
		// A null result means the credential is accepted. Any non-null string, even a blank one,
		// means it is rejected.
		final String message = LogonManager2.validatePin(password);
		if (message != null)
		{
			// only show error message if it's not blank
			if (!StringUtils.isBlank(message))
				showSnackbar(message);
			return false;
		}

		return true;
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event)
	{
		final int id = v.getId();
		if (id == R.id.pxslockoutactivity_password_field)
		{
			// Only the key-up of Enter triggers a login, so a single press does not try twice. It
			// reuses the login button's command path.
			if ((event.getAction() == KeyEvent.ACTION_UP) && ((keyCode == KeyEvent.KEYCODE_ENTER)))
				onReceived(getString(R.string.pxslockoutactivity_login));
			// don't consume, want the text to go on to the password field.
		}
		else
		{
			Logger.logWarning("Unexpected key view: " + v + " (id=" + id + ")");
		}

		// Always returns false, including for the Enter key, so every key event still reaches the
		// field's default handling.
		return false;
	}

	@Override
	public void onReceived(final String actionCommand)
	{
		// Commands are compared with localized string resources, so each button's action command
		// must be the same resource text.
		if (actionCommand.equals(getString(R.string.pxslockoutactivity_login)))
		{
			tryLogin();
		}
		else if (actionCommand.equals(getString(R.string.pxslockoutactivity_new_user)))
		{
			// A yes/no confirmation for switching to a new user. Only the positive button logs out
			// and reports the dismissal as handled.
			final QueuedDialog dialog = QueuedDialog.createConfirmation(
					"", // srcId
					getString(R.string.pxslockoutactivity_title_warning),
					getString(R.string.pxslockoutactivity_new_user_message),
					getString(R.string.pxslockoutactivity_answer_yes),
					"",
					getString(R.string.pxslockoutactivity_answer_no),
					-1L, // id
					new DialogDismissListener()
					{
						@Override
						public boolean dialogDismissed(final String tag, final int which)
						{
							if (which == Dialog.BUTTON_POSITIVE)
							{
								SessionManager.logout();
								return true;
							}

							return false;
						}
					}
					);
			dialog.setHandled(true);
			dialog.reset();
		}
		else if (actionCommand.equals(getString(R.string.pxslockoutactivity_tryagain)))
		{
			// start the fingerprint logon agent
			showFingerprintPrompt();
		}
		else
		{
			AppLogger.reportMessage("Unexpected actionCommand " + actionCommand);
		}
	}

	@Override
	public void hadFingerprintFailure(final String errString, final int helpMsgId)
	{
		// A cancellation by the user is recognised by this exact string and ignored. Any other
		// error string is shown to the user as is.
		if (errString.equals("fingerprint_cancelled_by_user"))
		{
			// this was initiated by the user. Do nothing.
			return;
		}

		showSnackbar(errString);
	}

	@Override
	public void hadFingerprintSuccess(final FingerprintManagerCompat.AuthenticationResult result)
	{
		// Simulate that interaction to reset timeout
		onUserInteraction();
		// A successful fingerprint unlocks the session in the same way as a valid password or PIN.
		exitApp();
	}

	@Override
	public void onBackPressed()
	{
		InteractionLogger.logMessage("Back");
		// The superclass back handling is not called, so pressing back leaves the lock screen in
		// place; only exitApp closes it.
		ViewUtils.showMessageText(getString(R.string.pxactivity_backbuttonerror));
	}



	@Override
	public void onCreateImpl(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Restores both credential buffers from the keys that onSaveInstanceState writes.
			password = savedInstanceState.getCharArray("px.mw.android.lockout_activity.p");
			savedPassword = savedInstanceState.getCharArray("px.mw.android.lockout_activity.s_p");
		}

		final StaffRole staffMember = AppState.getCurrentStaffMember();
		final PxTextView staffDetailsText = (PxTextView) findViewById(R.id.pxslockoutactivity_staff_details);
		// Staff details are shown only when there is a current staff member. In the patient app
		// they are hidden again a few lines below.
		if (staffMember != null)
		{
			staffDetailsText.setText(staffMember.getNameWithDescription());
			staffDetailsText.setVisibility(View.VISIBLE);
		}
		else
			staffDetailsText.setVisibility(View.GONE);

		// The patient app shows the patient logo and hides the other logo and the staff details.
		// This overrides the staff visibility set above.
		ViewUtils.setVisibility(findViewById(R.id.pxslockoutactivity_phoenixlogoview), !AppState.isPatientApp());
		ViewUtils.setVisibility(findViewById(R.id.pxslockoutactivity_patlogo), AppState.isPatientApp());
		ViewUtils.setVisibility(staffDetailsText, !AppState.isPatientApp());

		// Request new user should only be available if we have a connection
		ViewUtils.setVisibility(findViewById(R.id.pxslockoutactivity_button_newuser), AppState.isOnlineOrBrigid());

		// Assign the keyListener manually.
		((PxPasswordField) findViewById(R.id.pxslockoutactivity_password_field)).setOnKeyListener(this);

		// Set up the password field as necessary.
		updatePasswordField();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Returning false means no options menu is shown on this screen.
		return false;
	}

	@Override
	protected void onCreateBuildSpecific()
	{

	}

	@Override
	protected boolean shouldAddToolbar()
	{
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Checked on every resume, so returning to the screen offers the fingerprint prompt again
		// whenever the card driver is ready.
		if (LogonManager2.getCardDriver().isReady())
			showFingerprintPrompt();
	}

	@Override
	protected void onSaveInstanceState(final Bundle stateBundle)
	{
		super.onSaveInstanceState(stateBundle);
		stateBundle.putCharArray("px.mw.android.lockout_activity.p", password);
		stateBundle.putCharArray("px.mw.android.lockout_activity.s_p", savedPassword);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		SessionManager.markDueNow();
	}

	@Override
	public void savePatient(final boolean isPatientSave)
	{
		// Saving a patient has no meaning on this screen, so a call here is only logged as
		// invalid.
		Logger.logInvalidMethod();
	}
}
