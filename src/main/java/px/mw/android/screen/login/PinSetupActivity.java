/*
 * Screen that lets a user choose a numeric PIN for credentials passed in by startPinSetup. The
 * SecureTextBuffer comes from the intent on first creation, or from the saved bundle after
 * recreation. If neither supplies one, the activity finishes straight away. When the enable action
 * arrives in onReceived, the PIN is checked with PinLogon.validatePinFormat, set as the
 * credentials' suffix and written out with PinLogon.writePinFile. The credentials are cleared and
 * dropped after a successful setup, on back or cancel, and in onDestroy.
 */
package px.mw.android.screen.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.util.AppContextHelper;

import app.clinical.Dialogs;
import app.clinical.Logger;
import app.clinical.PinLogon;
import app.clinical.SecureTextBuffer;
import app.clinical.StringUtils;
import app.clinical.ValueListener;

public class PinSetupActivity extends OfflineAwareActivity implements ValueListener {
    /**
     * Owned by this activity from onCreateImpl until it is cleared. It is null once cleared or
     * when nothing was supplied.
     */
    private SecureTextBuffer credentials = null;

    private void setupPin() {
        char[] pin = ((PxPasswordField) findView(R.id.pxspinsetupactivity_pin_field)).getPassword();
        // An invalid PIN leaves the screen open with the credentials untouched, so the user can
        // try again after the error dialog.
        if(!isPasswordValid(pin)) {
            return;
        }

        credentials.setSuffix(new String(pin));
        PinLogon.writePinFile(credentials);

        Logger.log("nulling credentials in setupPin");
        // Setting the field to null here makes the clears in onBackPressed and onDestroy skip it.
        if(credentials != null) {
            credentials.clear();
            credentials = null;
        }

        finish();
    }

    private boolean isPasswordValid(char[] pin) {
        String error = PinLogon.validatePinFormat(pin);
        // Any non-empty message from validatePinFormat counts as a failure and is shown to the
        // user as returned.
        if(!StringUtils.isEmpty(error)) {
            Dialogs.showLegacyText(error);
            return false;
        }
        return true;
    }

    @Override
    public void onReceived(String actionCommand) {
        // Commands are matched against the button label strings, so changing a label resource
        // changes which branch runs.
        if(actionCommand.equals(getString(R.string.pxspinsetupactivity_button_enable))) {
            setupPin();
        } else if(actionCommand.equals(getString(R.string.pxspinsetupactivity_button_cancel))) {
            // Cancel goes through onBackPressed so that it shares the credential clearing there.
            onBackPressed();
        } else {
            Logger.logWarning("Unexpected actionCommand " + actionCommand);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.log("nulling credentials in onBackPressed");
        if(credentials != null) {
            credentials.clear();
            credentials = null;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        // After recreation the saved value is used instead of the intent value from the original
        // launch.
        if(savedInstanceState != null) {
            credentials = (SecureTextBuffer) AppContextHelper.getBundleValue(BUNDLE_CREDENTIALS, savedInstanceState);
        } else {
            credentials = (SecureTextBuffer) AppContextHelper.getIntentValue(INTENT_CREDENTIALS, getIntent());
        }

        PxPasswordField pinView = (PxPasswordField) findViewById(R.id.pxspinsetupactivity_pin_field);
        pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        // Without credentials there is nothing to attach a PIN to, so the screen closes. The input
        // type above has already been set by then.
        if(credentials == null) {
            Logger.logWarning("Created activity without credentials");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log("nulling credentials in onDestroy");
        if(credentials != null) {
            credentials.clear();
            credentials = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The result of credentials.copy() is saved rather than the field itself, which onDestroy
        // clears.
        AppContextHelper.putObjectInBundleIfNotNull(BUNDLE_CREDENTIALS, credentials.copy(), outState);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspinsetupactivity;
    }

    @Override
    public boolean shouldShowUpdateDialog() {
        return false;
    }

    private static final String INTENT_CREDENTIALS = "px.mw.android.pin_setup.intent_credentials";
    private static final String BUNDLE_CREDENTIALS = "px.mw.android.pin_setup.bundle_credentials";

    /**
     * Puts the credentials into the intent under INTENT_CREDENTIALS, which onCreateImpl reads back
     * on first creation.
     */
    public static void startPinSetup(BaseActivity source, SecureTextBuffer credentials) {
        Intent intent = new Intent(source, PinSetupActivity.class);
        AppContextHelper.putObjectInIntent(INTENT_CREDENTIALS, credentials, intent);
        source.startActivityNewInstanceMaintainingBackStack(intent);
    }
}
