/*
 * Drives patient login. The username is prefilled from UsernameStore, and the password is either
 * typed or recovered by fingerprint. LogonManager2.logon then runs as a tagged background task
 * whose result returns through taskCompletedImpl. The fingerprint path runs from onResume through
 * tryFingerprintLogin to loadFingerprintCipher, which reads an IV and encrypted key from a meta
 * file and initialises a keystore cipher before showing the fingerprint dialog;
 * hadFingerprintSuccess then decrypts and logs in. Button labels reach onReceived, and the signup
 * and forgotten-details actions first make sure VersionCheckedReply is initialised. loginStarted,
 * username and password survive recreation through instance state.
 */
package px.mw.android.pat.screen.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import px.and.utils.UsernameStore;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.BuildTime;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.ListChoiceDialogFragment;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.util.FingerprintDialogFragment;
import px.mw.android.util.FingerprintHandler;
import px.mw.android.util.FingerprintListener;
import px.mw.android.util.OpenIdLoginHelper;
import px.mw.android.util.PowerManagementHelper;

import app.clinical.AccessRules;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.BackgroundTaskFragment;
import app.clinical.Callable;
import app.clinical.CallbackAction;
import app.clinical.Consumer;
import app.clinical.DateTime;
import app.clinical.FileStore2;
import app.clinical.FingerprintAuth;
import app.clinical.ForgottenUsernameScreen;
import app.clinical.HelpPage;
import app.clinical.ListItem;
import app.clinical.Logger;
import app.clinical.LogonManager2;
import app.clinical.Dialogs;
import app.clinical.NotificationDispatcher;
import app.clinical.PasswordHashes;
import app.clinical.PasswordResetScreen;
import app.clinical.SecureTextBuffer;
import app.clinical.SendLogsScreen;
import app.clinical.SessionManager;
import app.clinical.SignupScreen;
import app.clinical.SmartList;
import app.clinical.Startable;
import app.clinical.StateResetMode;
import app.clinical.StringUtils;
import app.clinical.ValueListener;
import app.clinical.VersionCheckedReply;

public final class PxSPatLoginActivityMk2 extends BaseActivity implements ValueListener, FingerprintListener
{
	private String username = "";
	private char[] password = new char[ 0 ];
	/**
	 * Filled by loadFingerprintCipher from the meta file. They must be read before the fingerprint
	 * dialog succeeds, because authenticateWithCipher uses encryptedKey.
	 */
	private byte[] iv           = null;
	private byte[] encryptedKey = null;
	/**
	 * Set when a login begins, and cleared when the logon task completes with any result except
	 * DO_NOT_RESET_STATE. While it is true, onResume skips fingerprint login.
	 */
	private boolean loginStarted = false;
    /**
     * Set when the logon result asks for the logon message. onRestart then shows that message
     * again once and clears the flag.
     */
    private boolean reauthPending = false;

    private void authenticateWithCipher( Cipher cipher )
    {
        // The cipher comes from the fingerprint result. An IllegalBlockSizeException is treated as
        // an invalidated key, which tells the user to set up fingerprints again; any other
        // exception gets the general error.
        try
        {
            String decrypted = FingerprintAuth.decryptData( username, encryptedKey, cipher );
            loginWithDecryptedPassword( decrypted );
        }
        catch( IllegalBlockSizeException ibe )
        {
            showFingerprintKeyInvalidationError( ibe );
        }
        catch( final Exception e )
        {
            Logger.logError( e );
            showFingerprintError( getString(
                    R.string.pxspatloginactivity_fingerprint_authentication_general_error ) );
        }
    }

    private void clearPendingTasks()
    {
        // Forwards an empty list with id 0 on every resume.
        NotificationDispatcher.forwardNotification( 0, new SmartList<>() );
    }

    private void loadFingerprintCipher()
    {
        try
        {
            // The X meta file is preferred, and the plain meta file is the fallback. If the chosen
            // file cannot be opened, the general error branch below handles it.
            File metaFile = FingerprintHandler.getXMetaFile( username );

            if( !metaFile.exists() )
            {
                metaFile = FingerprintHandler.getMetaFile( username );
            }

            try( FileInputStream fis = new FileInputStream( metaFile );
                 DataInputStream dis = new DataInputStream( fis ) )
            {
                // The file layout is an int length followed by that many IV bytes, then an int
                // length followed by the encrypted key bytes. A short file makes readFully throw,
                // and a negative length fails the array allocation; both end in the general error
                // branch.
                int iv_length = dis.readInt();
                iv = new byte[ iv_length ];
                dis.readFully( iv );

                int encryptedKey_length = dis.readInt();
                encryptedKey = new byte[ encryptedKey_length ];
                dis.readFully( encryptedKey );
            }

            KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
            // An AndroidKeyStore instance must be loaded, with a null parameter, before getEntry
            // can be called.
            keyStore.load( null );

            SecretKey key = ( ( KeyStore.SecretKeyEntry )keyStore.getEntry(
                    "px.mw.androidFINGERPRINT_AUTHENTICATION_KEY", null ) ).getSecretKey();
            // The transformation and the stored IV must match those used when the data was
            // encrypted, or decryption fails.
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7 );

            IvParameterSpec ivParameterSpec = new IvParameterSpec( iv );
            cipher.init( Cipher.DECRYPT_MODE, key, ivParameterSpec );

            FingerprintDialogFragment.showDialog(
                    "px.mw.android..PxSPatLoginActivityMk2.fingerprint",
                    getString( R.string.pxspatloginactivity_please_confirm_fingerprint ), cipher );
        }
        catch( final Exception e )
        {
            // The SDK check keeps the KeyPermanentlyInvalidatedException reference to API 23 and
            // later, where that class exists. That case gets the re-enrol message instead of the
            // general one.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException )
            {
                showFingerprintKeyInvalidationError( e );
            }
            else
            {
                Logger.logError( e );
                showFingerprintError( getString( R.string.pxspatloginactivity_fingerprint_authentication_general_error ) );
            }
        }
    }

    private void login( SecureTextBuffer credentials )
    {
        // Set before the background task starts, so a resume while logon is running does not start
        // a fingerprint attempt.
        loginStarted = true;

        // Hide soft keyboard.
        final View focus = getCurrentFocus();
        if( focus != null )
        {
            InputMethodManager manager = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
            manager.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
        }

        // Perform logon logic in background.
        Callable logonTask = new Callable()
        {
            @Override
            public Object run()
            {
                return LogonManager2.logon( credentials );

            }
        };

        // The tag given here is the one taskCompletedImpl matches to handle the logon result.
        CallbackAction action = new CallbackAction( getString( R.string.pxbackgroundtaskfragment_patient_retrieve ),
                logonTask );
        BaseActivity.runSlowTaskIfNotAlreadyRunning( action, getFragmentManager(), "px.mw.android.auth_authenticate" );

        // The username is saved as soon as logon starts, whatever the outcome, but only when it is
        // non-empty.
        String userName = credentials.getText();
        if( !StringUtils.isEmpty( userName ) )
        {
            UsernameStore.saveUsername( this, userName );
        }
    }

	private void loginWithDecryptedPassword( String decryptedPassword )
	{
		// Builds credentials from the stored username and the decrypted value, then goes through
		// the same login path as a typed password.
		onUserInteraction();

        SecureTextBuffer credentials = SecureTextBuffer.create( username, new char[ 0 ], null );
		credentials.setTitle( decryptedPassword );

		login( credentials );
	}

	@Override
	protected boolean shouldAddToolbar()
	{
		return false;
	}

	/**
	 * Shows the failure message when PasswordHashes.verifyPassword returns false for the storage
	 * directory path, and the success message otherwise; both use the same dialog tag.
	 */
	public static void showDeleteDatabaseResult( String username, String successMessage, String failureMessage )
	{
		FileStore2 fileStore = FileStore2.getInstance();
		File dataDirectory = fileStore.getStorageDirectory();
		String path = dataDirectory.getAbsolutePath();
		if( !PasswordHashes.verifyPassword( username, "data", path ) )
		{
			ViewUtils.showErrorMessage( failureMessage, "px.mw.core.message_util.generic_dialog" );
		}
		else
		{
			ViewUtils.showInfoMessage( successMessage, "px.mw.core.message_util.generic_dialog" );
		}
	}

	private void setupPasswordEditorAction()
	{
		PxPasswordField pwd = ( PxPasswordField )findViewById( R.id.pxspatloginactivity_password );
		pwd.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// Both the IME Done action and a hardware Enter key-down act like pressing Login.
				// Anything else returns false, so default editor handling continues.
				if( actionId == EditorInfo.IME_ACTION_DONE )
				{
					onReceived( getStringText( R.string.pxspatloginactivity_login ) );
					return true;
				}
				else if( event != null && event.getAction() == KeyEvent.ACTION_DOWN )
				{
					int keyCode = event.getKeyCode();
					if( keyCode == KeyEvent.KEYCODE_ENTER )
					{
						onReceived( getStringText( R.string.pxspatloginactivity_login ) );
						return true;
					}
				}

				return false;
			}
		} );
	}

	private void setupHelpButton()
	{
		PxImageView help = ( PxImageView )findView( R.id.pxspatloginactivity_help );
		help.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				HelpPage.openHelp();
			}
		} );
	}

    private void setupSignup()
    {
        PxButton button = ( PxButton )findView( R.id.pxspatloginactivity_signup );
        SignupScreen.startRegistration( button );
    }

    private void showFingerprintKeyInvalidationError( Exception e )
    {
        AppLogger.logInfo( String
                                   .format( "Detected invalidated fingerprint (Exception: %s) so telling user to set up fingerprints again.",
                                            e ) );

        // The message is the general fingerprint error followed directly by the
        // invalidated-fingerprint text.
        String message = String.format( "%s%s",
                                        getString( R.string.pxspatloginactivity_fingerprint_authentication_general_error ),
                                        getString( R.string.pxspatloginactivity_fingerprint_error_invalidated_fingerprint ) );

        Dialogs.showLegacyDefault( message );
    }

	@Override
	public void hadFingerprintSuccess( FingerprintManagerCompat.AuthenticationResult result )
	{
		authenticateWithCipher( result.getCryptoObject().getCipher() );
	}

    private void handleNhsLoginResult( Intent data, int requestCode )
    {
        OpenIdLoginHelper.handleAuthResponse( requestCode, data, new Consumer<SecureTextBuffer>()
        {
            @Override
            public void accept( SecureTextBuffer credentials )
            {
                login( credentials );
            }
        } );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request code 4 matches the one passed to OpenIdLoginHelper.startLogin in onCreateImpl;
        // all other results go to the base class.
        if( requestCode == 4 )
        {
            handleNhsLoginResult( data, 1 );
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

	@Override
	public void hadFingerprintFailure( String errMsg, int errorCode )
	{
		showFingerprintError( errMsg );
	}

    private void showFingerprintError( final String errMsg )
    {
        // A cancellation by the user shows nothing. Any other error text is placed into a format
        // string that asks the user to enter the password.
        if( !errMsg.equals( "fingerprint_cancelled_by_user" ) )
        {
            final String details = getString( R.string.pxspatloginactivity_fingerprint_error_so_please_enter_your_password );
            final String text = String.format( details, errMsg );
            ViewUtils.showMessageText( text );
        }
    }

    @Override
    protected boolean activityRequiresRoleDbToBeInited()
    {
        return false;
    }

	@Override
	public boolean allowLockout()
	{
		return false;
	}

	@Override
	protected void onCreateBuildSpecific()
	{
		;
	}

	@Override
	public void onCreateImpl( Bundle savedInstanceState )
	{
		// A fresh start clears caches and prefills the username. A recreated activity instead
		// restores the three saved values, so a login already started is not followed by another
		// fingerprint attempt.
		if( savedInstanceState == null )
		{
			prefillUsername();
		}
		else
		{
			loginStarted = savedInstanceState.getBoolean( "px.mw.android..PxSPatLoginActivityMk2.login_started" );
			username = savedInstanceState.getString( "px.mw.android..PxSPatLoginActivityMk2.username" );
			password = savedInstanceState.getCharArray( "px.mw.android..PxSPatLoginActivityMk2.password" );
		}

		showBuildConfigLabel();
		setupPasswordEditorAction();
		setupHelpButton();

		// The signup button is hidden unless registration with a code is allowed. The OpenId login
		// button is hidden and disabled unless isBespokeOrGp is true.
		if( !AccessRules.canRegisterWithCode() )
        {
            PxButton button = ( PxButton )findView( R.id.pxspatloginactivity_signup );
            button.setVisibility( View.GONE );
        }

        ImageButton nhsLoginButton = ( ImageButton )findViewById( R.id.pxspatloginactivity_nhsloginbutton );

        if( !AccessRules.isBespokeOrGp() )
        {
            nhsLoginButton.setVisibility( View.GONE );
            nhsLoginButton.setEnabled( false );
        }
        else
        {
            nhsLoginButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Clicks are ignored while PxButton reports the view as disabled.
                    if( PxButton.isViewDisabled( v ) )
                    {
                        return;
                    }

                    OpenIdLoginHelper.startLogin( PxSPatLoginActivityMk2.this, 4 );
                }
            } );
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( reauthPending )
        {
            // Cleared before the message is shown, so each pending flag causes only one
            // re-display.
            reauthPending = false;
            LogonManager2.showLogonWithMessage();
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		// Do NOT try fingerprint login if we have already finished one (failed or succeeded)
		if( !loginStarted )
		{
			tryFingerprintLogin();
		}

		// clearPendingTasks and the power-management prompt run on every resume, whether or not
		// fingerprint login was tried.
		clearPendingTasks();

		PowerManagementHelper.showPowerManagementPrompt( this );
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );
		savedInstanceState.putBoolean( "px.mw.android..PxSPatLoginActivityMk2.login_started", loginStarted );
		savedInstanceState.putString( "px.mw.android..PxSPatLoginActivityMk2.username", username );
		savedInstanceState.putCharArray( "px.mw.android..PxSPatLoginActivityMk2.password", password );
	}

    @Override
    public void onReceived( String text )
    {
        // Commands are matched by their localised button labels. For signup and forgotten details,
        // an initialised VersionCheckedReply acts at once. Otherwise ensureInitialised runs in the
        // background, and taskCompletedImpl later performs the same action or shows an offline
        // message.
        if( text.equals( getStringText( R.string.pxspatloginactivity_login ) ) )
        {
            password = ( ( PxPasswordField )findView( R.id.pxspatloginactivity_password ) ).getPassword();
            attemptLogin();
        }
        else if( text.equals( getStringText( R.string.pxspatloginactivity_signup ) ) )
        {
            if( VersionCheckedReply.isInitialised() )
            {
                setupSignup();
            }
            else
            {
                Callable task = new Callable()
                {
                    @Override
                    public Object run()
                    {
                        return VersionCheckedReply.ensureInitialised();
                    }
                };

                BackgroundTaskFragment.runTask( task, getString( R.string.please_wait ), "px.mw.android.auth_create_account",
                                                this );
            }
        }
        else if( text.equals( getStringText( R.string.pxspatloginactivity_forgotten_details ) ) )
        {
            if( VersionCheckedReply.isInitialised() )
            {
                showForgottenOptions();
            }
            else
            {
                Callable task = new Callable()
                {
                    @Override
                    public Object run()
                    {
                        return VersionCheckedReply.ensureInitialised();
                    }
                };

                BackgroundTaskFragment.runTask( task, getString( R.string.please_wait ), "px.mw.android.auth_reset_account",
                                                this );
            }
        }
        else
        {
            Logger.logWarning( "Unknown action command:" + text );
        }
    }

	@Override
	public void savePatient( boolean saveAsLocalPatient )
	{
		// This activity has no patient to save, so the call is only logged as invalid.
		Logger.logInvalidMethod();
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername( String username )
	{
		this.username = username;
	}

    @Override
    public boolean dialogDismissedImpl( String tag, int which )
    {
        boolean handled = false;

        // In the password-changed dialog, only the negative button, for a forgotten previous
        // password, leads on to the delete-database warning. Other buttons just close it, and
        // other tags go to the base class.
        if( tag.equals( "px.mw.android..PxSPatLoginActivityMk2.password_changed_dialog" ) )
        {
            handled = true;

            if( which == DialogInterface.BUTTON_NEGATIVE )
            {
                showDeleteDatabaseWarning();
            }
        }
        else
        {
            handled = super.dialogDismissedImpl( tag, which );
        }

        return handled;
    }

	public void showDeleteDatabaseWarning()
	{
		// onStart builds the result messages and reads username when it runs, not when the dialog
		// is created.
		Startable showDialogRunnable = new Startable()
		{
			@Override
			public void onStart()
			{
				String successMessage = getString( R.string.pxspatloginactivity_delete_database_success );
				String failureMessage = getString( R.string.pxspatloginactivity_delete_database_failure );
				showDeleteDatabaseResult( username, successMessage, failureMessage );
			}

			@Override
			public void onStop()
			{
			}
		};

		new SmartList<>( 0 );
		long timeoutMillis = -1L;

		String title = getString( R.string.pxslockoutactivity_title_warning );
		String details = getString( R.string.pxspatloginactivity_delete_database_warning );
		String deleteButton = getString( R.string.yes );
		String cancelButton = getString( R.string.no );
		Dialogs.showLegacyActionDialog( showDialogRunnable, title, details, deleteButton, cancelButton, timeoutMillis );
	}

	private void showBuildConfigLabel()
	{
		TextView buildConfigLabel = ( TextView )findView( R.id.pxspatloginactivity_build_config_label );

		String buildConfigName = SessionManager.getCopyrightNotice();
		if( AppState.isDevEnvironment() )
		{
			buildConfigName += "\naihealthPatientChnliveProduction";

			long currentVersionMil = BuildTime.MILLIS;
			String yearText = DateTime.formatTimestamp( currentVersionMil );
			buildConfigName += "\n" + yearText;
		}

		buildConfigLabel.setText( buildConfigName );
	}

	@Override
	public boolean taskCompletedImpl( Object result, String tag )
	{
		boolean handled = false;

		// A DO_NOT_RESET_STATE result shows the logon message again and sets reauthPending, which
		// leaves loginStarted true so fingerprint login is not retried. Any other result clears
		// loginStarted. The other two tags expect a Boolean from ensureInitialised. Unknown tags
		// return false.
		if( tag.equals( "px.mw.android.auth_authenticate" ) )
		{
			handled = true;
			if( result == StateResetMode.DO_NOT_RESET_STATE )
			{
                LogonManager2.showLogonWithMessage();
                reauthPending = true;
			}
			else
			{
				loginStarted = false;
			}
        }
        else if ( tag.equals( "px.mw.android.auth_create_account" ) )
        {
            handled = true;
            if( ( Boolean )result )
            {
                setupSignup();
            }
            else
            {
                ViewUtils.showMessageText( getString( R.string.signup_offline ) );
            }
        }
        else if ( tag.equals( "px.mw.android.auth_reset_account" ) )
        {
            handled = true;
            if( ( Boolean )result )
            {
                showForgottenOptions();
            }
            else
            {
                ViewUtils.showMessageText( getString( R.string.account_reset_offline ) );
            }
        }

		return handled;
	}

	private void tryFingerprintLogin()
	{
        // Do NOT try fingerprint login if this is a different username.
        String currentUsername = UsernameStore.getSavedUsername( this );

		// Fingerprint login is tried only for a non-empty username equal to the saved one, and
		// only when meta files exist and fingerprint hardware is available.
		if( !StringUtils.isEmpty( username ) && username.equals( currentUsername ) )
        {
            if ( FingerprintHandler.hasMetaFiles( username ) && FingerprintHandler.isFingerprintAvailable( this ) )
            {
                loadFingerprintCipher();
            }
        }

		if( !StringUtils.isEmpty( "" ) )
		{
			password = "".toCharArray();

			PxPasswordField passwordView = ( PxPasswordField )findView( R.id.pxspatloginactivity_password );
			passwordView.setText( "" );
		}
	}

    private void showForgottenOptions()
    {
        SmartList<ListItem> items = new SmartList<>();
        items.add( new ListItem( R.string.pxsforgottenusernameorpasswordactivity_forgotten_username, 0 )
        {
            @Override
            protected void onItemClick( View view )
            {
                ForgottenUsernameScreen.open();
            }
        } );

        items.add( new ListItem( R.string.pxsforgottenusernameorpasswordactivity_reset_password, 0 )
        {
            @Override
            protected void onItemClick( View view )
            {
                // The password field is cleared before opening the reset screen for the current
                // username.
                PxPasswordField pwd = ( PxPasswordField )PxSPatLoginActivityMk2.this.findViewById( R.id.pxspatloginactivity_password );
                pwd.setText( "" );
                PasswordResetScreen.openWithUsername( username );
            }
        } );

        ListChoiceDialogFragment.showList( items );
    }

	private void prefillUsername()
	{
		// Ensure we are starting afresh
		SessionManager.clearCaches(true, false);

		// The saved username may be empty; focus moves to the password field only when a username
		// was found.
		username = UsernameStore.getSavedUsername( this );

		if( !StringUtils.isEmpty( username ) )
		{
			findViewById( R.id.pxspatloginactivity_password ).requestFocus();
		}
	}

    public void showPasswordChangedDialog()
    {
        Integer title = R.string.pxspatloginactivity_password_has_changed;
        Integer positive = R.string.pxspatloginactivity_password_changed_ok;
        Integer negative = R.string.pxspatloginactivity_password_changed_forgotten_previous;
        // This tag is the one dialogDismissedImpl checks to route the button choice.
        ViewUtils.showErrorDialog( "px.mw.android..PxSPatLoginActivityMk2.password_changed_dialog", title, positive, negative );
    }

    private void attemptLogin()
    {
        Logger.log( "Login pressed" );

        // Username & password for send logs.
        if( StringUtils.isEmpty( username ) && StringUtils.matches( "sendlogs01", password ) )
        {
            // Returns before login, so loginStarted stays false and LogonManager2 is never called.
            SendLogsScreen.open();
            return;
        }

        // Uses the username field and the password read from the field in onReceived.
        SecureTextBuffer credentials = SecureTextBuffer.create( username, password, null );
        login( credentials );
    }

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.pxspatloginactivity;
	}
}
