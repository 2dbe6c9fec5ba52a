/*
 * Receives each logon outcome that AuthFlow reports and reacts to it. Most callbacks show a fixed
 * dialog or write a log line. Others act on the key-value store from
 * LogonManager2.getCardDriver(). Callbacks that return StateResetMode tell the caller whether to
 * reset its state. Accepted, expired and response-with-password outcomes all go through
 * saveLogonDetails, which enables PIN logon and then registers or removes the password with that
 * store. When logon completes, refreshPendingRecords rebuilds the record and task lists in
 * AppState from local data. allowsLogon runs validatePin only to set or clear an error status in
 * AppState.
 */
package app.clinical;

import java.util.ArrayList;

public final class LogonErrorHandler extends AuthFlow
{
	/**
	 * Rebuilds the two AppState lists. Patients are kept when any of their events was created
	 * after the cutoff. Tasks (entity type 5) are kept when they were last updated after the
	 * cutoff. Patients with no recent event are unlinked.
	 */
	private static void refreshPendingRecords()
	{
		final int noDaysToDisplay = 7;
		final int cutOffHour = 6;

		// Both lists are cleared first. Because they are only published again when at least one
		// list is non-empty, a run that finds nothing leaves both lists null rather than empty.
		AppState.setRecordList(null);
		AppState.setPatientList(null);

		// The cutoff is built from the day count and hour constants above. Both comparisons below
		// use isAfter, so an event or task stamped exactly at the cutoff is excluded.
		final DateTime cutoff = DateTime.offsetFromNow(-noDaysToDisplay, cutOffHour);
		final SmartList<Patient> records = new SmartList<>();
		final SmartList<ClinicalTask> personalTasks = new SmartList<>();
		final ArrayList<String> list = DatabaseService.getInstance().getStringList(0);
		final int count = list.size();

		for (int i = 0; i < count; i++)
		{
			boolean keep = false;

			// Each uid is loaded without the cache, so every patient listed in store list 0 is
			// read fresh.
			final Patient patient = Patient.loadByUidNoCache(list.get(i));

			final ArrayList<Event> events = patient.getEvents();
			final int noEvents = events.size();

			for (int j = 0; j < noEvents; j++)
			{
				final Event event = events.get(j);

				// The break stops at the first recent event, so a patient with several recent
				// events is added only once.
				if (event.getDtEventCreation().isAfter(cutoff))
				{
					records.add(patient);
					keep = true;
					break;
				}
			}

			// This also covers patients with no events at all, because keep stays false.
			if (!keep)
			{
				patient.doUnlink();
			}
		}

		final ArrayList<String> of = DatabaseService.getInstance().getStringList(5);

		final int noOf = of.size();

		for (int i = 0; i < noOf; i++)
		{
			final String id = of.get(i);
			// The entity is cast to ClinicalTask without a check, so an entity of another type
			// under list 5 would throw ClassCastException here.
			final ClinicalTask task = (ClinicalTask) DatabaseService.getInstance().findEntity(5, id);

			if (task.getLastUpdateDate().isAfter(cutoff))
			{
				personalTasks.add(task);
			}
		}

		// Only publish the lists when there is something to show
		if (CollectionUtils.isNullOrEmpty(records) == false || CollectionUtils.isNullOrEmpty(personalTasks) == false)
		{
			// Both lists are published together even when one is empty. For example, 0 records and
			// 2 tasks sets an empty record list plus the 2 tasks.
			AppState.setRecordList(records);
			AppState.setPatientList(personalTasks);

			// The status is only moved from 0 to 5, so any other value already set is left
			// untouched.
			if (AppState.getPermanentOfflineStatus() == 0)
				AppState.setPermanentOfflineStatus(5);
		}
	}

	/**
	 * Returns the negation of getBooleanDefaultFalse on info 18, so an unset value reads as false
	 * and this method returns true.
	 */
	public static boolean isDisabledByPolicy()
	{
		// Display Terms of Use & Privacy Policy if disabled by setting
		return !AppState.findOrCreateInfo(18L).getBooleanDefaultFalse();
	}

	/**
	 * Runs each time allowsLogon is called. It clears a previous 12 status before re-checking, so
	 * an old error does not stay once the entry passes. userEntry must be non-null because trim()
	 * is called on it.
	 */
	private void validatePin(final String userEntry)
	{
		final int initialStatus = AppState.getPermanentOfflineStatus();

		// If the setting is already in error. Clear the old message.
		if (initialStatus == 12)
		{
			AppState.setPermanentOfflineStatus(0);
		}

		// The check runs on the trimmed entry, so surrounding spaces do not count toward the
		// length of 4 given to hasLength.
		if (!StringUtils.hasLength(userEntry.trim(), 4))
		{
			AppState.setPermanentOfflineStatus(12);
		}
	}

	@Override
	public void onAccountTemporarilyLocked()
	{
		Dialogs.showLegacyLocalizedKeyed("You have been temporarily locked out due to too many failed logons.");
	}

	@Override
	public void onIncorrectCredentials(final String resetState)
	{
		LogonManager2.getCardDriver().close();
	}

	@Override
	public void onFingerprintAuthenticationFailed()
    {
	    Logger.logWarning("We don't expect clinicians to be using fingerprint authentiaction, something has gone wrong here");
    }

    @Override
	public StateResetMode handleTokenValue(final String newState)
	{
		// The card driver is rolled back, but the caller is told not to reset state.
		LogonManager2.getCardDriver().rollback();
		return StateResetMode.DO_NOT_RESET_STATE;
	}

	@Override
	public void onUserLockedOut(final SecureTextBuffer password)
	{
		Dialogs.showLegacyLocalizedKeyed("Too many invalid password attempts. Your account has been disabled until a Password Administrator allocates you a new password.\n Examplesoft are unable to allocate new passwords.");
		// The PIN reset is keyed on the password text passed in here, whereas onIncorrectPassword
		// keys it on the username from AppState.
		PinLogon.resetPin(password.getText());
	}

	@Override
	protected StateResetMode onOfflineLogon()
	{
		LogonManager2.getCardDriver().flush();
		return StateResetMode.RESET_STATE;
	}

	@Override
	protected StateResetMode onIncorrectPassword()
	{
		Dialogs.showLegacyTextOnly("Log in failed. You will need to log in using your username and password.");

		// Resetting the PIN for the current username means the next logon has to use username and
		// password, which matches the dialog shown above.
		PinLogon.resetPin(AppState.getUsername());
		return StateResetMode.RESET_STATE;
	}

	@Override
	protected StateResetMode onPasswordChangeRequired(final SecureTextBuffer password)
	{
		// The password is registered as an observer on the card driver store, and state is kept.
		LogonManager2.getCardDriver().addObserver(password);
		return StateResetMode.DO_NOT_RESET_STATE;
	}

	@Override
	protected StateResetMode onInvalidProvider()
	{
		Dialogs.showLegacyTextOnly("There is a problem with the provider ID. Please correct the error before trying to login again.");
		return StateResetMode.RESET_STATE;
	}

	@Override
	protected StateResetMode onAuthenticated()
	{
		Dialogs.showLegacyLocalizedKeyed("Too many invalid password attempts. Your account has been disabled until a Password Administrator allocates you a new password.\n Examplesoft are unable to allocate new passwords.");
		return StateResetMode.RESET_STATE;
	}

	@Override
	protected StateResetMode onPasswordAccepted(final SecureTextBuffer password)
	{
		saveLogonDetails(password);
		return StateResetMode.DO_NOT_RESET_STATE;
	}

	@Override
	protected StateResetMode onUnknownResponse()
	{
		Logger.logInvalidMethod();
		return StateResetMode.RESET_STATE;
	}

    @Override
	protected StateResetMode onServerError()
	{
		LogonManager2.getCardDriver().flush();
		return StateResetMode.RESET_STATE;
	}

	@Override
	protected StateResetMode onSessionExpired()
	{
		LogonManager2.getCardDriver().flush();
		return StateResetMode.RESET_STATE;
	}

	@Override
	protected StateResetMode onPasswordExpired(final SecureTextBuffer password)
	{
		saveLogonDetails(password);
		return StateResetMode.DO_NOT_RESET_STATE;
	}

	@Override
	protected StateResetMode onNotAuthenticated()
	{
		// Shows the same dialog as onServerConnectionError and then asks for a state reset.
		onServerConnectionError();
		return StateResetMode.RESET_STATE;
	}

	@Override
	public void resetCardDriver()
	{
		Logger.logWarning("Email verification not implemented on clinician devices");
	}

	@Override
	public void onLogonDisabled()
	{
		Dialogs.showLegacyTextOnly("You cannot log in as this role at this organisation.");
	}

	@Override
	public void onFirstTimeLoginFailed()
	{
		Dialogs.showLegacyTextOnly("You cannot log in to this organisation because authentication has failed.\nIf this problem persists contact your local helpdesk.");
	}

	@Override
	public void onNoInternetConnection()
	{
		Dialogs.showLegacyTextOnly("You cannot log in to this organisation for the first time when the device is offline.");
	}

	@Override
	public void onConnectionProblem()
	{
		Dialogs.showLegacyTextOnly("There has been an unexpected error. You must restart the app.");
	}

	@Override
	public void onDeviceBanned()
	{
		Dialogs.showLegacyTextOnly("The device is not permitted to log on at this organisation.");
	}

	@Override
	public void onDeviceKilled()
	{
		// Throws instead of returning, so the flow that calls this callback stops with an
		// unchecked exception.
		throw new RuntimeException("Device killed.");
	}

	@Override
	public void beginCardTransaction()
	{
		Dialogs.showLegacyTextOnly("The device is pending approval at this organisation.\nTo approve the device log into SystmOne and action the device approval task.");
	}

	@Override
	public void onRecordViewError()
	{
		Dialogs.showLegacyTextOnly("This logon has been archived or disabled. Contact an administrator to get this logon enabled.");
	}

	@Override
	public void onMissingOrganisationId()
	{
		Dialogs.showLegacyTextOnly("You cannot log in to this organisation as it has no organisation ID set.");
	}

	@Override
	public void addPostLogonPages(final Wizard wiz1)
	{
		// Only display Terms of use and Privacy Policy if disabled by setting
		if (AppState.getEnvironmentMode() == 3 && isDisabledByPolicy())
		{
			wiz1.addPage(new TermsAgreementScreen("Terms and Conditions", SignUpUtil.getTermsOfUseUrl(), false));
			wiz1.addPage(new TermsAgreementScreen("Privacy Policy", SignUpUtil.getPrivacyPolicyUrl(), true));
		}

		if (StaffRole.isEobsRoleSelected())
		{
			// The shift details page is added after any agreement pages, so it appears later in
			// the wizard.
			wiz1.addPage(new ShiftDetailsScreen2());
		}
	}

	@Override
	public void onOfflineAfterUpdate()
	{
		Dialogs.showLegacyShort("You cannot log in to this organisation for the first time after downloading or updating the application when the device is offline.");
	}

	@Override
	public void onAuthenticationError()
	{
		Dialogs.showLegacyTextOnly("Failed to authenticate with SystmOne. Please try again later.");
		AppLogger.reportMessage("Had an error when authenticating the user against SystmOne. This could indicate a problem processing the message.");
	}

	@Override
	public void onUnitNotEnabledForMobileWorking()
	{
		Dialogs.showLegacyTextOnly("This organisation has not been enabled for Mobile Working functionality.\nA system administrator will need to enable this in SystmOne via Organisation Preferences.");
	}

	@Override
	public void onChangePasswordInvalidProvider()
	{
		Dialogs.showLegacyTextOnly("The provider ID is invalid. Please correct the error and retry.");
		AppLogger.reportMessage("Trying to change password with an invalid provider. We shouldn't be able to do this as we should have validated the provider ID already");
	}

	@Override
	public void onUnitNotLive()
	{
		Dialogs.showLegacyTextOnly("You cannot log on to an organisation that is not live.");
	}

	@Override
	public void showDefaultErrorMessage()
	{
		Dialogs.showLegacyDefault(AppState.getErrorMessage(10));
	}

	@Override
	public void onTooManyLoginAttempts()
	{
		Dialogs.showLegacyLocalizedKeyed("You have been temporarily locked out due to too many failed logons.");
	}

	@Override
	public void onCompleteLogonFailed()
	{
		Dialogs.showLegacyTextOnly("An error has occured while logging in.\nIf this problem persists contact your local helpdesk.");
	}

	@Override
	public void onIncorrectUsernameOrPassword()
	{
		Dialogs.showLegacyTextOnly("You must enter a valid SystmOne username and password.");
	}

	@Override
	public void onAccountLocked()
	{
		Dialogs.showLegacyLocalizedKeyed("Too many invalid password attempts. Your account has been disabled until a Password Administrator allocates you a new password.\nExamplesoft are unable to allocate new passwords.");
	}

	@Override
	public void onMissingNhsNumber()
	{
		Logger.logInvalidMethod();
	}

	@Override
	public void onFirstLoginOffline()
	{
		// Strips "/Clinical/Api" from the base URL before using it as the key. For example,
		// "base/Clinical/Api" becomes "base".
		final String strippedBase = StringUtils.replace(AppState.getBaseUrl(), "/Clinical/Api", "");
		LogonManager2.getCardDriver().setKey(strippedBase);
	}

	/**
	 * Enables the PIN first and then asks whether PIN logon is available for this password. If it
	 * is not, null is passed to the store instead of the password. The store gains the password as
	 * a listener when the settings are valid and loses it otherwise.
	 */
	public void saveLogonDetails(SecureTextBuffer password)
	{
		PinLogon.enablePin(password);

		if (!PinLogon.isPinLogonAvailable(password))
		{
			password = null;
		}

		final KeyValueStore store = LogonManager2.getCardDriver();

		if (AppState.isSettingsValid())
		{
			store.addListener(password);
		}
		else
		{
			store.removeListener(password);
		}
	}

	@Override
	public void onFirstLoginNoConnection()
	{
		AppLogger.logInfo("Something has gone wrong with the server, this is different from the user being offline.");

		Dialogs.showLegacyTextOnly("You cannot log in for the first time because the device is having problems connecting to the server.\nThis could be a temporary problem. If the problem persists contact your local helpdesk.");
	}

	@Override
	public StateResetMode onLogonResponse(final AuthenticateUserReply reply, final SecureTextBuffer password)
	{
		saveLogonDetails(password);
		return StateResetMode.DO_NOT_RESET_STATE;
	}

	@Override
	public void onInvalidProviderError()
	{
		Dialogs.showLegacyTextOnly("There is a problem with the provider ID. Please correct the error before trying to login again.");
	}

	@Override
	public void onServerConnectionError()
	{
		Dialogs.showLegacyTextOnly("There is a problem authenticating with SystmOne. Please try again later.");
	}

	@Override
	public void onConnectionError()
	{
		Dialogs.showLegacyTextOnly("There has been an error connecting to SystmOne.\nIf this problem persists contact your local helpdesk.");
	}

	@Override
	public void onConnectionFailure()
	{
		// Delegates so that a connection failure and a connection error show the same dialog.
		onConnectionError();
	}

	@Override
	public String getReinstallMessage()
	{
		// The app version fills the {0} placeholder in the reinstall text.
		return Localizer.formatObject(
			"You have not installed {0} correctly.\r\nYou must reinstall using the correct installation process.",
			SessionManager.getVersion());
	}

	@Override
	public boolean allowsLogon(final SecureTextBuffer buffer)
	{
		// Logon is never refused here. The PIN check only changes the status in AppState, and the
		// method returns true after it.
		validatePin(buffer.getText());
		return true;
	}

	@Override
	public StateResetMode onLocalLogon(boolean isNewSession)
	{
		// Session data is loaded only for a new session. Both paths return DO_NOT_RESET_STATE.
		if (isNewSession)
		{
			LogonManager2.loadSessionData();
		}
		return StateResetMode.DO_NOT_RESET_STATE;
	}

	@Override
	public void onLogonComplete()
	{
		CompleteLogonJob.enforceSmartCardLogon();

		// The lists are rebuilt after the smart-card logon step and before the scoring preference
		// is applied.
		refreshPendingRecords();

		// Forced DST is set from the user profile's EnableMultipleScoringGroupOutcomes preference,
		// so it is re-evaluated on every completed logon.
		EscalationUtils.setForceDst(AppState.getUserProfile().hasPreference("EnableMultipleScoringGroupOutcomes"));
	}

	@Override
	protected void onReset()
	{
		// Do nothing
	}

	@Override
	public void onCancelLogon()
	{
		// Do nothing
	}
}
