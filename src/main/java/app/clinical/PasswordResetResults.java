/*
 * Reads server replies from the password reset flow and shows the matching dialog. showResetError
 * handles the reset request reply and, on success, can open code entry. isCodeValid checks the
 * confirm-code reply. handleChangePasswordResult handles the password change and may write a new
 * login key. Error codes are compared as raw integers, and -1 marks success in both reset replies.
 */
package app.clinical;

public final class PasswordResetResults
{
	public static void showResetError(ServerResponse response, String userId,
			boolean showCodeEntryIfOk)
	{

		// An unsuccessful response shows a generic error and returns before the payload is cast.
		if (!ServerResponse.isSuccessful(response))
		{
			Dialogs.showLegacyLocalizedKeyed("Something went wrong. Please try again later.");
			return;
		}
		PasswdResetRequestReply reply = (PasswdResetRequestReply) response.getPayload();
		int errorCode = reply.getPasswdResetError();
		if (errorCode == 2)
		{
			//User has requested a new code too many times.
			Dialogs.showLegacyLocalizedKeyed("You have tried to reset the password too many times. Try again later.");
		}
		else if (errorCode == 3)
		{
			//Build up contact methods
			String noContactString = Localizer.translateSimple("an email address or mobile number");
			// The wording depends on which records exist: units without readings asks for a mobile
			// number, readings without units asks for an email address, and both or neither keep
			// the combined wording.
			if (AccessRules.hasRecordedUnits()
					&& !AccessRules.hasRecordedReadings())
			{
				noContactString = Localizer.translateSimple("a mobile number");
			}
			else if (!AccessRules.hasRecordedUnits()
					&& AccessRules.hasRecordedReadings())
			{
				noContactString = Localizer.translateSimple("an email address");
			}
			Dialogs.showLegacyFormattedKeyed("You do not have {0} recorded. Please get in touch with your care provider to record one and try again. Alternatively, reset your password directly through your care provider.", new Object[] { noContactString });
		}
		else
		{
			// Other codes of 0 or above are generic failures; codes below zero mean success, and
			// code entry opens only when the caller asked for it.
			if (errorCode > -1)
			{
				Dialogs.showLegacyLocalizedKeyed("Something went wrong. Please try again later.");
			}
			else
			{
				if (showCodeEntryIfOk)
				{
					ResetPasswordScreen2.openCodeEntry(userId, reply.getCommunicationMethod());
				}
			}
		}
	}

	public static int handleChangePasswordResult(ServerResponse response, SecureTextBuffer password)
	{
		// A missing or failed response returns 102, the same value a reply with error 102 passes
		// back.
		if (response == null || response.getStatus() != 0)
		{
			Dialogs.showLegacyLocalizedKeyed("Something went wrong. Try again later.");
			return 102;
		}

		PasswordResetReply reply = (PasswordResetReply) response.getPayload();
		int error = reply.getErrorCode();
		// For 101 with a non-blank key, the login key is written only when the password's key type
		// is not 1, and 108 is returned instead; otherwise the code, including 101, is returned
		// unchanged.
		if (error == 101)
		{
			//A key came back with the reply: write the login key for this password
			String puk = reply.getKey();
			if (!StringUtils.isBlank(puk))
			{
				if (UserKeyPreference.getKeyType(password.getText()) != 1)
				{
					LogonManager2.writeFileContents(password, LogonManager2.selectLoginKey(puk, password.getText()));
					return 108;
				}
			}
		}
		else if (error == 102
				|| error == 104)
		{
			Dialogs.showLegacyLocalizedKeyed("Something went wrong. Try again later.");
		}
		else if (error == 105)
		{
			Dialogs.showLegacyLocalizedKeyed("You have used this password too recently. Choose another password.");
		}
		else if (error == 1)
		{
			showTooManyAttempts();
		}
		return error;
	}

	public static boolean isCodeValid(ServerResponse response)
	{
		if (response == null || response.getStatus() != 0)
		{
			Dialogs.showLegacyLocalizedKeyed("Something went wrong. Please try again later.");
			return false;
		}
		PasswdResetConfirmCodeReply reply = (PasswdResetConfirmCodeReply)response.getPayload();
		int errorCode = reply.getPasswdResetError();
		// Only -1 counts as valid; 0 and 1 show specific messages, and any other code fails with
		// no dialog.
		if (errorCode == -1)
		{
			return true;
		}
		if (errorCode == 0)
		{
			Dialogs.showLegacyLocalizedKeyed("The username or code you entered is incorrect.");
		}
		else if (errorCode == 1)
		{
			showTooManyAttempts();
		}
		return false;
	}

	private static void showTooManyAttempts()
	{
		Dialogs.showLegacyLocalizedKeyed("There have been too many failed attempts. Request a new code to try again.");
	}
}
