/*
 * Drives user logon: it checks the entered credentials, waits for reference data, and then either
 * opens the user's local encrypted database or authenticates with the server and creates the local
 * user records. It also resolves a chosen staff role against its organisation, talking to the
 * server for a role with no local data. All state is static: the AuthFlow handler receives each
 * outcome and UI step, the KeyValueStore card driver serves smart-card checks and PIN decryption,
 * and a pending login id carries an OpenID token from openIdLogon to verifyCredentials.
 * setStatusHandler and setCardDriver must run before the paths that use them. Most paths return a
 * StateResetMode, and logon clears login caches whenever that is RESET_STATE.
 */
package app.clinical;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public final class LogonManager2 implements LookupConstants{

    /**
     * OpenID session token set by openIdLogon; verifyCredentials saves it into the type-7 info
     * record after a successful open and clears it, and getStoredUserId reads it back.
     */
    private static String pendingLoginId;
    /**
     * Smart-card store set through setCardDriver; it is used for readiness checks, PIN decryption,
     * opening after loginUser and the lockout timeout, so it must be set before those calls.
     */
    private static KeyValueStore cardDriver;
    /**
     * Receives each logon outcome and UI step; it must be set through setStatusHandler before any
     * logon path runs, or calls on it throw NullPointerException.
     */
    private static AuthFlow statusHandler;

    /**
     * Sends the OpenID request on a background task and handles the reply in the second callback.
     * A pending reply means offline and only shows a dialog. A successful one builds credentials
     * whose tag is the session token and whose title is the key chosen by selectLoginKey, then
     * passes them to cb. A failed one shows each error whose code differs from its no-error value,
     * 0 for OpenID and -1 for sign-up; a null payload shows nothing.
     */
    public static void openIdLogon(final int loginType, final String state, final String code, final Consumer<SecureTextBuffer> cb) {
        BackgroundTasks.execute(new Provider<ServerResponse>() {
            public ServerResponse get() {
                return ApiClient.send(new OpenIdLogonRequest(loginType, state, code));
            }
        }, new Consumer<ServerResponse>() {
            public void accept(ServerResponse resp) {
                OpenIdLogonRequest request = (OpenIdLogonRequest) resp.getPayload();
                if (resp.isPending()) {
                    Dialogs.showLegacyObjectText("The app is offline. You must be online to use {0}.",
                            LoginErrorMessages.loginTypeName(loginType));
                    return;
                }
                if (request != null && request.isAuthSuccess()) {
                    String username = request.getUsername();
                    String sessionToken = request.getToken();
                    String password = request.getKey();
                    // Kept so verifyCredentials can persist the token once the user database
                    // opens.
                    LogonManager2.setPendingLoginId(sessionToken);
                    SecureTextBuffer credentials = SecureTextBuffer.create(username, new char[0], null);
                    password = selectLoginKey(password, username);
                    credentials.setTag(sessionToken);
                    credentials.setTitle(password);
                    AppState.getSettings().setOpenIdLogon(true);
                    cb.accept(credentials);
                } else if (request != null) {
                    int loginError = request.getOpenIdError();
                    if (loginError != 0) {
                        Dialogs.showLegacyText(LoginErrorMessages.loginErrorMessage(loginError, loginType));
                    }
                    int signUpError = request.getSignupError();
                    if (signUpError != -1) {
                        Dialogs.showLegacyText(SignUpUtil.getSignUpErrorMessage(signUpError));
                    }
                }
            }
        }, "Open ID Logon");
    }

    /**
     * False when no username is set; otherwise reports whether that user's database file exists.
     */
    public static boolean hasLocalUserFile() {
        String username = AppState.getUsername();
        if (StringUtils.isEmpty(username)) {
            return false;
        }
        final DatabaseService dbService = DatabaseService.getInstance();
        return dbService.getUserDatabaseFile(username).exists();
    }

    /**
     * Puts the hash of the entered password into the hint; storeLogonState later copies the hint
     * into AppState as the PIN. A null or empty password leaves the hint unchanged.
     */
    public static void encryptPassword(SecureTextBuffer buffer) {
        char[] password = buffer.getSecret();
        if (!CollectionUtils.isNullOrEmptyChars(password)) {
            String hash = PasswordHashing.hashPassword(password);
            buffer.setHint(hash);
        }
    }

    /**
     * Opens the device database, type 3; openDatabase handles the failure path.
     */
    public static boolean openDeviceDb() {
        return openDatabase("device\\", 3);
    }

    /**
     * Opens a database keyed by the device id. On failure it logs and shows the handler's
     * reinstall message, so statusHandler must already be set, and the caller gets false.
     */
    private static boolean openDatabase(String protocol, int databaseType) {
        final char[] encryptionKey = AppState.getDeviceIdForEncryption().toCharArray();
        DatabaseEntry path = DatabaseService.getInstance().openDatabase(protocol, encryptionKey, databaseType);
        boolean success = path != null;
        if (!success) {
            AppLogger.logInfo("Failed to initialise Device DB - ENDING APPLICATION");
            AppLogger.showMessage(statusHandler.getReinstallMessage(), 1);
        }
        return success;
    }

    /**
     * The device database is opened only if the reference one succeeded.
     */
    private static boolean openAllDatabases() {
        return openReferenceDatabase() && openDeviceDb();
    }

    /**
     * Looks for the organisation key in settings, then in preference 64, then asks the server. A
     * found key is written to preference 64 and cleared from settings, so later logons read it
     * from the preference, and the organisation database, type 4, is opened with it under the org
     * id. With no key anywhere it shows an online-required message and returns false.
     */
    public static boolean prepareAccessKey(StaffRole staffRole) {
        String orgEncKey;
        String orgId = staffRole.getOrgId();
        orgEncKey = AppState.getSettings().getOrgEncKey();
        if (StringUtils.isEmpty(orgEncKey)) {
            orgEncKey = Preference2.getStringPreference(64L);
        }
        if (StringUtils.isEmpty(orgEncKey)) {
            // Only reached when neither local source had a key; a failed request leaves the key
            // empty.
            ServerResponse serverResponse = ApiClient.send(new DbKeyRequest(orgId));
            if (ServerResponse.isSuccessful(serverResponse)) {
                DbKeyRequest request = (DbKeyRequest) serverResponse.getPayload();
                orgEncKey = request.getOrgEncKey();
            }
        }
        if (StringUtils.isEmpty(orgEncKey)) {
            String msg = "You must be online when logging in for the first time after updating {0}. Please check your connection and try again.";
            msg = Localizer.formatObject(msg, SessionManager.getVersion());
            Dialogs.showShortOrLong(msg);
            return false;
        }
        Preference2.setStringPreference(64L, orgEncKey);
        AppState.getSettings().setOrgEncKey(null);
        DatabaseEntry path = DatabaseService.getInstance().openDatabaseWithKey(orgId, orgEncKey, 4);
        boolean success = path != null;
        return success;
    }

    /**
     * Opens the reference database, type 1, with the device key.
     */
    public static boolean openReferenceDatabase() {
        boolean success = openDatabase("reference\\", 1);
        // Row counts are logged only in the patient app.
        if (success && AppState.isPatientApp()) {
            logReferenceInfo();
        }
        return success;
    }

    /**
     * Overwrites the user's database file with the text INVALID, encrypted with the key getDbKey
     * derives from a buffer built from empty character arrays.
     */
    public static void markInvalid(String username) {
        SecureTextBuffer buffer;
        String content = "INVALID";
        buffer = SecureTextBuffer.create(username, new char[0], new char[0]);
        writeFileContents(buffer, content);
    }

    /**
     * Logs the row count of each table registered for database type 1. An empty table 7, 10 or 8
     * is reported instead of logged; any exception ends the loop and is logged, and the store is
     * closed in every case.
     */
    private static void logReferenceInfo() {
        int[] numArray = DatabaseEntry.getEntityIdsForType(1);
        Logger.log("Logging reference database info");
        DatabaseEntry entry = DatabaseEntry.getByType(1);
        DataStore dataStore = null;
        try {
            dataStore = DatabaseService.getInstance().openDataStore(entry);
            for (int i = 0; i < numArray.length; i++) {
                int tableId = numArray[i];
                DatabaseTableTask table = DatabaseEntry.findEntity(tableId);
                String tableName = DatabaseService.getInstance().getTableName(tableId);
                long rowCount = table.countRows(dataStore, tableName);
                if (rowCount == 0L && (tableId == 7 || tableId == 10 || tableId == 8)) {
                    AppLogger.reportMessage("Reference table " + tableName + " has 0 rows.");
                } else {
                    AppLogger.logInfo("Reference table " + tableName + " has " + rowCount + " rows.");
                }
            }
        } catch (Exception ex) {
            AppLogger.logThrowable(ex);
        } finally {
            DatabaseQueries.closeQuietly(dataStore);
        }
    }

    /**
     * Sets the staff member, then makes sure the role has account details: when none exist, a
     * record with a fresh random key is created and saved, and a failed save returns false. That
     * stored password opens the user database, type 2. Only then is the organisation key prepared,
     * and the card driver is opened only if both steps succeeded.
     */
    public static boolean loginUser(StaffRole staffRole) {
        boolean success = false;
        AppState.setStaffMember(staffRole);
        final String username = AppState.getUsername();
        AppLogger.logInfo("Logging in as " + staffRole.getNameWithDescription());
        StaffRoleDetails details = staffRole.getUserAccount();
        if (details == null) {
            final String staffRoleId = staffRole.getStaffRoleId();
            final String password = AppState.generateRandomKey();
            details = new StaffRoleDetails();
            details.markNew();
            details.setStaffId(staffRoleId);
            details.setPassword(password);
            if (!DatabaseService.getInstance().saveRecord(details)) {
                return false;
            }
        }
        // The details' password, not an id, is the key for this role's user database.
        final String staffRoleDetailsId = details.getPassword();
        final DatabaseEntry path = DatabaseService.getInstance().openDatabaseWithKey(username, staffRoleDetailsId, 2);
        success = path != null;
        if (success) {
            success = prepareAccessKey(staffRole);
        }
        if (success) {
            cardDriver.open();
        }
        return success;
    }

    /**
     * A non-empty title, which openIdLogon sets to the selected key, is used as the database key
     * as it stands; otherwise getDbKey derives the key from password and token. Either way success
     * means the user database, type 0, opened.
     */
    public static boolean verifyCredentials(SecureTextBuffer buffer) {
        boolean success = false;
        final String username = buffer.getText();
        final String password = buffer.getTitle();
        if (!StringUtils.isEmpty(password)) {
            DatabaseEntry path = DatabaseService.getInstance().openDatabaseWithKey(username, password, 0);
            success = path != null;
        } else {
            char[] dbKey = getDbKey(buffer);
            final DatabaseService dbService = DatabaseService.getInstance();
            DatabaseEntry path = dbService.openDatabase(username, dbKey, 0);
            success = path != null;
        }
        if (success) {
            // Auto-login is on whenever the buffer carries a non-empty token, such as one set by
            // loadSmartCardPin.
            AppState.setAutoLogin(!(buffer.getToken().length <= 0));
            // A pending OpenID token is saved once and then cleared, so a later logon does not
            // save it again.
            if (!StringUtils.isEmpty(pendingLoginId)) {
                final MiscellaneousRecord info = MiscellaneousRecord.forType(7L);
                info.setString(pendingLoginId);
                AppState.saveInfo(info);
                pendingLoginId = null;
            }
        }
        return success;
    }

    /**
     * Role and organisation must pass isOnlineLogon, or the handler is told logon is disabled and
     * RESET_STATE is returned. A role with no local data goes through loginNewUser, any other
     * through loginExistingUser, and the staff member is saved to the file store only when the
     * result is DO_NOT_RESET_STATE.
     */
    public static StateResetMode resolveLogin(StaffRole staffRole, Organisation organisation) {
        StateResetMode result = StateResetMode.RESET_STATE;
        if (!isOnlineLogon(staffRole, organisation)) {
            statusHandler.onLogonDisabled();
            return result;
        }
        final String staffRoleId = staffRole.getStaffRoleId();
        final String organisationId = staffRole.getOrgId();
        boolean isNewUser = !DatabaseService.getInstance().hasUserData(staffRoleId, organisationId);
        if (isNewUser) {
            result = loginNewUser(staffRole, organisation);
        } else {
            result = loginExistingUser(staffRole, organisation);
        }
        if (result == StateResetMode.DO_NOT_RESET_STATE) {
            FileStore2.getInstance().saveStaffMember(staffRoleId);
        }
        return result;
    }

    /**
     * Logs in locally first and then asks the server whether the session is still valid; that
     * answer goes to completeLogon, which runs only if onLocalLogon allowed logon to go on.
     */
    private static StateResetMode loginExistingUser(StaffRole staffRole, Organisation organisation) {
        StateResetMode result = StateResetMode.RESET_STATE;
        final boolean success = loginUser(staffRole);
        if (success) {
            storeUserState(staffRole, organisation);
            boolean sessionValid = isSessionValid();
            result = statusHandler.onLocalLogon(false);
            if (result == StateResetMode.DO_NOT_RESET_STATE) {
                result = statusHandler.completeLogon(sessionValid) ? StateResetMode.DO_NOT_RESET_STATE : StateResetMode.RESET_STATE;
            }
        }
        return result;
    }

    /**
     * The unit is authenticated with the server before anything local is created, and
     * completeLogon is always told the session is valid. A local login failure after server
     * success resets state and tells the handler.
     */
    private static StateResetMode loginNewUser(StaffRole staffRole, Organisation organisation) {
        StateResetMode result = authenticateUnit(staffRole, organisation);
        if (result == StateResetMode.DO_NOT_RESET_STATE) {
            storeUserState(staffRole, organisation);
            final boolean success = loginUser(staffRole);
            if (success) {
                result = statusHandler.onLocalLogon(false);
                if (result == StateResetMode.DO_NOT_RESET_STATE) {
                    result = statusHandler.completeLogon(true) ? StateResetMode.DO_NOT_RESET_STATE : StateResetMode.RESET_STATE;
                }
            } else {
                result = StateResetMode.RESET_STATE;
                statusHandler.onFirstTimeLoginFailed();
            }
        }
        return result;
    }

    /**
     * Does nothing when the ODS id is unchanged or no staff roles exist under the old id. The
     * patient app only reports the change; otherwise the user is asked whether to run a
     * DatabaseRenameTask2 for the old id, the new id and those roles.
     */
    private static void checkOrgIdChange(Organisation org, String oldOrgId) {
        String newOrgId = org.getOdsId();
        if (oldOrgId.equals(newOrgId)) {
            return;
        }
        SmartList<StaffRole> staffRoles = StaffRole.getMatchingRoles(oldOrgId);
        if (SmartList.isNullOrEmpty(staffRoles)) {
            return;
        }
        boolean patientApp = AppState.getDeviceSettings().isPatientApp();
        if (patientApp) {
            String msg = "Patient app unit ID has changed from " + oldOrgId;
            msg += " to " + newOrgId;
            msg += ". This shouldn't happen - the user will not be able to migrate their local data";
            AppLogger.reportMessage(msg);
        } else {
            String orgName = org.getName();
            String msg = "MedSystem has identified that {0} has changed its Organisation ID from {1} to {2}.\r\n\r\nDo you want to migrate the data stored on this device?";
            SmartList<String> msgArgs = SmartList.ofAll(orgName, oldOrgId, newOrgId);
            DatabaseRenameTask2 task = new DatabaseRenameTask2(oldOrgId, newOrgId, staffRoles);
            Dialogs.showLegacyYesNoAction(task, msg, msgArgs);
        }
    }

    /**
     * Builds a wizard from the handler's post-logon pages and starts it; the runnables set here
     * run only when the wizard completes or is cancelled.
     */
    private static void showLogonScreen() {
        Wizard logonWizard = new Wizard(false);
        statusHandler.addPostLogonPages(logonWizard);
        // Completion hands control to the handler, which saves the agreements and opens the app.
        // Cancelling clears the login caches.
        logonWizard.setOnCompletionRunnable(new Runnable() {
            public void run() {
                LogonManager2.statusHandler.onCancelLogon();
            }
        });
        logonWizard.setOnScreenCancelled(new Runnable() {
            public void run() {
                AppFacade.clearCachesForLogin();
            }
        });
        logonWizard.start();
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own dialog: a username
     * of 1 to 49 characters, then, when the buffer has no display text, a password, a usable smart
     * card if a key was entered, and a decryptable PIN. The handler decides last through
     * allowsLogon.
     */
    private static boolean validateCredentials(SecureTextBuffer buffer) {
        final String username = buffer.getText();
        if (StringUtils.isEmpty(username)) {
            Dialogs.showLegacyTextOnly("You must enter a username.");
            return false;
        }
        // A 50-character name is rejected; 49 is the longest accepted.
        if (username.length() >= 50) {
            Dialogs.showLegacyObjectText("Usernames must be shorter than {0} characters.", 50);
            return false;
        }
        // Buffers with display text skip the password and smart-card checks.
        if (!buffer.hasDisplayText()) {
            final char[] password = buffer.getSecret();
            if (CollectionUtils.isNullOrEmptyChars(password)) {
                Dialogs.showLegacyTextOnly("You must enter a password.");
                return false;
            }
            final char[] key = buffer.getKey();
            boolean success = checkSmartCard(key);
            if (!success) {
                return false;
            }
            if (buffer.hasKey()) {
                success = loadSmartCardPin(buffer);
                if (!success) {
                    Dialogs.showLegacyLocalizedKeyed("Failed to access the smart card.<BR><BR>You should check that<BR>-you have entered the correct PIN,<BR>-the smart card is in the reader,<BR>-the smart card reader is attached and<BR>-the card software is installed correctly.");
                    return false;
                }
            }
        }
        boolean success = statusHandler.allowsLogon(buffer);
        if (!success) {
            return false;
        }
        return true;
    }

    /**
     * Counts the attempt first. With a true flag it hashes the password into the hint and stores
     * session state before the handler authenticates; with a false flag the handler alone decides.
     * authenticate passes the result of verifyCredentials as the flag.
     */
    public static StateResetMode authenticateLocal(SecureTextBuffer buffer, boolean hasUserFile) {
        LoginAttempt.recordAttempt(buffer.getText(), hasUserFile);
        StateResetMode result;
        if (hasUserFile) {
            encryptPassword(buffer);
            storeLogonState(buffer);
            result = statusHandler.authenticateUser(buffer);
        } else {
            result = statusHandler.handleAuthStatus(buffer);
        }
        return result;
    }

    /**
     * Replays each UnitChange entry that recordUnitChanges saved in info record type 5 through
     * checkOrgIdChange, then empties the record so the changes are not replayed at the next logon.
     */
    private static void applyUnitChanges() {
        MiscellaneousRecord info = AppState.findOrCreateInfo(5L);
        XmlTag xml = info.getXmlValue();
        ArrayList changes = xml.getChildrenNamed("UnitChange");
        int size = changes.size();
        for (int index = 0; index < size; ++index) {
            XmlTag tag = (XmlTag) changes.get(index);
            String uniqueId = tag.getStringOrEmpty("UniqueId");
            String oldOrgId = tag.getStringOrEmpty("OldOrgId");
            Organisation org = Organisation.getByUniqueId(uniqueId);
            checkOrgIdChange(org, oldOrgId);
        }
        info.setString("");
        AppState.saveInfo(info);
    }

    public static void setStatusHandler(AuthFlow handler) {
        statusHandler = handler;
    }

    public static void setCardDriver(KeyValueStore driver) {
        cardDriver = driver;
    }

    /**
     * Deletes any existing database file for the user and writes the content encrypted with the
     * getDbKey key. Null or empty content returns before the file is touched.
     */
    public static void writeFileContents(SecureTextBuffer buffer, String content) {
        final String username = buffer.getText();
        final DatabaseService dbService = DatabaseService.getInstance();
        final File file = dbService.getUserDatabaseFile(username);
        if (StringUtils.isEmpty(content)) {
            return;
        }
        if (file.exists()) {
            file.delete();
        }
        dbService.writeEncryptedFile(file, content.getBytes(), getDbKey(buffer));
    }

    /**
     * Removes the entry stored under the given key from the card driver store.
     */
    public static void setSessionKey(String sessionKey) {
        cardDriver.remove(sessionKey);
    }

    /**
     * Sends a heartbeat; only a status of 0 saves the access rights from its reply and returns
     * true.
     */
    public static boolean loadSessionData() {
        ServerResponse serverResponse = ApiClient.sendHeartbeat();
        if (serverResponse.getStatus() != 0) {
            return false;
        }
        AccessRightsReplyParser parser = (AccessRightsReplyParser) serverResponse.getPayload();
        java.util.HashMap<Integer, Boolean> rights = parser.getAccessRights();
        AccessRight.saveRights(rights);
        return true;
    }

    /**
     * recordUnitChanges compares the reply with Organisation.getByIdMap(), so it runs before the
     * reply's organisations and their roles are saved; applyUnitChanges then acts on what it
     * recorded. Last, a CurrentUser record with the reply's user id is saved.
     */
    public static void createNewUser(AuthenticateUserReply reply) {
        recordUnitChanges(reply);
        SmartList<Organisation> organisations = reply.getOrganisations();
        DatabaseService.getInstance().saveRecords(organisations);
        saveRoles(organisations);
        applyUnitChanges();
        final String userId = reply.getUserUniqueId();
        final CurrentUser userRecord = new CurrentUser();
        userRecord.setUserUniqueId(userId);
        DatabaseService.getInstance().saveRecord(userRecord);
    }

    /**
     * Package-level entry to the logon screen, used by showLogonWithMessage.
     */
    static void launchLogonScreen() {
        showLogonScreen();
    }

    private static void saveRoles(SmartList<Organisation> organisations) {
        int size = organisations.size();
        for (int index = 0; index < size; ++index) {
            Organisation organisation = organisations.get(index);
            SmartList<StaffRole> roles = organisation.getRoles();
            DatabaseService.getInstance().saveRecords(roles);
        }
    }

    /**
     * Builds a path from a prefix plus the hashed username under the store's cache directory and,
     * if that path exists, passes it to AppState.setPasswordHash. On Windows a warning is logged
     * as well.
     */
    private static void clearCachedFiles(SecureTextBuffer buffer) {
        String username = buffer.getText();
        String cacheDirectory;
        final FileStore3 xmlStore = FileUtils2.getFileStore();
        String hashedUsername = FileStore2.getInstance().hashPassword(username);
        cacheDirectory = DatabaseQueries.localDatabaseDeletedEvent + hashedUsername;
        cacheDirectory = xmlStore.joinPath(FileStore2.getInstance().getCacheDirectory(), cacheDirectory);
        if (xmlStore.exists(cacheDirectory)) {
            AppState.setPasswordHash(cacheDirectory);
        }
        if (AppState.getOsName().equals("Windows")) {
            Logger.logWarning("AuthenticationMk2 has not been implemented for Windows mobile working");
        }
    }

    /**
     * Wraps authenticate, and the credentials are in settings only while it runs. Whenever the
     * result is RESET_STATE, also when authenticate throws and result keeps its starting value,
     * the login caches are cleared.
     */
    public static StateResetMode logon(SecureTextBuffer buffer) {
        Logger.log("Attempting to log in as [" + buffer.getText() + "]");
        clearCachedFiles(buffer);
        StateResetMode result = StateResetMode.RESET_STATE;
        try {
            AppState.getSettings().setLogonCredentials(buffer);
            result = authenticate(buffer);
            AppState.getSettings().setLogonCredentials(null);
        } finally {
            if (result == StateResetMode.RESET_STATE) {
                AppLogger.logLegacy("Will reset login caches here");
                // Read before clearCaches and put back after it, so the unit id and encrypted key
                // survive the reset.
                int unitId = AppState.getSettings().getUnitId();
                DateTime dateTime = AppState.getEncryptedKey();
                SessionManager.clearCaches(true, false);
                AppState.getSettings().setUnitId(unitId);
                AppState.setKeyPair(dateTime);
            }
        }
        return result;
    }

    public static void setPendingLoginId(String loginId) {
        pendingLoginId = loginId;
    }

    /**
     * After validation and the reference-data wait, a user with a local database file is checked
     * offline against it; a user without one goes to the server through handleAuthResponse.
     */
    private static StateResetMode authenticate(SecureTextBuffer buffer) {
        if (!validateCredentials(buffer)) {
            return StateResetMode.RESET_STATE;
        }
        // Polls every 250 ms until the reference update finishes, with no time limit. It logs on
        // each pass only in coder mode.
        while (!ReferenceDbUpdater.isUpdateDone()) {
            if (AppState.isCoderMode()) {
                Logger.log("Waiting for reference data to be ready before authenticating.");
            }
            ThreadUtils.sleep(250L);
        }
        if (AppState.isCoderMode()) {
            Logger.log("Starting to authenticate");
        }
        final String sessionKey = buffer.getText();
        final DatabaseService dbService = DatabaseService.getInstance();
        if (dbService.databaseFileExists(sessionKey)) {
            // Both databases must open before the user database can be verified; a failure returns
            // RESET_STATE.
            if (!openAllDatabases()) {
                return StateResetMode.RESET_STATE;
            }
            final boolean verified = verifyCredentials(buffer);
            return authenticateLocal(buffer, verified);
        }
        return handleAuthResponse(buffer);
    }

    /**
     * Shows the cached logon message, if any, and runs the callback from its dialog; with none the
     * callback runs at once.
     */
    private static void showLogonMessage(java.lang.Runnable callback) {
        String message = AppState.getCachedNumber();
        if (!StringUtils.isEmpty(message)) {
            Dialogs.showLegacyRunnableDialog(message, "Configurable Logon Message", callback);
        } else {
            callback.run();
        }
    }

    /**
     * The password hash goes into the hint before sending. Transport status 1, 2, 5 or any other
     * non-zero value ends with a handler call and RESET_STATE. Reply status 101 is the only one
     * that sets up the local user; each other reply status, known or not, ends in RESET_STATE
     * after its handler call.
     */
    public static StateResetMode handleAuthResponse(final SecureTextBuffer buffer) {
        encryptPassword(buffer);
        final ServerResponse serverResponse = ApiClient.sendFor(buffer, true);
        int status = serverResponse.getStatus();
        if (status == 1) {
            statusHandler.onFirstLoginNoConnection();
            return StateResetMode.RESET_STATE;
        }
        if (status == 2 || status == 5) {
            statusHandler.onConnectionProblem();
            return StateResetMode.RESET_STATE;
        }
        if (status != 0) {
            Logger.logWarning("Invalid response for Authentication message " + status);
            statusHandler.onAuthenticationError();
            return StateResetMode.RESET_STATE;
        }
        final AuthenticateUserReply reply = (AuthenticateUserReply) serverResponse.getPayload();
        status = reply.getStatus();
        if (status == 101) {
            // Session state is stored before the databases open and the credentials are verified;
            // a failure here stops before any user records are written.
            storeLogonState(buffer);
            boolean verified = openAllDatabases() && verifyCredentials(buffer);
            if (!verified) {
                AppLogger.logInfo("Error initting the database for a new user.");
                statusHandler.onAuthenticationError();
                return StateResetMode.RESET_STATE;
            }
            LoginAttempt.recordAttempt(buffer.getText(), true);
            DatabaseService.getInstance().checkDbKey(0, buffer);
            reply.syncMemorableInfo();
            createNewUser(reply);
            UserKeyPreference.createIfMissing(buffer);
            // Only a true answer lets the handler turn the reply into the final result.
            boolean offline = statusHandler.checkServiceAvailable();
            if (!offline) {
                return StateResetMode.RESET_STATE;
            }
            return statusHandler.onLogonResponse(reply, buffer);
        }
        if (status == 102 || status == 109) {
            statusHandler.onIncorrectUsernameOrPassword();
            return StateResetMode.RESET_STATE;
        }
        if (status == 103) {
            statusHandler.onInvalidProviderError();
            return StateResetMode.RESET_STATE;
        }
        if (status == 104) {
            statusHandler.onAuthenticationError();
            return StateResetMode.RESET_STATE;
        }
        if (status == 105) {
            statusHandler.onTooManyLoginAttempts();
            return StateResetMode.RESET_STATE;
        }
        if (status == 106) {
            statusHandler.showDefaultErrorMessage();
            return StateResetMode.RESET_STATE;
        }
        if (status == 108) {
            statusHandler.onMissingNhsNumber();
            return StateResetMode.RESET_STATE;
        }
        AppLogger.reportMessage("Invalid status for AuthenticateUser " + status);
        statusHandler.onAuthenticationError();
        return StateResetMode.RESET_STATE;
    }

    public static void resetLogon() {
        statusHandler.reset();
    }

    /**
     * Sends authentication again with the key store config from AppState. Transport status 2, 3 or
     * 5 is a connection failure and 1 is no internet; success needs status 0 and reply status 101,
     * which also creates the user records.
     */
    private static boolean retryAuthentication() {
        final boolean success;
        final SecureTextBuffer config = AppState.createKeyStoreConfig();
        final ServerResponse serverResponse = ApiClient.sendFor(config, true);
        int status = serverResponse.getStatus();
        if (status == 2 || status == 3 || status == 5) {
            statusHandler.onConnectionFailure();
            success = false;
        } else if (status == 1) {
            statusHandler.onNoInternetConnection();
            success = false;
        } else if (status != 0) {
            success = false;
        } else {
            AuthenticateUserReply reply = (AuthenticateUserReply) serverResponse.getPayload();
            final int replyOutcome = reply.getStatus();
            if (replyOutcome != 101) {
                success = false;
            } else {
                createNewUser(reply);
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns true when the status was 103, 104 or 105 and its handler call was made; any other
     * status is left to the caller.
     */
    public static boolean handleStatusCode(int status) {
        if (status == 103) {
            statusHandler.onChangePasswordInvalidProvider();
            return true;
        }
        if (status == 104) {
            statusHandler.onAccountTemporarilyLocked();
            return true;
        }
        if (status == 105) {
            statusHandler.onAccountLocked();
            return true;
        }
        return false;
    }

    private static void storeUserState(StaffRole role, Organisation organisation) {
        AppState.setUserRole(organisation);
        AppState.setStaffMember(role);
    }

    /**
     * Stores the username as session key and the hint as the PIN; encryptPassword sets that hint
     * to the password hash.
     */
    private static void storeLogonState(SecureTextBuffer buffer) {
        final String username = buffer.getText();
        AppState.setSessionKey(username);
        final String hint = buffer.getHint();
        AppState.setPin(hint);
        // The plain password is kept in settings only in the patient app.
        if (AppState.isPatientApp()) {
            final char[] password = buffer.getSecret();
            AppState.getSettings().setPassword(password);
        }
    }

    /**
     * For each organisation in the reply that already exists locally under the same unique id but
     * with a different ODS id, appends a UnitChange tag with the unique id and old id to info
     * record type 5 and saves it. Example: stored U1 with id A and reply U1 with id B give
     * UniqueId U1 and OldOrgId A; organisations not stored yet are skipped.
     */
    private static void recordUnitChanges(AuthenticateUserReply reply) {
        SmartList organisations = reply.getOrganisations();
        HashMap orgById = Organisation.getByIdMap();
        int size = organisations.size();
        for (int index = 0; index < size; ++index) {
            Organisation organisation = (Organisation) organisations.get(index);
            String uniqueId = organisation.getUniqueId();
            String newOrgId = organisation.getOdsId();
            Organisation existingOrg = (Organisation) orgById.get(uniqueId);
            if (existingOrg != null) {
                String oldOrgId = existingOrg.getOdsId();
                if (!newOrgId.equals(oldOrgId)) {
                    XmlTag change = new XmlTag("UnitChange");
                    change.addChildNamed("UniqueId", uniqueId);
                    change.addChildNamed("OldOrgId", oldOrgId);
                    MiscellaneousRecord info = AppState.findOrCreateInfo(5L);
                    XmlTag value = info.getXmlValue();
                    value.addChildTag(change);
                    info.setStringFromXml(value);
                    AppState.saveInfo(info);
                }
            }
        }
    }

    public static void setTokenValue(String name) {
        cardDriver.setName(name);
    }

    /**
     * The timeout is read on the calling thread and applied to the card driver on the UI thread.
     */
    public static void notifyLogon() {
        final long timeout = AppState.getLockoutTime();
        ThreadUtils.postToUiThread(new Runnable() {
            public void run() {
                LogonManager2.getCardDriver().setTimeout(timeout);
            }
        });
    }

    /**
     * A success resets the failure counter and returns true. A failure adds one and returns true
     * while the count is at most 5: the fifth failure in a row still returns true, the sixth
     * returns false.
     */
    private static boolean checkLockout(boolean valid, String auth_type) {
        if (valid) {
            AppState.getSettings().setFailedAttempts(0);
            return true;
        }
        int attempts = AppState.getSettings().getFailedAttempts() + 1;
        AppState.getSettings().setFailedAttempts(attempts);
        return attempts <= 5;
    }

    public static void cancelLogon() {
        cardDriver.clear();
    }

    private static boolean isOnlineLogon(StaffRole role, Organisation organisation) {
        final boolean roleActivated = role.isEnabled();
        boolean orgValidated = organisation.isMobileEnabled();
        // The role must be activated. The organisation must be validated unless this is the patient
        // app.
        boolean onlineLogon = roleActivated && (orgValidated || AppState.isPatientApp());
        return onlineLogon;
    }

    /**
     * Asks the server about the current staff role, the patient and whether a primary token
     * exists; the session is valid only when the transport status is 0 and the reply status is
     * 101.
     */
    public static boolean isSessionValid() {
        ServerResponse serverResponse = ApiClient.sendDeviceRequest(AppState.getCurrentStaffMember().getStaffRoleId(),
                AppState.getPatientId(), AppState.getPrimaryToken() != null);
        if (serverResponse.getStatus() != 0) {
            return false;
        }
        LogonReplyHandler logonReplyHandler = (LogonReplyHandler) serverResponse.getPayload();
        return logonReplyHandler.getStatus() == 101;
    }

    /**
     * A null or empty key means no smart card is in use and passes. Otherwise the driver must be
     * ready and then open, and each failure shows its own dialog.
     */
    public static boolean checkSmartCard(final char[] key) {
        boolean success;
        if (!CollectionUtils.isNullOrEmptyChars(key)) {
            if (!cardDriver.isReady()) {
                Dialogs.showLegacyTextOnly("You cannot log in using a smart card because the Gemalto smart card driver is not installed.");
                success = false;
            } else if (!cardDriver.isOpen()) {
                Dialogs.showLegacyTextOnly("Cannot find an attached smart card.");
                success = false;
            } else {
                success = true;
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Opens the device database, then looks up the user's key type: type 2 keeps the key as given,
     * and any other type passes it through StringCodec.convert.
     */
    public static String selectLoginKey(String key, String username) {
        openDeviceDb();
        int keyType = UserKeyPreference.getKeyType(username);
        if (keyType == 2) {
            return key;
        }
        return StringCodec.convert(key);
    }

    /**
     * Returns null on success, a message on empty input or a wrong entry, and an empty string once
     * checkLockout returns false. A stored PIN file chooses both what is checked, the device key
     * instead of the password, and the word used in messages. Empty input returns before the
     * failure counter changes.
     */
    public static String validatePin(char[] inputPin) {
        String errorMessage;
        boolean isSuccess;
        final boolean hasStoredPin = PinLogon.hasPinFile();
        String auth_type;
        if (hasStoredPin) {
            auth_type = Localizer.translateSimple("PIN");
        } else {
            auth_type = Localizer.translateSimple("password");
        }
        if (inputPin.length == 0) {
            errorMessage = "You must enter a {0}.";
            errorMessage = Localizer.formatObject(errorMessage, auth_type);
            return errorMessage;
        }
        final DatabaseService dbService = DatabaseService.getInstance();
        if (hasStoredPin) {
            isSuccess = dbService.checkDeviceKey(inputPin);
        } else {
            isSuccess = dbService.checkPassword(inputPin);
        }
        boolean lockedOut = checkLockout(isSuccess, auth_type);
        // Reached from the sixth failure in a row onwards; the message is logged, and the caller
        // gets an empty string instead of its text.
        if (!lockedOut) {
            AppLogger.logInfo("Too many invalid password attempts on lockout screen.");
            errorMessage = "There have been too many invalid {0} attempts.";
            errorMessage = Localizer.formatObject(errorMessage, auth_type);
            AppLogger.logError(errorMessage);
            return "";
        }
        if (!isSuccess) {
            errorMessage = "Incorrect {0}.";
            errorMessage = Localizer.formatObject(errorMessage, auth_type);
            return errorMessage;
        }
        return null;
    }

    /**
     * Fills 128 bytes from SecureRandom and returns them encoded by StringCodec.encodeBytes.
     */
    public static String generateRandomToken() {
        SecureRandom rng = new SecureRandom();
        final byte[] bytes = new byte[128];
        rng.nextBytes(bytes);
        String base64 = StringCodec.encodeBytes(bytes);
        return base64;
    }

    /**
     * A blank ODS id stops before any request. Transport status 1 is an offline first login;
     * status 3 calls retryAuthentication and, if that succeeds, repeats the whole call, so it goes
     * on as long as the server answers 3 and retries succeed. Reply status 102 or 109 gives
     * FAILED_DO_NOT_RESET_STATE, 103 to 108 give RESET_STATE, and any other reply status lets
     * logon go on with DO_NOT_RESET_STATE.
     */
    private static StateResetMode authenticateUnit(StaffRole role, Organisation organisation) {
        final String staffRoleId = role.getStaffRoleId();
        final String odsId = organisation.getOdsId();
        if (StringUtils.isBlank(odsId)) {
            statusHandler.onMissingOrganisationId();
            return StateResetMode.RESET_STATE;
        }
        final boolean useDeviceToken = AppState.getPrimaryToken() != null;
        final CompleteLogonRequest request = new CompleteLogonRequest(staffRoleId, odsId, useDeviceToken);
        request.setEmailVerificationCode(AppState.getSettings().getEmailVerificationCode());
        request.setAppId(SessionManager.getProductName());
        ServerResponse serverResponse = ApiClient.send(request);
        int status = serverResponse.getStatus();
        if (status == 1) {
            statusHandler.onFirstLoginOffline();
            return StateResetMode.RESET_STATE;
        }
        if (status == 3) {
            boolean retried = retryAuthentication();
            if (retried) {
                return authenticateUnit(role, organisation);
            }
            return StateResetMode.RESET_STATE;
        }
        if (status != 0) {
            statusHandler.onCompleteLogonFailed();
            return StateResetMode.RESET_STATE;
        }
        final LogonReplyHandler logonReply = (LogonReplyHandler) serverResponse.getPayload();
        status = logonReply.getStatus();
        if (status == 102) {
            statusHandler.onConnectionError();
            return StateResetMode.FAILED_DO_NOT_RESET_STATE;
        }
        if (status == 103) {
            statusHandler.onServerConnectionError();
            return StateResetMode.RESET_STATE;
        }
        if (status == 104) {
            statusHandler.onDeviceBanned();
            return StateResetMode.RESET_STATE;
        }
        if (status == 105) {
            statusHandler.onUnitNotLive();
            return StateResetMode.RESET_STATE;
        }
        if (status == 106) {
            statusHandler.onUnitNotEnabledForMobileWorking();
            return StateResetMode.RESET_STATE;
        }
        if (status == 107) {
            statusHandler.onDeviceKilled();
            return StateResetMode.RESET_STATE;
        }
        if (status == 108) {
            statusHandler.onRecordViewError();
            return StateResetMode.RESET_STATE;
        }
        if (status == 109) {
            statusHandler.onOfflineAfterUpdate();
            return StateResetMode.FAILED_DO_NOT_RESET_STATE;
        }
        return StateResetMode.DO_NOT_RESET_STATE;
    }

    public static KeyValueStore getCardDriver() {
        return cardDriver;
    }

    /**
     * Returns the OpenID token saved by verifyCredentials, or an empty string when no type-7
     * record exists.
     */
    public static String getStoredUserId() {
        String userId = "";
        MiscellaneousRecord info = AppState.findInfoByType(7L);
        if (info != null) {
            userId = info.getString();
        }
        return userId;
    }

    /**
     * Environment ids 1 and 2 share one endpoint; ids other than 0, 1, 2 and 4 log a warning and
     * return an empty string. getClientId and getSettingsUrl map the ids the same way.
     */
    public static String getAuthUrl() {
        String value;
        switch (AppState.getEnvironmentId()) {
            case 0: {
                value = "https://auth.login.nhs.uk/authorize";
                break;
            }
            case 1:
            case 2: {
                value = "https://auth.aos.signin.nhs.uk/authorize";
                break;
            }
            case 4: {
                value = "https://auth.sandpit.signin.nhs.uk/authorize";
                break;
            }
            default: {
                Logger.logWarning("no endpoint specified for " + AppState.getEnvironmentName());
                value = "";
            }
        }
        return value;
    }

    public static String getClientId() {
        String value;
        switch (AppState.getEnvironmentId()) {
            case 0: {
                value = "YOUR_CLIENT_ID_PROD";
                break;
            }
            case 1:
            case 2: {
                value = "YOUR_CLIENT_ID_TEST";
                break;
            }
            case 4: {
                value = "YOUR_CLIENT_ID_SANDBOX";
                break;
            }
            default: {
                Logger.logWarning("no endpoint specified for " + AppState.getEnvironmentName());
                value = "";
            }
        }
        return value;
    }

    public static SmartList<String> getScopes() {
        return SmartList.of("openid", "profile", "email", "profile_extended", "phone");
    }

    public static String getSettingsUrl() {
        String value;
        switch (AppState.getEnvironmentId()) {
            case 0: {
                value = "https://settings.login.nhs.uk";
                break;
            }
            case 1:
            case 2: {
                value = "https://settings.aos.signin.nhs.uk";
                break;
            }
            case 4: {
                value = "https://settings.sandpit.signin.nhs.uk";
                break;
            }
            default: {
                Logger.logWarning("no endpoint specified for " + AppState.getEnvironmentName());
                value = "";
            }
        }
        return value;
    }

    /**
     * The environment name, with caliban replaced by dev, becomes the part after the scheme.
     */
    public static String getRedirectUri() {
        String envName = AppState.getEnvironmentName();
        envName = StringUtils.replace(envName, "caliban", "dev");
        return "px.mw.openid://" + envName;
    }

    /**
     * Concatenates password and token: password ab and token 12 give ab12. With encryption enabled
     * the key becomes the hash of ab12 followed by the device id, so the key also depends on the
     * device.
     */
    public static char[] getDbKey(SecureTextBuffer buffer) {
        char[] password = buffer.getSecret();
        char[] token = buffer.getToken();
        char[] dbKey = ArrayUtils.concatChars(password, token);
        if (AppState.isEncryptionEnabled()) {
            char[] deviceId = AppState.getDeviceIdForEncryption().toCharArray();
            char[] refKey = PasswordHashing.hashPassword(ArrayUtils.concatChars(dbKey, deviceId)).toCharArray();
            dbKey = refKey;
        }
        return dbKey;
    }

    /**
     * Decrypts the entered PIN through the card driver and stores the result as the buffer's
     * token, which getDbKey appends to the password; a null or empty result returns false and
     * leaves the token unchanged.
     */
    public static boolean loadSmartCardPin(SecureTextBuffer buffer) {
        char[] rawToken = buffer.getKey();
        String username = buffer.getText();
        char[] token = decryptPin(rawToken, username);
        boolean success = !CollectionUtils.isNullOrEmptyChars(token);
        if (success) {
            buffer.setToken(token);
        }
        return success;
    }

    /**
     * The salt is the username bytes followed by the device id bytes, both in the platform default
     * charset; a null result from the card driver gives null.
     */
    private static char[] decryptPin(char[] key, String username) {
        String keySalt = AppState.getDeviceIdForEncryption();
        byte[] keyBytes = keySalt.getBytes();
        byte[] usernameBytes = username.getBytes();
        byte[] allKeyBytes = ArrayUtils.concatBytes(usernameBytes, keyBytes);
        byte[] decryptedKeyBytes = cardDriver.hashPassword(key, allKeyBytes);
        if (decryptedKeyBytes == null) {
            return null;
        }
        String decryptedPhrase = ByteConversion.toText(decryptedKeyBytes);
        return decryptedPhrase.toCharArray();
    }

    /**
     * Shows the configurable logon message first, if any, and opens the logon screen through its
     * callback.
     */
    public static void showLogonWithMessage() {
        showLogonMessage(new java.lang.Runnable(){
            @Override
            public void run() {
                LogonManager2.launchLogonScreen();
            }
        });
    }

}
