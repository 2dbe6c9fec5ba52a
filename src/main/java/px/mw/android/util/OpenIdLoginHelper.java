/*
 * Runs an OpenID Connect authorization-code login through the AppAuth library. launchAuthFlow
 * builds a request carrying a random nonce, increments PxButton's disabled count and hands the
 * browser intent to an activity or fragment through ActivityStarter. The result comes back to that
 * screen's onActivityResult, which must pass the intent to handleAuthResponse. That method checks
 * for errors, reads back the code and the nonce from the original request, and passes both with
 * the caller's callback to LogonManager2.openIdLogon.
 */
package px.mw.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.widget.PxButton;

import app.clinical.Consumer;
import app.clinical.LoginErrorMessages;
import app.clinical.Logger;
import app.clinical.LogonManager2;
import app.clinical.Dialogs;
import app.clinical.SecureTextBuffer;
import app.clinical.StringUtils;

public class OpenIdLoginHelper
{
	public static void handleAuthResponse(int logonMethod, Intent authResponse, Consumer<SecureTextBuffer> callback)
	{
		AuthorizationResponse response = AuthorizationResponse.fromIntent(authResponse);		// returned intent
		AuthorizationException exception = AuthorizationException.fromIntent(authResponse);
		if (exception != null)																	// returned exception
		{
			// AppAuth exceptions compare equal by type and code, so a cancelled browser flow
			// returns quietly with no message.
			if (exception.equals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW)) //The user cancelled the login. Nothing to do
				return;
			// Other errors are logged with AppAuth's code, error, description and URI, and the
			// user sees a generic failure message naming the login type.
			String msg = exception.getMessage() + " (code '" + exception.code + "', error '" + exception.error + "', errorDesc '" + exception.errorDescription + "', errorUri '" + exception.errorUri + "')";
			Logger.log("Error with authorization response: " + msg);
			Dialogs.showLegacyText(PxApplication.getFormattedString(R.string.pxopenidloginandroidutil_errorloggingin, LoginErrorMessages.loginTypeName(logonMethod)));
			return;
		}

		String authCode = response.authorizationCode;
		// Read from the request AppAuth attaches to the response, which is the value
		// launchAuthFlow put in the additional parameters.
		String nonce = response.request.additionalParameters.get("nonce");
		if (StringUtils.isNullOrEmpty(authCode) || StringUtils.isNullOrEmpty(nonce))
		{
			Logger.logWarning("Unexpectedly got empty nonce or authorizationCode");
			Dialogs.showLegacyText(PxApplication.getFormattedString(R.string.pxopenidloginandroidutil_errorloggingin, LoginErrorMessages.loginTypeName(logonMethod)));
			return;
		}
		LogonManager2.openIdLogon(logonMethod, authCode, nonce, callback);
	}

	public static void startLogin(final BaseActivity activity, final int requestCode)
	{
		launchAuthFlow(activity, new ActivityStarter()
		{
			@Override
			public void startActivity(Intent authIntent)
			{
				// Reverses the increment made in launchAuthFlow just before the browser opens; the
				// fragment path leaves the count as it is.
				PxButton.decrementDisabledCount();
				activity.startActivityForResult(authIntent, requestCode);
			}
		});
	}

	public static void startLoginFromFragment(final PxBaseFragment fragment, final int requestCode)
	{
		launchAuthFlow(fragment.getContext(), new ActivityStarter()
		{
			@Override
			public void startActivity(Intent authIntent)
			{
				fragment.startActivityForResult(authIntent, requestCode);
			}
		});
	}

	private static void launchAuthFlow(Context context, ActivityStarter activityStarter)
	{
		PxButton.incrementDisabledCount();

		String clientId = LogonManager2.getClientId();
		Uri authEndpoint = Uri.parse(LogonManager2.getAuthUrl());
		Uri tokenEndpoint = authEndpoint;							// same as authEndpoint
		Uri redirectUri = Uri.parse(LogonManager2.getRedirectUri());
		AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authEndpoint, tokenEndpoint);
		AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
			serviceConfig,										// the authorization endpoint
			clientId,											// the client ID
			ResponseTypeValues.CODE,							// the response_type value: we want a code
			redirectUri);										// the redirect URI to which the auth response is sent

		authRequestBuilder.setScopes(LogonManager2.getScopes());
		authRequestBuilder.setDisplay("touch");						// Optimise for touch screen
		String codeVerifier = null;
		authRequestBuilder.setCodeVerifier(codeVerifier);			// null means a code_challenge won't be sent
		// A fresh random nonce for each login; handleAuthResponse rejects a response whose request
		// carries none.
		authRequestBuilder.setAdditionalParameters(Collections.singletonMap("nonce", LogonManager2.generateRandomToken()));
		AuthorizationRequest authRequest = authRequestBuilder.build();
		// AuthorizationService needs a Context, taken from the activity or from the fragment.
		AuthorizationService authService = new AuthorizationService(context);

		// Do the authorisation
		Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);

		activityStarter.startActivity(authIntent); // Note that onActivityResult MUST be overriden and this method MUST call handleAuthResponse() in its instantiated class
	}

	/**
	 * Lets launchAuthFlow build the intent once, while the activity or fragment that starts it
	 * receives the result.
	 */
	private interface ActivityStarter
	{
		void startActivity(Intent intent);
	}
}
