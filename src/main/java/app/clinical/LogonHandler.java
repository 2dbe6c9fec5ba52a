/*
 * Handles the outcomes that AuthFlow reports during a logon. Of the callbacks that return a
 * StateResetMode, most funnel into resolveLogonState, which needs a current StaffRole and leaves
 * the decision to LogonManager2.resolveLogin. handleTokenValue and onLocalLogon decide their own
 * result. The void error callbacks show a short dialog, and some also log a warning or report a
 * message. After a successful logon, addPostLogonPages queues follow-up wizard screens, and
 * onLogonComplete queues a group check, fills in missing sharing consents and deletes permanent
 * notifications.
 */
package app.clinical;

import java.util.ArrayList;

public class LogonHandler extends AuthFlow {

    /**
     * Adds the id when the patient has no consent entry for it or when that entry's setting
     * differs from 5. Entries already at 5 are skipped, so they are not saved again.
     */
    private void addIdIfNotSynced(SmartList<Long> ids, Patient patient, long id) {
        SharingConsent entry = patient.getEntryByType(id);
        if (entry == null || entry.getSetting() != 5L) {
            ids.add(id);
        }
    }

    private void addLogonWarning(/* MUTABLE */ Wizard wizard) {
        // The raw getter is used because there may be no background patient yet. In that case no
        // warning page is added.
        Patient backgroundPatient = Session.getBackgroundPatientRaw(); // possible null

        if (backgroundPatient == null) {
            return;
        }

        // The push notification page is added only when the patient has filtered care plan
        // agreements and the info flag for id 21 is not set.
        if (!SmartList.isEmpty(backgroundPatient.getFilteredCarePlanAgreements())) {
            if (!AppState.findOrCreateInfo(21L).getBooleanDefaultFalse()) {
                wizard.addPage(new PushNotificationSettingsScreen(true));
            }
        }
    }

    private void updateUnsyncedRecords() {
        // Nothing is written when the username has changed.
        if (AppState.hasUsernameChanged()) {
            return;
        }
        
        Patient patient = Session.getBackgroundPatient();
        SmartList<Long> disabledSharingEntries = new SmartList<>();
        addIdIfNotSynced(disabledSharingEntries, patient, 11L);
        addIdIfNotSynced(disabledSharingEntries, patient, 12L);
        addIdIfNotSynced(disabledSharingEntries, patient, 15L);
        // The background patient is promoted only when at least one of ids 11, 12 and 15 needs a
        // consent at 5. Each consent is saved with session -1 and an empty string, and the patient
        // is persisted once after the loop.
        if (!SmartList.isEmpty(disabledSharingEntries)) {
            Patient background = Session.promoteBackgroundPatient();
            for (int i = 0, size = disabledSharingEntries.size(); i < size; i++) {
                SharingConsent.saveConsent(background, disabledSharingEntries.get(i), 5L, /* session */ -1L, "");
            }
            Session.persistPatient(background, true);
        }        
    }

    private StateResetMode resolveLogonState() {
        StaffRole role = StaffRole.getCurrentRole();
        // Without a current role, resolveLogin is never reached. The user sees the connection
        // error and the state is reset.
        if (role == null) {
            Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
            return StateResetMode.RESET_STATE;
        }

        return LogonManager2.resolveLogin(role, role.getOrganisation());
    }

    private boolean checkCachedCredentials(StaffRole role) {
        // No stored link state for the role's secondary details id means there are no cached
        // credentials. Otherwise the card driver must already hold that state.
        ConsultationLinkState state = Session.retrieve(role.getSecondaryPatientDetailsId(), null, 2);
        if (state == null) {
            return false;
        }
        
        return LogonManager2.getCardDriver().contains(state);
    }

    public static boolean needsTermsAcceptance() {
        // Terms pages are needed only when the background patient has not agreed and the offline
        // flag is off.
        return !SignUpUtil.isAgreed(Session.getBackgroundPatientRaw()) && !AppState.getSettings().getOfflineFlag();
    }

    @Override
    public void onAccountTemporarilyLocked() {
        Dialogs.showLegacyShort("Too many invalid login attempts. Your account is temporarily locked.");
    }

    @Override
    public void onIncorrectCredentials(String value) {
        Dialogs.showLegacyShort("Incorrect username or password.");
    }

    @Override
    public void onFingerprintAuthenticationFailed() {
        Dialogs.showLegacyShort("There was a problem with fingerprint authentication, try logging in using your username and password.");
    }

    @Override
    public StateResetMode handleTokenValue(String key) {
        // The token value is stored, and FAILED_DO_NOT_RESET_STATE keeps the current state instead
        // of resolving the logon.
        LogonManager2.setTokenValue(key);
        return StateResetMode.FAILED_DO_NOT_RESET_STATE;
    }

    @Override
    public void onUserLockedOut(SecureTextBuffer sessionKey) {
        Logger.logWarning("Showing an error because the user is locked out. This is not supposed to happen.");
        Dialogs.showLegacyShort("Your account is locked.\nPlease reset your password.");
    }

    @Override
    protected /* @NotNull */ StateResetMode onAuthenticated() {
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onOfflineLogon() {
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onPasswordAccepted(SecureTextBuffer sessionKey) {
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onInvalidProvider() {
        Logger.logWarning("Invalid Provider [" + AppState.getInstallId() + "]. This should not happen!");
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onUnknownResponse() {
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onPasswordChangeRequired(SecureTextBuffer sessionKey) {
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onIncorrectPassword() {
        // Records permanent offline status 16 before resolving the logon like the other outcomes.
        AppState.setPermanentOfflineStatus(16);
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onServerError() {
        Logger.log("Got a server error for AuthenticateUser message. Continuing with login process.");
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onNotAuthenticated() {
        Logger.log("Got a Not Authenticated status from AuthenticateUser message. Continuing with login process.");
        return resolveLogonState();
    }

    @Override
    protected /* @NotNull */ StateResetMode onPasswordExpired(SecureTextBuffer sessionKey) {
        return resolveLogonState();
    }

    /**
     * The class has no fields, so there is nothing of its own to reset.
     */
    @Override
    protected void onReset() {
    }

    @Override
    protected /* @NotNull */ StateResetMode onSessionExpired() {
        return resolveLogonState();
    }

    @Override
    public void resetCardDriver() {
        LogonManager2.getCardDriver().reset();
    }

    @Override
    public void onLogonDisabled() {
        Dialogs.showLegacyShort("Your logon to this service has been disabled. Contact your healthcare provider to re-enable access.");
    }

    @Override
    public void onFirstTimeLoginFailed() {
        Logger.logWarning("Authentication failed for first time prunit login. This should never happen!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onNoInternetConnection() {
        Dialogs.showLegacyShort("Internet connection unavailable. Please check your connection.");
    }

    @Override
    public void onConnectionProblem() {
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onDeviceBanned() {
        Logger.log("Device Id: " + AppState.getDeviceIdWithSuffix());
        Logger.logWarning("Device banned. This should never happen!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onDeviceKilled() {
        Logger.logWarning("Device killed. This should never happen!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void beginCardTransaction() {
        LogonManager2.getCardDriver().beginTransaction();
    }

    @Override
    public void onRecordViewError() {
        Dialogs.showLegacyShort("There has been a problem viewing this record.");
    }

    @Override
    public void onMissingOrganisationId() {
        Logger.logWarning("No organisation ID set on the patient's organisation. Cannot continue login process.");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void addPostLogonPages(/* MUTABLE */ Wizard wizard) {
        // Pages are queued in this order: identity verification; security setup when fingerprint
        // auth is usable, no key is verified for the current username and info flag 15 is unset;
        // terms followed by privacy, with privacy marked last; the linked services screens when
        // isUkEnvironment holds and info flag 14 is unset; and finally the logon warning page.
        if (TimeLabels.isDelegateDefault()) {
            wizard.appendPage(IdentityVerificationScreen.createForOrganisation());
        }

        boolean notificationsDenied = AppState.findOrCreateInfo(15L).getBooleanDefaultFalse();

        if (FingerprintAuth2.getInstance().isUsable() && !FingerprintAuth2.getInstance().verifyKey(AppState.getUsername()) && !notificationsDenied) {
            SecuritySetupScreen securityScreen = new SecuritySetupScreen();
            wizard.addPage(securityScreen);
        }
        
        if (needsTermsAcceptance()) {
            TermsAgreementScreen termsScreen = new TermsAgreementScreen("Terms and Conditions", SignUpUtil.getTermsOfUseUrl(), /* isLast */ false);
            wizard.addPage(termsScreen);
            
            TermsAgreementScreen privacyScreen = new TermsAgreementScreen("Privacy Policy", SignUpUtil.getPrivacyPolicyUrl(), /* isLast */ true);
            wizard.addPage(privacyScreen);
        }

        if (AppState.isUkEnvironment() && !AppState.findOrCreateInfo(14L).getBooleanDefaultFalse()) {
            ArrayList<LinkedServicesScreen> screens = LinkedServicesScreen.create();
            for (int i = 0, len = screens.size(); i < len; i++) {
                LinkedServicesScreen screen = screens.get(i);
                wizard.addPage(screen);
            }
        }

        addLogonWarning(wizard);
    }

    @Override
    public void onOfflineAfterUpdate() {
        Dialogs.showLongMessage(Localizer.formatObject("You must be online when logging in for the first time after updating {0}. Please check your connection and try again.", SessionManager.getVersion()));
    }

    @Override
    public void onAuthenticationError() {
        Dialogs.showLegacyShort("Failed to authenticate with the server. Please try again later.");
        AppLogger.reportMessage("Had an error when authenticating a patient app user against the server. This could indicate a problem processing the message.");
    }

    @Override
    public void onUnitNotEnabledForMobileWorking() {
        Logger.logWarning("Unit not enabled for Mobile Working. This should never happen!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onChangePasswordInvalidProvider() {
        Dialogs.showLegacyShort("An error has occurred. Please try again later.");
        AppLogger.reportMessage("Trying to change password in the patient app with an invalid provider. This shouldn't be possible!");
    }

    @Override
    public void onUnitNotLive() {
        Logger.logWarning("Unit not live. This should never happen!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void showDefaultErrorMessage() {
        Dialogs.showLegacyDefault(AppState.getErrorMessage(10));
    }

    @Override
    public void onCancelLogon() {
        Patient patient = Session.getBackgroundPatient();
        // When the patient has not agreed, cancelLogon runs in the save callback, so the
        // agreements are saved before the logon is cancelled.
        if (!SignUpUtil.isAgreed(patient)) {
            SignUpUtil.saveAgreements(patient, new Runnable() {
                @Override
                public void run() {
                    LogonManager2.cancelLogon();
                }
            });
        } else {
            LogonManager2.cancelLogon();
        }
    }

    @Override
    public void onTooManyLoginAttempts() {
        Dialogs.showLegacyShort("Too many invalid login attempts. Your account is temporarily locked.");
    }

    @Override
    public void onConnectionFailure() {
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onCompleteLogonFailed() {
        Logger.logWarning("Got a CompleteLogon failure. Device probably doesn't exist!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onIncorrectUsernameOrPassword() {
        Dialogs.showLegacyShort("Incorrect username or password.");
    }

    @Override
    public void onAccountLocked() {
        Logger.logWarning("Showing an error because the user is locked out. This is not supposed to happen.");
        Dialogs.showLegacyShort("Your account is locked.\nPlease reset your password.");
    }

    @Override
    public void onMissingNhsNumber() {
        Dialogs.showLegacyDefault(Localizer.formatObject("{0} requires an NHS number to be present on your medical record, but your healthcare provider has not recorded one. You will need to ask them to add your NHS number before you can access the app.", SessionManager.getVersion()));
    }

    @Override
    public void onFirstLoginOffline() {
        Dialogs.showLegacyShort("You must be online when logging in for the first time. Please check your connection and try again.");
    }

    @Override
    public void onFirstLoginNoConnection() {
        Dialogs.showLegacyShort("You must be online when logging in for the first time. Please check your connection and try again.");
    }

    @Override
    public /* @NotNull */ StateResetMode onLogonResponse(AuthenticateUserReply result, SecureTextBuffer sessionKey) {
        return resolveLogonState();
    }

    @Override
    public void onInvalidProviderError() {
        Logger.logWarning("Invalid Provider [" + AppState.getInstallId() + "]. This should not happen!");
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onConnectionError() {
        Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
    }

    @Override
    public void onServerConnectionError() {
        Dialogs.showLegacyShort("There has been an error connecting to the server. Please try again later.");
    }

    @Override
    public /* @NotNull */ String getReinstallMessage() {
        return Localizer.formatObject("Sorry, a problem has occurred. You must reinstall {0}.", SessionManager.getVersion());
    }

    @Override
    public boolean allowsLogon(SecureTextBuffer sessionKey) {
        return true;
    }

    @Override
    public /* @NotNull */ StateResetMode onLocalLogon(boolean result) {
        DatabaseService database = DatabaseService.getInstance();
        // loadSessionData runs only when query 34 returns 0. Only a failed load there stops the
        // logon with a reset.
        if (database.queryLong(34) == 0 && !LogonManager2.loadSessionData()) {
            Dialogs.showLegacyShort("Sorry, there appears to be a problem connecting. Please try again later.");
            return StateResetMode.RESET_STATE;
        }

        long expiryValue = AppState.getSettings().getExpiryValue();
        DateTime expiryDate = AppState.getSettings().getExpiryDate();
        
        // An expiry date that is not in the future, or no date together with a negative expiry
        // value, hands the stored password to the card driver and stops without resetting state.
        if (expiryDate != null) {
            if (!expiryDate.isFuture()) {
                LogonManager2.getCardDriver().setPassword(AppState.getSettings().getPasswordBox().getSecret());
                return StateResetMode.FAILED_DO_NOT_RESET_STATE;
            }
        } else if (expiryValue < 0) {
            LogonManager2.getCardDriver().setPassword(AppState.getSettings().getPasswordBox().getSecret());
            return StateResetMode.FAILED_DO_NOT_RESET_STATE;
        }

        StaffRole role = AppState.getCurrentStaffMember();
        // Jobs are reloaded before the cached-credential check. State is kept only when that check
        // passes.
        JobQueue.getInstance().reloadJobs();
        return checkCachedCredentials(role) ? StateResetMode.DO_NOT_RESET_STATE : StateResetMode.RESET_STATE;
    }

    @Override
    public void onLogonComplete() {
        // Runs after logon finishes: it queues the group check, writes any missing sharing
        // consents and deletes permanent notifications.
        JobQueue.getInstance().addJob(new PatientAppGroupsCheck());
        updateUnsyncedRecords();
        Notification2.deletePermanentNotifications();
    }
}
