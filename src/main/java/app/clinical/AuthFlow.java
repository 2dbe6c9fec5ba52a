/*
 * Drives user logon and maps server replies to abstract callbacks that a subclass implements, most
 * of them returning a StateResetMode. handleLogonRequest calls onReset, makes sure code-mapping
 * data is present, and then calls authenticateUser, which sends the credentials and dispatches
 * first on the transport status and then on the AuthenticateUserReply status. handleAuthStatus is
 * a second dispatcher over reply statuses that mostly drives UI callbacks, and it defers status
 * 101 to handleUnknownUser. After authentication, completeLogon migrates tables, starts the shared
 * JobQueue, queues the start-up download and cache jobs through registerJobs, and waits for the
 * queue to go idle.
 */
package app.clinical;

public abstract class AuthFlow implements LookupConstants {

   /**
    * Called only from completeLogon, after queue.start(). Jobs are added in a fixed order. The
    * organisation profile, observation mode, Brigid mode, the patient-app flag and the environment
    * mode decide which optional groups are queued.
    */
   private void registerJobs(JobQueue queue) {
      queue.addJob(new CacheInitTask());
      queue.addJob(new UpdateSearchTokensTask());
      queue.addJob(new OfflineLoginSaveTask());
      queue.addJob(new UnusedObjectCleanupTask());
      queue.addJob(new OldDataCleaner());
      queue.addJob(new CodeMappingCacheJob());
      queue.addJob(new CodeMappingDownloadTask());
      queue.addJob(new AppointmentDownloadTask());
      queue.addJob(new VisitDownloadTask());
      queue.addJob(new TaskUpdateDownloader());
      queue.addJob(new SystmOneMessageSync());
      queue.addJob(new PatientDeductionsCheckTask());
      queue.addJob(new CacheAllPatientsJob());
      queue.addJob(new RetrieveAllRecordsTask());
      queue.addJob(new StaffDataDownloadTask<>());
      queue.addJob(new ListDownloadTask());
      queue.addJob(new AccessRightsDownloadTask());
      // The profile is read once and reused further down to decide whether QofAlertActionsTask is
      // queued.
      Organisation org = AppState.getUserProfile();
      if (org.canUseOohFunctionality()) {
         queue.addJob(new VehicleDownloadTask());
         queue.addJob(new CaseDownloadJob());
         queue.addJob(new CasePriorityDownloadTask());
      }
      queue.addJob(new LocationDownloadTask());
      queue.addJob(new ValidatorCacheTask());

      if (ObsMode.isObsEnabled()) {
         queue.addJob(CacheLoader.createScoringGroupsLoader());
         queue.addJob(CacheLoader.createScoringGroupItemsLoader());
         queue.addJob(CacheLoader.createScoringGroupItemScoresLoader());
         queue.addJob(CacheLoader.createScoringGroupOutcomesLoader());
         queue.addJob(CacheLoader.createHospitalBedsLoader());
         queue.addJob(CacheLoader.createShiftsLoader());
         queue.addJob(CacheLoader.createShiftPresetsLoader());
         queue.addJob(CacheLoader.createPracticeTaskGroupEntriesLoader());
         queue.addJob(new EscalationDownloadTask());
         queue.addJob(new SqlCipherReferenceUpdateTask());
         queue.addJob(CacheLoader.createPatientLocationLinksLoader());
         queue.addJob(CacheLoader.createEscalationPathsLoader());
         queue.addJob(CacheLoader.createEscalationStepsLoader());
         queue.addJob(CacheLoader.createDayTimePatternGroupsLoader());
         queue.addJob(CacheLoader.createDayTimePatternsLoader());
         queue.addJob(CacheLoader.createPublicHolidayEventsLoader());
         queue.addJob(CacheLoader.createShiftDetailsLoader());
         queue.addJob(CacheLoader.createHospitalAdmissionStatusesLoader());
         queue.addJob(CacheLoader.createVitalObservationsLoader());
         queue.addJob(CacheLoader.createScoringGroupOutcomeOverrideLinksLoader());
         queue.addJob(CacheLoader.createTaskNotificationSubscriptionsLoader());
         queue.addJob(CacheLoader.createEscalationStepStatusesLoader());
      }
      if (AppState.isBrigidMode()) {
         // The observation block above may already have queued this task with addJob, so
         // addIfNotQueued keeps it from being queued twice when both modes are on.
         queue.addIfNotQueued(new SqlCipherReferenceUpdateTask());
         queue.addJob(new RecallTypeDownloadJob());
         queue.addJob(CacheLoader.createCallRecallTypeSubscriptionsLoader());
      }
      // These two loaders are queued only in the patient app.
      if (AppState.isPatientApp()) {
         queue.addJob(CacheLoader.createDoseShortcutsLoader());
         queue.addJob(CacheLoader.createOcrMappingRulesLoader());
      }
      queue.addJob(new CarePlanTemplateJob());
      // The six template downloads, for types 0 to 5 with type 1 queued last, are skipped only
      // when the environment mode equals 2.
      if (AppState.getEnvironmentMode() != 2) {
         queue.addJob(new TemplateDownloadTask(0));
         queue.addJob(new TemplateDownloadTask(2));
         queue.addJob(new TemplateDownloadTask(3));
         queue.addJob(new TemplateDownloadTask(4));
         queue.addJob(new TemplateDownloadTask(5));
         queue.addJob(new TemplateDownloadTask(1));
      }
      if (ObsMode.isObsEnabled()) {
         queue.addJob(new CacheReferencedReportsJob());
         queue.addJob(new TemplateCacheTask2());
      }
      queue.addJob(new CacheIconsTask(0));
      queue.addJob(new RelationshipTypesCacheJob());
      queue.addJob(new VaccinationPickList());
      queue.addJob(new VaccinationPartItem());
      queue.addJob(new GraphPresetsDownloadTask());
      if (org.isGeneralPractice()) {
         queue.addJob(new QofAlertActionsTask());
      }
      queue.addJob(new ReferenceDataTask());
      queue.addJob(new CacheStaffMembersTask());
      queue.addJob(CacheLoader.createTeamsLoader());
      queue.addJob(CacheLoader.createTeamMembersLoader());
      // Cleanup is started directly rather than queued, once every job above has been added.
      OldDataCleanupJob.startCleanup();
   }

   /**
    * Encrypts the password through LogonManager2 before sending it. Returns the reply payload only
    * when the transport status is 0, and null otherwise, which handleAuthStatus treats as a failed
    * attempt.
    */
   private AuthenticateUserReply sendAuthRequest(SecureTextBuffer password) {
      LogonManager2.encryptPassword(password);
      ServerResponse reply = ApiClient.sendFor(password, true);
      if (reply.getStatus() == 0) {
         return (AuthenticateUserReply)reply.getPayload();
      }
      return null;
   }

   private void pauseAfterFailures(String username) {
      // Wait longer if multiple incorrect attempts
      long delay = LoginAttempt.getLastAttemptTime(username);
      // Worked example: a value of 4 sleeps 5 * 4 = 20 seconds on the calling thread, while 3 or
      // less returns at once without pausing.
      if (delay > 3) {
         long sleepForSeconds = 5 * delay;
         Logger.log(delay + " failed login attempts. Pausing for " + sleepForSeconds + " seconds");
         ThreadUtils.sleep(sleepForSeconds * 1000);
      }
   }

   /**
    * Apart from status 101, which defers to handleUnknownUser, every reply status ends in
    * RESET_STATE after a matching callback. Any status not listed is logged and treated as an
    * incorrect username or password. The same codes map to different callbacks in authenticateUser
    * (105 is onUserLockedOut here but onAuthenticated there), so a change to one mapping does not
    * carry over to the other.
    */
   public StateResetMode handleAuthStatus(SecureTextBuffer password) {
      AuthenticateUserReply reply = sendAuthRequest(password);
      if (reply != null) {
         int status = reply.getStatus();
         if (status == 101) {
            return handleUnknownUser(password);
         }
         else if (status == 105) {
            onUserLockedOut(password);
            return StateResetMode.RESET_STATE;
         }
         else if (status == 106) {
            showDefaultErrorMessage();
            return StateResetMode.RESET_STATE;
         }
         else if (status == 102 || status == 109) {
            onIncorrectCredentials(password.getText());
            return StateResetMode.RESET_STATE;
         }
         else if (status == 104) {
            onIncorrectUsernameOrPassword();
            return StateResetMode.RESET_STATE;
         }
         else if (status == 103) {
            onInvalidProviderError();
            return StateResetMode.RESET_STATE;
         }
         else if (status == 107) {
            onFingerprintAuthenticationFailed();
            return StateResetMode.RESET_STATE;
         }
         else {
            AppLogger.logLong("Unhandled AuthenticationStatus [" + status + "]", status);
            onIncorrectUsernameOrPassword();
            return StateResetMode.RESET_STATE;
         }
      }

      // This is reached when sendAuthRequest returned null. The buffer's text serves as the
      // username for the failure pause and the callback.
      String username = password.getText();
      pauseAfterFailures(username);
      onIncorrectCredentials(username);
      return StateResetMode.RESET_STATE;
   }

   /**
    * Local verification is tried only when the buffer's title is non-empty and the user's key type
    * is not 1. If verification succeeds, the title is written with the credentials and a local
    * logon follows; if it fails, the user is told the credentials are wrong. Every other case is
    * passed to handleTokenValue with the buffer's text.
    */
   public StateResetMode handleUnknownUser(SecureTextBuffer password) {
      String hint = password.getTitle();
      if (!StringUtils.isEmpty(hint)) {
         if (UserKeyPreference.getKeyType(password.getText()) != 1) {
            // The credentials are stored only once they are verified.
            if (LogonManager2.verifyCredentials(password)) {
               LogonManager2.writeFileContents(password, hint);
               return LogonManager2.authenticateLocal(password, true);
            }
            else {
               onIncorrectUsernameOrPassword();
               return StateResetMode.RESET_STATE;
            }
         }
      }

      return handleTokenValue(password.getText());
   }

   abstract public void showDefaultErrorMessage();

   abstract public void onIncorrectCredentials(String userId);

   abstract public void onAccountLocked();

   abstract public StateResetMode handleTokenValue(String userId);

   abstract public void onUserLockedOut(SecureTextBuffer pb);

   /**
    * onReset runs before the service check so that subclass state is cleared even when that check
    * fails. In that case RESET_STATE is returned without contacting the server.
    */
   public StateResetMode handleLogonRequest(SecureTextBuffer password) {
      onReset();
      if (!checkServiceAvailable()) {
         return StateResetMode.RESET_STATE;
      }
      else {
         return authenticateUser(password);
      }
   }

   abstract protected void onReset();

   /**
    * With no hint, the stored user id is put on the buffer as its tag, and a blank id ends in
    * onServerError before anything is sent. The transport status is checked first: 1 means
    * password expired, 2 or 5 means offline logon, 3 means session expired, and only 0 goes on to
    * read the AuthenticateUserReply status.
    */
   public StateResetMode authenticateUser(SecureTextBuffer password) {
      if (StringUtils.isEmpty(password.getHint())) {
         String userId = LogonManager2.getStoredUserId();
         password.setTag(userId);
         if (StringUtils.isNullOrBlank(userId, true)) {
            return onServerError();
         }
      }
      ServerResponse reply = ApiClient.sendFor(password, true);
      int status = reply.getStatus();
      if (status == 1) {
         // The AuthenticationTask is requeued and a login snapshot is saved before the subclass
         // handles the expired password.
         JobQueue.getInstance().requeue(new AuthenticationTask(true));
         OfflineLogin.saveLoginSnapshot();
         return onPasswordExpired(password);
      }
      else if (status == 2 || status == 5) {
         return onOfflineLogon();
      }
      else if (status == 3) {
         return onSessionExpired();
      }
      else {
         if (status == 0) {
            // The cast throws ClassCastException if a status-0 payload is not an
            // AuthenticateUserReply.
            AuthenticateUserReply authReply = (AuthenticateUserReply)reply.getPayload();
            status = authReply.getStatus();
            if (status == 101) {
               // Status 101 creates a local user from the reply before the password is accepted.
               LogonManager2.createNewUser(authReply);
               return onPasswordAccepted(password);
            }
            else if (status == 102) {
               String userId = password.getText();
               // When the server forbids logon with the old password and the key type is not 1,
               // the user is marked invalid locally and must log in again. Otherwise the subclass
               // asks for a password change.
               if (authReply.isPreventLoginWithOldPassword() && UserKeyPreference.getKeyType(userId) != 1) {
                  LogonManager2.markInvalid(userId);
                  Dialogs.showLegacyLocalizedKeyed("Your password has been changed on another device. You must log in with your new password.");
                  return StateResetMode.RESET_STATE;
               }
               else {
                  return onPasswordChangeRequired(password);
               }
            }
            else if (status == 109) {
               return onIncorrectPassword();
            }
            else if (status == 103) {
               return onInvalidProvider();
            }
            else if (status == 104) {
               return onNotAuthenticated();
            }
            else if (status == 105) {
               return onAuthenticated();
            }
            else if (status == 107) {
               return onServerError();
            }
            else {
               AppLogger.logLong("Invalid status for AuthenticateUser " + status, status);
               return onUnknownResponse();
            }
         }
         else {
            // Any transport status other than 0, 1, 2, 3 or 5 is logged and handled as an unknown
            // response.
            AppLogger.logLong("Unexpected status for log on message: " + status, status);
            return onUnknownResponse();
         }
      }
   }

   abstract protected StateResetMode onInvalidProvider();

   abstract protected StateResetMode onIncorrectPassword();

   abstract protected StateResetMode onPasswordChangeRequired(SecureTextBuffer password);

   abstract protected StateResetMode onNotAuthenticated();

   abstract protected StateResetMode onAuthenticated();

   abstract protected StateResetMode onPasswordExpired(SecureTextBuffer password);

   abstract protected StateResetMode onServerError();

   abstract protected StateResetMode onOfflineLogon();

   abstract protected StateResetMode onSessionExpired();

   abstract protected StateResetMode onPasswordAccepted(SecureTextBuffer password);

   abstract protected StateResetMode onUnknownResponse();

   abstract public void onFingerprintAuthenticationFailed();

   abstract public void onAccountTemporarilyLocked();

   abstract public void resetCardDriver();

   abstract public void onLogonDisabled();

   abstract public void onFirstTimeLoginFailed();

   abstract public void onNoInternetConnection();

   abstract public void onConnectionProblem();

   abstract public void onDeviceBanned();

   public void reset() {
      LogonManager2.cancelLogon();
   }

   /**
    * If the query for code-mapping data returns null or an empty list, a CodeMappingDownloadTask
    * runs through runAndRecordResult. Any non-zero error code shows a dialog and returns false.
    * Otherwise the logon is notified and true is returned; completeLogon also calls notifyLogon on
    * success.
    */
   public boolean checkServiceAvailable() {
      DatabaseService dbService = DatabaseService.getInstance();
      SmartList<?> codeMappingVersion = dbService.queryValue(64, 1);
      if (SmartList.isNullOrEmpty(codeMappingVersion)) {
         int errorCode = new CodeMappingDownloadTask().runAndRecordResult();
         if (errorCode != 0) {
            Dialogs.showLegacyTextOnly("There was an error logging in. Please check that you are online and try again.");
            return false;
         }
      }
      LogonManager2.notifyLogon();
      return true;
   }

   public abstract void onDeviceKilled();

   public abstract void beginCardTransaction();

   public abstract void onRecordViewError();

   public abstract void addPostLogonPages(Wizard wizard);

   public abstract void onConnectionError();

   abstract public StateResetMode onLocalLogon(boolean success);

   abstract public void onMissingOrganisationId();

   abstract public void onOfflineAfterUpdate();

   abstract public void onAuthenticationError();

   abstract public void onUnitNotEnabledForMobileWorking();

   abstract public void onChangePasswordInvalidProvider();

   abstract public void onUnitNotLive();

   public abstract void onTooManyLoginAttempts();

   abstract public void onConnectionFailure();

   abstract public void onCompleteLogonFailed();

   abstract public void onMissingNhsNumber();

   abstract public void onFirstLoginOffline();

   abstract public void onFirstLoginNoConnection();

   abstract public void onInvalidProviderError();

   abstract public StateResetMode onLogonResponse(AuthenticateUserReply reply, SecureTextBuffer password);

   abstract public void onCancelLogon();

   /**
    * Proceeds only if the wizard is required or the current staff id belongs to an active staff
    * member; otherwise it shows a dialog and returns false. CompleteLogonJob is queued only when
    * no wizard is required. The queue is started before onLogonComplete and registerJobs run. The
    * result is the boolean from waitUntilIdle, checked after every job has been queued. On
    * failure, onConnectionError is called and JobQueue.reset() clears the shared queue.
    */
   public boolean completeLogon(boolean isWizardRequired) {
      if (isWizardRequired || ActiveStaffMember.isStaffMember(AppState.getStaffUniqueId())) {
         AppLogger.logBanner("Logged in as [" + AppState.getUsername() + "] with login type [" + UserKeyPreference.getCurrentKeyType() + "]");
         TableVersionMigrator.migrate();
         OfflineLogin.updateLoggedOn();
         StaffRole staffRole = AppState.getCurrentStaffMember();
         Organisation org = AppState.getUserProfile();
         Logger.log("Successfully logged on as " + staffRole.getNameWithDescription() + " at " + org.getName());

         AppState.getSettings().setLoggedIn(true);

         JobQueue queue = JobQueue.getInstance();
         if (!isWizardRequired) {
            CompleteLogonJob task = new CompleteLogonJob();
            queue.addJob(task);
         }
         queue.start();
         onLogonComplete();
         HomeHeartbeat.startHeartbeat();
         registerJobs(queue);
         AppLogger.testLocalFiles();
         InteractionLogger.getInstance().enable();
         KeyValueStore driver = LogonManager2.getCardDriver();
         // The card driver is committed before data downloading is reported and the queue is
         // awaited.
         driver.commit();
         BackgroundTasks.reportMessage("Downloading data...");
         boolean success = queue.waitUntilIdle();

         if (success) {
            EventLogger.startTimers();
            LogonManager2.notifyLogon();
            BackgroundTasks.reportMessage("Please wait...");
            return true;
         }
         else {
            onConnectionError();
            JobQueue.reset();
            return false;
         }
      } else {
         Dialogs.showLocalizedShort("You cannot log in as this role at this organisation.");
         return false;
      }
   }

   public abstract void onLogonComplete();

   abstract public void onIncorrectUsernameOrPassword();

   abstract public void onServerConnectionError();

   public abstract String getReinstallMessage();

   public abstract boolean allowsLogon(SecureTextBuffer password);

}
