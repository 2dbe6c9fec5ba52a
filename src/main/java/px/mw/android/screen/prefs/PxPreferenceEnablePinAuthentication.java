package px.mw.android.screen.prefs;

import px.mw.android.screen.PxBaseFragment;

import app.clinical.AppState;
import app.clinical.CredentialStore;
import app.clinical.PasswordConfirmer;
import app.clinical.PinLogon;
import app.clinical.SecureTextBuffer;

/**
 * This preference allows enabling or disabling PIN authentication.
 * 
 *  1) The user toggles the switch in the settings. setSwitchOn() is invoked.
 *  2) If the user asks to enable PIN authentication, then a confirm password dialog
 *     is shown to the user. Disabling resets the PIN.
 *  3) The password dialog calls back to setPassword(), which stores the PIN logon.
 *  4) deleteKey() refreshes the preferences of the parent settings fragment.
 */
public class PxPreferenceEnablePinAuthentication  extends PxAbstractAndroidSwitchPreference
    implements CredentialStore
{
    private PxAbstractSettingsActivity settingsActivity;
    
    private void disablePinAuthentication()
    {
        PinLogon.resetPin(AppState.getUsername());
    }
    
    private void refreshParentSettings()
    {
        this.settingsActivity = PxBaseFragment.getActiveFragment(this.settingsActivity);
        this.settingsActivity.refreshPreferences();
    }
    
    private void showPasswordConfirmation()
    {
        PasswordConfirmer.confirm("px.mw.android.obs_preference_enable_pin_authentication.confirmPassword", this);
    }
    
    @Override
    public void setPassword(String tag, char [] passwordChars)
    {
        String username = AppState.getUsername();
        SecureTextBuffer password = SecureTextBuffer.create(username, passwordChars, null);
        // Any existing PIN is reset before the new logon is stored.
        PinLogon.resetPin(username);
        PinLogon.storePinLogon(password);
    }
    
    @Override
    public void deleteKey(String tag)
    {
        // Refreshing re-reads hasPinFile, so the switch shows the PIN state that actually
        // resulted.
        refreshParentSettings();
    }
    
    @Override
    protected boolean isSwitchOn()
    {
        return PinLogon.hasPinFile();
    }
    
    @Override
    protected void setSwitchOn(boolean enabled)
    {
        // Needed because refreshState calls setChecked, which comes back here with the current
        // value. Without this check a refresh would reopen the dialog or reset the PIN.
        if(this.isSwitchOn() == enabled)
        {
            return;
        }
        
        if(enabled)
        {
            // Enabling only opens the dialog. The PIN file exists only after setPassword runs, so
            // until then isSwitchOn still reports off.
            this.showPasswordConfirmation();
        }
        else
        {
            this.disablePinAuthentication();
        }
    }
}
