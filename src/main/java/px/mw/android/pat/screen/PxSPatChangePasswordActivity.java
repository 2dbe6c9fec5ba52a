/*
 * Collects the current, new and re-entered passwords and submits them through PasswordChanger
 * inside a progress dialog when Next is chosen. The mode held in passwordAction comes from saved
 * state or, on first creation, from the launching intent's extras. In the expired-password mode
 * the current password arrives as a char array, is filled into the hidden current-password field,
 * and is filled in again on each resume because onStop clears all three fields. When the dialog
 * reports success, the expired mode logs in again with the new password on a background executor,
 * while the plain mode goes back.
 */
package px.mw.android.pat.screen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.widget.PxPasswordField;

import tpp.AppState;
import tpp.BackgroundCall;
import tpp.BackgroundExecutor;
import tpp.CallableTask;
import tpp.FieldValidator;
import tpp.LoginFlags;
import tpp.LoginManager;
import tpp.LoginRequest;
import tpp.LoginResult;
import tpp.PasswordChanger;
import tpp.ProgressTask;
import tpp.ResultCallback;

/**
 * This allows the user to change their password
 */
public final class PxSPatChangePasswordActivity extends PxSPatBaseActivity {
	
	/**
	 * This default mode applies when neither saved state nor the intent supplies one. The two mode
	 * strings compared below must match the values stored under INTENT_PWD_ACTION.
	 */
	private String passwordAction = "Change password";
	private PxPasswordField currentPasswordField = null;
	private char[] expiredPassword = null;

	@Override
	public void initialise(Bundle savedInstanceState) {
		currentPasswordField = (PxPasswordField) findView(R.id.pxspatchangepasswordactivity_current_password);
		
		// Falling back to the intent extras lets a fresh launch and a recreated activity read the
		// same keys.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		
		if (savedInstanceState != null) {
			passwordAction = savedInstanceState.getString("INTENT_PWD_ACTION");
			if (passwordAction.equals("Change expired password")) {
				View message = findView(R.id.pxspatchangepasswordactivity_expired_password_message);
				message.setVisibility(View.VISIBLE);
				
				expiredPassword = savedInstanceState.getCharArray("INTENT_PWD");
				currentPasswordField.setText(new String(expiredPassword));
				
				View currentPasswordLayout = findView(R.id.pxspatchangepasswordactivity_current_password_layout);
				currentPasswordLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("INTENT_PWD_ACTION", passwordAction);
		// Saving the action and the password keeps the expired mode intact across recreation,
		// because initialise reads both keys back.
		outState.putCharArray("INTENT_PWD", expiredPassword);
	}



	@Override
	protected void onResume() 
	{
		super.onResume();
		// onStop empties the fields, so without this refill the expired mode would submit an empty
		// current password after the user returns.
		if (passwordAction.equals("Change expired password"))
		{
			currentPasswordField.setText(new String(expiredPassword));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem nextItem = menu.add(R.string.next);
		nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		nextItem.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (PxActivity.getMenuItemTitle(item)
				.equals(getString(R.string.next))) {
			submitChange();
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void submitChange() {
		final FieldValidator currentValidator = currentPasswordField
				.getFieldValidator();
		final FieldValidator newValidator = ((PxPasswordField) findView(R.id.pxspatchangepasswordactivity_new_password))
				.getFieldValidator();
		final FieldValidator reenterValidator = ((PxPasswordField) findView(R.id.pxspatchangepasswordactivity_new_password_reenter))
				.getFieldValidator();
		ProgressTask dialog = new ProgressTask(
				getString(R.string.pxspatchangepasswordactivity_changing_password),
				new BackgroundCall() {

					@Override
					public Object call() {
						// The background call works from the three field validators captured above
						// rather than reading the views itself.
						return PasswordChanger.changePassword(passwordAction, null,
								currentValidator,
								newValidator, reenterValidator,
								new char[0], new char[0]);
					}
				});
		// onDialogResult matches this tag to receive the Boolean outcome.
		PxActivity.showProgress(dialog, getFragmentManager(),
				"px.mw.android.change_password");
	}

	@Override
	public void onStop() {
		// Clearing the fields on stop keeps passwords out of them while the screen is hidden;
		// onResume restores only the expired password.
		currentPasswordField.setText("");
		((PxPasswordField) findView(R.id.pxspatchangepasswordactivity_new_password))
				.setText("");
		((PxPasswordField) findView(R.id.pxspatchangepasswordactivity_new_password_reenter))
				.setText("");
		super.onStop();
	}

	@Override
	public boolean onDialogResult(Object data, String tag) {
		if (tag.equals("px.mw.android.change_password")) {
			Boolean result = (Boolean) data;
			// A false result leaves the user on this screen, and the tag is still reported as
			// handled.
			if (result) {
				if (passwordAction.equals("Change expired password")) {
					//If we are changing an expired password, log in
					loginAfterChange();
				} else {
					//If we are not changing an expired password, just go back
					onBackPressed();
				}
			}
			return true;
		}
		return false;
	}

	private void loginAfterChange() {
		// The login uses the stored username together with the new password the user just entered.
		final char[] password = ((PxPasswordField) findView(R.id.pxspatchangepasswordactivity_new_password)).getPassword();
		final LoginRequest request = LoginRequest.create(
				AppState.getUsername(), password, null);
		final CallableTask func = new CallableTask() {

			public LoginResult login() {
				// The relogin flag is set on the background thread just before logging in.
				LoginFlags.setRelogin(true);
				return LoginManager.login(request);
			}

			@Override
			public Object call() {
				return login();
			}

		};
		ResultCallback<LoginResult> callback = new ResultCallback<LoginResult>() {
			@Override
			public void onResult(LoginResult result) {
				// Only DO_NOT_RESET_STATE goes to the home page; any other result returns to the
				// previous screen through back.
				if (result == LoginResult.DO_NOT_RESET_STATE) {
					PxSPatLoginActivityMk2.showHomePage();
				} else {
					onBackPressed();
				}
			}
		};
		BackgroundExecutor
				.execute(func, callback,
						"Logging in after changing password");
	}

	/**
	 * @return the appropriate icon to use for the activity
	 */
	public static int getIconId(){
		return R.drawable.patientrecord_reset_password;
	}
	
	@Override
	protected boolean hasNavigationMenu() {
		return false;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxspatchangepasswordactivity;
	}
}
