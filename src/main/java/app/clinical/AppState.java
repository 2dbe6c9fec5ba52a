/*
 * Holds the client's process-wide state in static fields and exposes it through static getters and
 * setters, so any part of the app can reach device settings, session settings, the current user
 * session, a key store and a cache without passing objects around. Some values, such as the
 * approval flag, lockout time, install id and database charset, are also saved as typed
 * MiscellaneousRecord entries through DatabaseService, and the approval flag and charset are
 * reloaded from those records when the in-memory copy is null. The environment name in the device
 * settings drives the region checks, the API base URL, the environment id and the charset chosen
 * before login. Offline status codes set through setPermanentOfflineStatus switch ApiClient online
 * or offline, and getErrorMessage turns them into user-facing text. The reset methods swap in
 * fresh objects, so references obtained earlier from the getters keep pointing at the old ones.
 */
package app.clinical;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so callers use it without an instance and all of them share one copy of
 * each field.
 */
public final class AppState implements LookupConstants {
    static {
        new SecureRandom();
    }
    /**
     * Source of the id returned by getSoftwareVersionId; resetClock replaces it with a fresh
     * CursorPosition.
     */
    private static CursorPosition clock = new CursorPosition();
    /**
     * Read by getSoftwareVersionId, where a true value forces -2 unless useFixedClock is set.
     */
    private static boolean offlineFlag = false;
    /**
     * Checked first by getSoftwareVersionId; when true, the clock id is returned regardless of
     * approval or the offline flag.
     */
    private static boolean useFixedClock = false;
    /**
     * Latest push notification token; read and written only while holding tokenLock.
     */
    private static String pushToken = "";
    /**
     * Becomes true the first time getPushNotificationToken runs; only after that does
     * setPushNotificationToken queue a changed token for upload. Guarded by tokenLock.
     */
    private static boolean tokenRequested = false;
    /**
     * Monitor guarding pushToken and tokenRequested, so a get and a set cannot interleave.
     */
    private static final Object tokenLock = new Object();

    /** Application settings */
    private static SessionConfig settings = new SessionConfig();

    /**
     * Device-level settings, including environment name and mode, approval state and flag, device
     * id, OS and charset. Not reassigned anywhere in this class, so a reference from
     * getDeviceSettings stays current.
     */
    private static ControlSettings deviceSettings = new ControlSettings();

    // Cached items
    private static PatientContext userSession = new PatientContext();

    /**
     * Holds the secondary provider value written by setKeyStoreKey and read back as milliseconds
     * by getKeyPair; resetKeyStore replaces the whole object.
     */
    private static ConnectivityMonitor keyStore = new ConnectivityMonitor();

    /**
     * Shared integer map exposed by getCacheStore; resetCache swaps in an empty one, and holders
     * of the old reference do not see the reset.
     */
    private static IntMapHolder cache = new IntMapHolder();

    /**
     * Plain holders with no logic of their own; both start as empty strings rather than null.
     */
    private static String cachedValue = "";
    private static String cachedNumber = "";

    /**
     * Starts false; setReadyFlag writes it from outside and isReady reads it.
     */
    private static boolean readyFlag = false;

    /**
     * Returns the settings key, the value stored by setPasswordHash.
     */
    public static String getPrimaryToken() {
        return settings.getKey();
    }

    /**
     * Stores the value as the settings sort order narrowed to short; hasPendingOfflineData and
     * getPendingCount read it back. Values outside the short range wrap, so 70000 is stored as
     * 4464, and -1 stays -1, which counts as no pending data.
     */
    public static void setStatusCode (final long statusCode) {
        settings.setSortOrder((short) statusCode);
    }

    /**
     * Reads the approval value straight from the device settings, without the lazy load from the
     * database that isDeviceApprovedCached performs.
     */
    public static boolean isDeviceApproved() {
        return deviceSettings.isApproved();
    }

    /**
     * Returns the current session's alerts list, the list written by setPatientList.
     */
    public static SmartList<ClinicalTask> getPatientList() {
        return userSession.getAlerts();
    }

    public static void setReadyFlag(final boolean readyFlag) {
        AppState.readyFlag = readyFlag;
    }

    public static String getDeviceName() {
        return deviceSettings.getDeviceName();
    }

    /**
     * The user name is the settings label, which setSessionKey writes.
     */
    public static String getUsername() {
        return settings.getLabel();
    }

    /**
     * The auto-login choice is kept as the settings flag override.
     */
    public static void setAutoLogin (final boolean autoLogin) {
        settings.setFlagOverride(autoLogin);
    }

    /**
     * A null or empty device id is reported but does not stop the call; the id is still passed to
     * FileStore2, and its result is returned.
     */
    public static String getDeviceIdForEncryption() {
        String deviceIdToEncryptWith = deviceSettings.getDeviceId();
        if (StringUtils.isNullOrEmpty(deviceIdToEncryptWith)) {
            AppLogger.reportMessage("calling getDeviceIdForEncryption before deviceId has been set.");
        }

        return FileStore2.getInstance().loadDeviceId(deviceIdToEncryptWith);
    }

    /**
     * Hashes the settings label returned by getUsername.
     */
    public static String getUsernameHash() {
        return StringUtils.hashString(getUsername());
    }

    /**
     * Stores the name as the settings reference, the same field that getOrCreateUniqueId and
     * hasStoredUsername read.
     */
    public static void setLastUsername (final String username) {
        settings.setReference(username);
    }

    /**
     * Outside mobile working, the approval state and environment mode are appended, so id ABC with
     * approval state 1 and mode 2 becomes "ABC 1.2". If the software update handler is valid, its
     * title is then added through StringUtils.appendSuffix.
     */
    public static String getDeviceIdWithSuffix() {
        String deviceId = deviceSettings.getDeviceId();
        final boolean mobileWorking = AppState.isMobileWorking();
        if (!mobileWorking) {
            deviceId = StringBuilders.concat(deviceId, " ", getApprovalState(), ".", getEnvironmentMode());
        }
        if (ApiClient.getSoftwareUpdateHandler().isValid()) {
            final String suffix = ApiClient.getSoftwareUpdateHandler().getTitle();
            deviceId = StringUtils.appendSuffix(deviceId, suffix);
        }
        return deviceId;
    }

    /**
     * Resolves patient details through the current StaffRole. When there is no current role, it
     * reports the id from getOrCreateUniqueId and returns null.
     */
    public static PatientInfo getPatientInfo() {
        final StaffRole staffRole = StaffRole.getCurrentRole();
        if (staffRole != null) {
            return staffRole.getPrimaryPatientDetails();
        }

        AppLogger.reportMessage("No staff member found for user unique ID: " + getOrCreateUniqueId());
        return null;
    }

    /**
     * Stores the list as the session appointments, which getRecordList reads back.
     */
    public static void setRecordList(final SmartList<Patient> list) {
        userSession.setAppointments(list);
    }

    /**Return true if the device is approved.
     * @return	If the device is approved.
     */
    public static boolean isDeviceApprovedCached() {
        // The in-memory flag is a nullable Boolean, and null means it has not been loaded yet. In
        // that case the stored record of type 20, the type setApprovalFlag writes, is consulted
        // once.
        if (deviceSettings.getApprovalFlag() == null) {
            final MiscellaneousRecord misc = findInfoByType(20L);
            if (misc != null) {
                final boolean approved = misc.getBooleanDefaultFalse();
                // Loading from the record sets only the memory copy; nothing is written back to
                // the database.
                deviceSettings.setApprovalFlag(approved);
            }
            else {
                // With no record, setApprovalFlag puts false in memory and also saves a new type
                // 20 record, so a later cold start finds it.
                setApprovalFlag(false);
            }
        }

        // Every path above leaves the flag non-null, so the Boolean unboxes into the returned
        // value.
        return deviceSettings.getApprovalFlag();
    }

    /**
     * Record a user login attempt and set a flag if this user has logged on here before and we are not logged in now.
     */
    public static boolean recordLoginAndCheckNew() {
        // Without a current patient there is nothing to record, and the answer is false.
        final Patient cachedPatient = PatientState.getCurrent();
        if (cachedPatient == null) {
            return false;
        }

        // Type 13 holds a string set of patient ids. The first time, findOrCreateInfo yields a
        // fresh record, which the save below persists.
        final MiscellaneousRecord loginList = AppState.findOrCreateInfo(13L);
        boolean isNewUser = false;

        final String userId = PatientState.getBackgroundPatientId();
        final ExtendedHashSet<String> random = loginList.getStringOptional();
        final boolean hasLoggedOn = random.contains(userId);
        final boolean onlineHere = isLoggedIn();
        // Counts as new only when the id is already in the set and isLoggedIn is false now. An id
        // already in the set while logged out gives true, and an id seen for the first time gives
        // false.
        if (hasLoggedOn && !onlineHere) {
            isNewUser = true;
        }

        // The id's membership is updated from the current login state and the record is saved, so
        // the next call sees the result of this one.
        random.setMembership(userId, onlineHere);
        loginList.setStringOptional(random);
        AppState.saveInfo(loginList);

        return isNewUser;
    }

    /**
     * Stored through setPatient and read back by getPatientList through getAlerts.
     */
    public static void setPatientList(final SmartList<ClinicalTask> list) {
        userSession.setPatient(list);
    }

    public static String getOsName() {
        return deviceSettings.getOsName();
    }

    public static String getOsVersion() {
        return deviceSettings.getOsVersion();
    }

    /**
     * Writes the settings label, the value getUsername returns.
     */
    public static void setSessionKey(final String value) {
        settings.setLabel(value);
    }

    /**
     * Returns the creation time stored by setKeyPair.
     */
    public static DateTime getEncryptedKey() {
        return settings.getCreatedAt();
    }

    /**
     * The checks are made in order: mobile working first, then patient app, then Brigid. Any other
     * mode returns false.
     */
    public static boolean isExternalizedXmlEnabled() {
        if (isMobileWorking()) {
            return ClientProperties.isFlagSet(FeatureFlag.MOBILE_WORKING_USE_EXTERNALIZED_XML);
        }
        else if (isPatientApp()) {
            return ClientProperties.isFlagSet(FeatureFlag.AIRMID_USE_EXTERNALIZED_XML);
        }
        else if (isBrigidMode()) {
            return ClientProperties.isFlagSet(FeatureFlag.BRIGID_USE_EXTERNALIZED_XML);
        }
        return false;
    }

    /**
     * Looks the current environment up in a freshly built map and returns its flag. The https
     * entries listed with true give true; local and bespoke give false.
     */
    public static boolean isUrlSecure() {
        return buildEnvironmentMap().get(getEnvironmentName()).isEnabled();
    }

    /**
     * True when either cached list, appointments or alerts, holds at least one item.
     */
    public static boolean hasCachedData() {
        final SmartList<Patient> records = getRecordList();
        final SmartList<ClinicalTask> patients = getPatientList();
        final boolean hasBackgroundData = !CollectionUtils.isNullOrEmpty(records) || !CollectionUtils.isNullOrEmpty(patients);
        return hasBackgroundData;
    }

    /**
     * Delegates to the card driver's isNotConnected; isEncryptionEnabled builds on this.
     */
    public static boolean isOfflineCapable() {
        return LogonManager2.getCardDriver().isNotConnected();
    }

    public static String getEnvironmentName() {
        return deviceSettings.getEnvironmentName();
    }

    /**
     * Checks the settings reference directly, without the fallback that getOrCreateUniqueId
     * applies.
     */
    public static boolean hasStoredUsername() {
        return !StringUtils.isNullOrEmpty(settings.getReference());
    }

    /**
     * True when the device is offline-capable or the card driver has no items. getEncryptionKey
     * uses this to choose between the stored database tag and the plain password.
     */
    public static boolean isEncryptionEnabled() {
        return isOfflineCapable() || LogonManager2.getCardDriver().hasNoItems();
    }

    /**
     * Each known name maps to its own id from 0 to 23, in the order listed; for example "qatdev"
     * gives 10. An unknown name is reported and gives -1.
     */
    public static int getEnvironmentId() {
        final String name = getEnvironmentName();

        if (name.equals("live")) {
            return 0;
        }
        else if (name.equals("demo")) {
            return 1;
        }
        else if (name.equals("caliban")) {
            return 2;
        }
        else if (name.equals("local")) {
            return 3;
        }
        else if (name.equals("bespoke")) {
            return 4;
        }
        else if (name.equals("chndev")) {
            return 5;
        } else if (name.equals("chndemo")) {
            return 6;
        } else if (name.equals("chnlive")) {
            return 7;
        } else if (name.equals("healthbanklive")) {
            return 8;
        } else if (name.equals("devliv3")) {
            return 9;
        } else if (name.equals("qatdev")) {
            return 10;
        } else if (name.equals("shademo")) {
            return 11;
        } else if (name.equals("qatdemo")) {
            return 12;
        } else if (name.equals("qatlive")) {
            return 13;
        } else if (name.equals("mysdev")) {
            return 14;
        } else if (name.equals("mysdemo")) {
            return 15;
        } else if (name.equals("bhslive")) {
            return 16;
        } else if (name.equals("globaldev")) {
            return 17;
        } else if (name.equals("saudev")) {
            return 18;
        } else if (name.equals("saudemo")) {
            return 19;
        } else if (name.equals("saulive")) {
            return 20;
        } else if (name.equals("intldev")) {
            return 21;
        } else if (name.equals("cmrlive")) {
            return 22;
        } else if (name.equals("cmrdev")) {
            return 23;
        }
        AppLogger.reportMessage("Unknown environment: " + name);
        return -1;
    }

    public static boolean isBrigidMode() {
        // Mode 3 is what this class calls isBrigidMode; isOnlineOrBrigid also accepts it, and
        // getLockoutTime applies its lowering rule in this mode.
        return getEnvironmentMode() == 3;
    }

    public static ControlSettings getDeviceSettings() {
        return deviceSettings;
    }

    /**
     * Rebuilt on every call from getBaseUrl and isUrlSecure, so a bespoke URL set later is picked
     * up. Each entry pairs the API base URL with the flag that isUrlSecure returns.
     */
    private static HashMap<String, FlaggedValue> buildEnvironmentMap() {
        final HashMap<String, FlaggedValue> envMap = new HashMap<String, FlaggedValue>();
        envMap.put("live", new FlaggedValue("https://server01.example:443/Clinical/Api", true));
        envMap.put("demo", new FlaggedValue("https://server02.example:443/Clinical/Api", true));
        envMap.put("caliban", new FlaggedValue("https://server03.example:443/Clinical/Api", true));
        envMap.put("local", new FlaggedValue("http://localhost:8080/Clinical/Api", false));
        envMap.put("chndemo", new FlaggedValue("https://server04.example:443/Clinical/Api", true));
        envMap.put("chndev", new FlaggedValue("https://server05.example:443/Clinical/Api", true));
        envMap.put("chnlive", new FlaggedValue("https://server06.example:443/Clinical/Api", true));
        envMap.put("healthbanklive", new FlaggedValue("https://server07.example:443/Clinical/Api", true));
        envMap.put("devliv3", new FlaggedValue("https://server08.example:443/Clinical/Api", true));
        envMap.put("qatdev", new FlaggedValue("https://server09.example:443/Clinical/Api", true));
        envMap.put("shademo", new FlaggedValue("https://server10.example:443/Clinical/Api", true));
        envMap.put("qatdemo", new FlaggedValue("https://server11.example:443/Clinical/Api", true));
        envMap.put("qatlive", new FlaggedValue("https://server12.example:443/Clinical/Api", true));
        envMap.put("mysdev", new FlaggedValue("https://server13.example:443/Clinical/Api", true));
        envMap.put("mysdemo", new FlaggedValue("https://server14.example:443/Clinical/Api", true));
        envMap.put("bhslive", new FlaggedValue("https://server15.example:443/Clinical/Api", true));
        envMap.put("globaldev", new FlaggedValue("https://server16.example:443/Clinical/Api", true));
        envMap.put("saudev", new FlaggedValue("https://server17.example:443/Clinical/Api", true));
        envMap.put("saudemo", new FlaggedValue("https://server18.example:443/Clinical/Api", true));
        envMap.put("saulive", new FlaggedValue("https://server19.example:443/Clinical/Api", true));
        // These three use the one-argument constructor, so their flag is whatever FlaggedValue
        // sets by default.
        envMap.put("intldev", new FlaggedValue("https://server20.example:443/Clinical/Api"));
        envMap.put("cmrlive", new FlaggedValue("https://server21.example:443/Clinical/Api"));
        envMap.put("cmrdev", new FlaggedValue("https://server22.example:443/Clinical/Api"));

        final String bespokeUrl = deviceSettings.getBespokeUrl();
        if (!StringUtils.isNullOrEmpty(bespokeUrl)) {
            envMap.put("bespoke", new FlaggedValue(bespokeUrl + "/Clinical/Api", false));
        }
        return envMap;
    }

    public static boolean isMobileWorking() {
        // Both the approval state and the environment mode must be 0; getDeviceIdWithSuffix leaves
        // out its approval and mode suffix in this case.
        return getApprovalState() == 0 && getEnvironmentMode() == 0;
    }

    public static SessionConfig getSettings() {
        return settings;
    }

    /**
     * The region checks compare exact names. updateCharset and getAgreementLocation call them, so
     * a new environment name must be added to the right checks to get its charset and agreement
     * location.
     */
    public static boolean isCmrEnvironment() {
        final String environment = getEnvironmentName();
        return environment.equals("cmrlive") || environment.equals("cmrdev");
    }

    @Deprecated
    public static boolean isAirmidEnvironment() {
        // Same mode value that getLockoutTime treats specially by reading the organisation's
        // EObsLockoutTime.
        return getEnvironmentMode() == 2;
    }

    public static PatientContext getUserSession() {
        return userSession;
    }

    /**
     * shademo counts as a China environment here, so updateCharset selects MS936 for it and
     * getAgreementLocation returns CHN.
     */
    public static boolean isChinaEnvironment() {
        final String environment = deviceSettings.getEnvironmentName();
        return environment.equals("chndev") || environment.equals("chndemo")
                || environment.equals("chnlive") || environment.equals("shademo");
    }

    /**
     * True for modes 2 and 3.
     */
    public static boolean isOnlineOrBrigid() {
        final int envMode = getEnvironmentMode();
        return envMode == 2 || envMode == 3;
    }

    public static IntMapHolder getCacheStore() {
        return cache;
    }

    public static boolean isGlobalEnvironment() {
        final String environment = getEnvironmentName();
        return environment.equals("bhslive") || environment.equals("globaldev");
    }

    /**
     * Reads the session's isHidden flag. resetUserSession replaces the session, so the answer
     * always follows the current session object.
     */
    public static boolean isLoggedIn() {
        return userSession.isHidden();
    }

    public static ConnectivityMonitor getKeyStore() {
        return keyStore;
    }

    public static boolean isInternationalEnvironment() {
        return getEnvironmentName().equals("intldev");
    }

    /**
     * Requires both a configured device and approval; registerDeviceId logs the incoming id only
     * in this case.
     */
    public static boolean isCoderMode() {
        return (deviceSettings.isConfigured() && isDeviceApproved());
    }

    public static boolean isAccessibilityEnabled() {
        return PatientUpdateListener.isEnabled();
    }

    public static boolean isMalaysiaEnvironment() {
        final String environment = getEnvironmentName();
        return environment.equals("mysdev") || environment.equals("mysdemo");
    }

    /**
     * getUserProfile returns the session organisation, so this needs one set through setUserRole
     * first.
     */
    public static boolean hasActiveSession() {
        return getUserProfile().isMentalHealth();
    }

    public static boolean isQatarEnvironment() {
        final String environment = deviceSettings.getEnvironmentName();
        return environment.equals("qatdev") || environment.equals("qatdemo")
                || environment.equals("qatlive");
    }

    /**
     * Like hasActiveSession, this reads a capability of the current organisation, which must have
     * been set.
     */
    public static boolean hasCompletedSetup() {
        return getUserProfile().canUseOohFunctionality();
    }

    public static boolean isSaudiEnvironment() {
        final String environment = getEnvironmentName();
        return environment.equals("saudev") || environment.equals("saudemo")
                || environment.equals("saulive");
    }

    /**
     * True only when the stored sort order is positive; see setStatusCode for how the stored value
     * is narrowed.
     */
    public static boolean hasPendingOfflineData() {
        return settings.getSortOrder() > 0;
    }

    /**
     * bespoke and local count as UK, so getAgreementLocation gives GBR for them and updateCharset
     * keeps Cp1252.
     */
    public static boolean isUkEnvironment() {
        final String environment = deviceSettings.getEnvironmentName();
        return environment.equals("caliban") || environment.equals("live")
                || environment.equals("demo") || environment.equals("bespoke")
                || environment.equals("local");
    }

    /**
     * Exact, case-sensitive comparison with the stored environment name.
     */
    public static boolean isEnvironment(final String envName) {
        return deviceSettings.getEnvironmentName().equals(envName);
    }

    /**
     * Return the last <code>MiscellaneousItem</code>
     * that matches a given <code>type</code>.
     * @param type 	Type to return.
     * @return	Item matching type, or null.
     */
    public static MiscellaneousRecord findInfoByType (final long type) {
        // Entity list 48 is expected to hold only MiscellaneousRecord objects; the cast below
        // throws ClassCastException for anything else.
        final ArrayList<?> items = DatabaseService.getInstance().getEntities(48);
        final int max = items.size();

        MiscellaneousRecord match = null;
        // The loop does not stop at the first match, so when several records share a type, the
        // last one in the list wins. An empty list returns null.
        for (int i = 0; i < max; i++) {
            final MiscellaneousRecord misc = ( (MiscellaneousRecord) items.get(i));
            if (misc.getType() == type) {
                match = misc;
            }
        }

        return match;
    }

    public static boolean hasUsername() {
        return !StringUtils.isNullOrBlank(getUsername());
    }

    /**
     * Find an item by type. If not found, create a new item with that type.
     */
    public static MiscellaneousRecord findOrCreateInfo (final long type) {
        // A newly created record is not saved here. Callers persist it themselves, as
        // recordLoginAndCheckNew and setDbCharset do.
        MiscellaneousRecord misc = findInfoByType(type);
        if (misc == null) {
            misc = MiscellaneousRecord.forType(type);
        }
        return misc;
    }

    /**
     * Checks against a fixed list of names; demo and all the live names are left out.
     */
    public static boolean isDevEnvironment() {
        return isEnvironment("caliban") ||
                isEnvironment("chndev") ||
                isEnvironment("devliv3") ||
                isEnvironment("bespoke") ||
                isEnvironment("local") ||
                isEnvironment("qatdev") ||
                isEnvironment("mysdev") ||
                isEnvironment("globaldev") ||
                isEnvironment("saudev") ||
                isEnvironment("cmrdev");
    }

    /**
     * Returns the current organisation's getOdsId value, the same value getUserName returns.
     */
    public static String getPatientId() {
        return userSession.getOrganisation().getOdsId();
    }

    /**
     * Get the users password in clear text.
     * @return	The current password.
     */
    public static String getPassword() {
        // The secret is copied into a new String. A null or blank result is logged as a warning
        // but still returned.
        String clear = new String(settings.getSecret());
        if (StringUtils.isNullOrBlank(clear)) {
            Logger.logWarning("Getting a null or empty password.");
        }
        return clear;
    }

    public static boolean hasUsernameChanged() {
        // Compares the stored unique id with the cached patient's guid. With no cached patient, it
        // reports no change.
        final String username = getOrCreateUniqueId();
        final Patient cachedPatient = PatientState.getCurrent();
        if (cachedPatient == null) {
            return false;
        }
        final String cachedUsername = cachedPatient.getGuid();
        return (!username.equals(cachedUsername));
    }

    /**
     * Return the encryption key that will be used to encrypt files.
     * @return	The encryption key.
     */
    public static String getEncryptionKey() {

        // When encryption is enabled, the key is the tag of database entry type 0. If that entry
        // is missing or its tag is blank, a warning is logged and null is returned; the password
        // is not used as a fallback.
        if (isEncryptionEnabled()) {
            final DatabaseEntry entry = DatabaseEntry.getByType(0);
            if (entry != null) {
                final String hash = entry.getTag();
                if (!StringUtils.isNullOrBlank(hash)) {
                    return hash;
                }
            }
            Logger.logWarning("userDB or key is null. Cannot encrypt files.");
            return null;
        } else {
            // Without encryption enabled, the plain password from getPassword is the key.
            return getPassword();
        }
    }

    public static boolean isDemoEnvironment() {
        return isEnvironment("demo");
    }

    public static String getCachedValue() {
        return cachedValue;
    }

    public static boolean isReady() {
        return readyFlag;
    }

    /**
     * Update the character set to use. This is pre-login functionality, i.e. before we have connection to the database, so we just need to know at what point to encrypt
     * passwords. Update according to the enviroment.
     */
    public static void updateCharset() {
        String environmentName = deviceSettings.getEnvironmentName();
        String charset = "Cp1252";
        // The first branch keeps the default Cp1252, and bespoke and local are already covered by
        // isUkEnvironment. A name that no check matches, such as devliv3 or healthbanklive,
        // reaches the warning and keeps Cp1252.
        if (isUkEnvironment() || environmentName.equals("bespoke") || environmentName.equals("local") || isMalaysiaEnvironment() || isGlobalEnvironment() || isCmrEnvironment()) {
            // Hard coded to CP1252
        } else if (isChinaEnvironment()) {
            charset = "MS936";
        } else if (isQatarEnvironment() || isSaudiEnvironment()) {
            charset = "CP1256";
        } else if (isInternationalEnvironment()) {
            charset = "UTF-8";
        } else {
            Logger.logWarning("No hardcoded charset for environment '" + environmentName + "'. Will use 'Cp1252' for pre-login validation.");
        }
        // Written as the device title. getDbCharset returns this through getCachedCharset, so the
        // charset is in use before any database value is loaded.
        deviceSettings.setTitle(charset);
    }

    public static boolean isPatientApp() {
        // Patient-app mode is the device single-entry flag, the same check getErrorMessage uses to
        // pick its wording.
        return getDeviceSettings().isSingleEntry();
    }

    /**
     * The database is shut down before its data is wiped. A failed wipe is only logged, and the
     * user is shown the lost or stolen message in both cases.
     */
    public static void handleKillSwitch() {
        AppLogger.logInfo("KILLSWITCH ENGAGED");
        DatabaseService.getInstance().shutdown(false);
        if (!DatabaseService.getInstance().wipeAllData()) {
            AppLogger.logInfo("Failed to wipe data.");
        }
        AppLogger.showUserErrorEncoded("This device has been marked as lost/stolen. Terminating.", 1);
    }

    /**
     * Replaces the settings object, so the credentials, status and counters it held go back to the
     * defaults of a new SessionConfig. References taken earlier from getSettings still point at
     * the old object.
     */
    public static void resetSettings() {
        settings = new SessionConfig();
    }

    /**
     * Status 16 and the unrecoverable 15 are returned as they are. Every other code is wrapped in
     * the offline-mode explanation, with the message placed at {0}. For example, 9 yields the
     * wrapper around "Your password has expired", while 15 yields only "WiFi is unavailable."
     */
    private static String getOfflineMessage(final int errorCode) {
        final String permanentOfflineMessage = getPermanentOfflineMessage(errorCode);
        if (isRecoverableStatus(errorCode) && errorCode != 16) {
            final String recoverableBase = "This device will run in offline mode until the following issue is resolved. Once resolved, log out and back in again to go online:\n\n{0}";
            return Localizer.formatObject(recoverableBase, permanentOfflineMessage);
        }
        else {
            return permanentOfflineMessage;
        }
    }

    /**
     * The lockout is built in layers, each one overriding the last. The default is 10 in the
     * patient app and 2 otherwise. A stored item of type 4 replaces the default. In environment
     * mode 2 the organisation's EObsLockoutTime replaces the result outright, even when it is zero.
     * In Brigid mode only a positive organisation value can lower it. For example, with a stored 15
     * and an organisation value of 5, Brigid mode gives 5; an organisation value of 0 leaves 15.
     */
    public static long getLockoutTime() {
        long lockout;
        if (AppState.isPatientApp()) {
            lockout = 10;
        } else {
            lockout = 2;
        }

        final MiscellaneousRecord misc = findInfoByType(4L);
        if (misc != null) {
            // A value stored through setLockoutTime replaces the default, even when it is smaller.
            lockout = misc.getLong();
        }

        if (AppState.getEnvironmentMode() == 2) {
            final Organisation org = getUserProfile();
            if (org != null) {
                lockout = org.getPreferenceIndex("EObsLockoutTime");
            }
        }
        if (AppState.isBrigidMode()) {
            // Use the lower of the current lockout time and the organisation's positive setting.
            final Organisation org = getUserProfile();
            if (org != null) {
                final int flagValue = org.getPreferenceIndex("EObsLockoutTime");
                if (flagValue > 0) {
                    lockout = Math.min(flagValue, lockout);
                }
            }
        }
        return lockout;
    }

    /**
     * The old session is unsubscribed before it is dropped, and the new one is subscribed right
     * after it is created. Cached lists, organisation and staff member held by the old session are
     * discarded.
     */
    public static void resetUserSession() {
        userSession.unsubscribe();
        userSession = new PatientContext();
        userSession.subscribe();
    }

    /**
     * Patient-app wording for each status, used by getOfflineMessage. Codes 3 and 13 share one
     * message. Codes 6, 8 and any unknown code get the generic permanently-offline text, and 6 and
     * 8 also log a warning.
     */
    private static String getPermanentOfflineMessage(final int status) {
        String message;

        switch (status) {
            case 1:
                message = Localizer.translateSimple("Your password has been changed on another device. Please go to the Profile page and choose Resolve Password Conflict.\n\n" +
                        "If you have not changed your password recently, someone may have tried to gain access to your account. Please log out and choose Forgotten Username/Password " +
                        "to reset your password and keep your account secure.");
                break;
            case 2:
                message = Localizer.translateSimple("You no longer have access to the patient you were viewing.");
                break;
            case 3:
            case 13:
                message = Localizer.translateSimple("There has been a problem communicating with the server.\n" +
                        "However, you can continue working in offline mode.");
                break;
            case 4:
                message = Localizer.translateSimple("Please download the latest version of the app.");
                break;
            case 5:
                message = Localizer.translateSimple("This device is permanently offline.");
                break;
            case 6:
                Logger.logWarning("Permanently offline status of PERMANENTLY_OFFLINE_APPROVAL_REMOVED in Patient Mode?");
                message = Localizer.translateSimple("This device is permanently offline. An unknown error was encountered.");
                break;
            case 7:
                message = Localizer.translateSimple("There was an error saving data to the server. The app is not correctly installed and must be reinstalled.\n" +
                        "You can continue in offline mode to view data on this device until reinstallation.");
                break;
            case 8:
                Logger.logWarning("Permanently offline status of PERMANENTLY_OFFLINE_NOT_USED_SMART_CARD in Patient Mode?");
                message = Localizer.translateSimple("This device is permanently offline. An unknown error was encountered.");
                break;
            case 9:
                message = Localizer.translateSimple("Your password has expired");
                break;
            case 10:
                message = Localizer.translateSimple("Due to excessive invalid password attempts, your account has been disabled.\n" +
                        "Please reset your password.");
                break;
            case 11:
                message = Localizer.translateSimple("This device has been blocked.");
                break;
            case 12:
                message = Localizer.translateSimple("Your username is invalid.");
                break;
            case 14:
                message = Localizer.translateSimple("Your password has been changed since enabling fingerprint access. You can continue in offline mode to view data. " +
                        "To get back online, log in using your username and password. You can then re-enable fingerprint access.");
                break;
            case 15:
                message = Localizer.translateSimple("WiFi is unavailable.");
                break;
            case 16:
                message = Localizer.translateSimple("One of your healthcare providers has determined that the medical record this Airmid account is linked to is " +
                        "a duplicate. They have merged the information in this duplicate record into the record they intend to maintain for you going forward. You can " +
                        "continue to access information you have entered into your personal health record using this Airmid account, but it has been unlinked from the " +
                        "healthcare providers it was previously linked to.\n\nIf you have another Airmid account, please use this to access your healthcare providers' " +
                        "online services. If you do not have another Airmid account and wish to continue to use the online services of your healthcare providers, " +
                        "please contact your healthcare provider for your new Airmid credentials.");
                break;
            default:
                Logger.logWarning("Unknown permanently offline status " + settings.getCount());
                message =  Localizer.translateSimple("This device is permanently offline. An unknown error was encountered.");
                break;
        }
        return message;
    }

    /**
     * Saves without notifying preference listeners, unlike saveItem.
     */
    public static void saveInfo(MiscellaneousRecord info) {
        DatabaseService.getInstance().saveStorable(info);
    }

    public static void resetCache() {
        cache = new IntMapHolder();
    }

    /**
     * Current status as stored by setPermanentOfflineStatus; 0 means online.
     */
    public static int getPermanentOfflineStatus() {
        return settings.getCount();
    }

    /**
     * Listeners are notified after the save, so they see the stored item.
     */
    public static void saveItem (final Preference2 item) {
        DatabaseService.getInstance().saveStorable(item);
        DatabaseService.getInstance().notifyPreferenceListeners(item);
    }

    public static void resetKeyStore() {
        keyStore = new ConnectivityMonitor();
    }

    /**
     * Status 0 means no problem and yields null. Patient-app devices get the offline-mode wording;
     * all others get the wording from getStatusMessage.
     */
    public static String getErrorMessage(final int status) {

        if (status == 0) {
            return null;
        } else if (deviceSettings.isSingleEntry()) {
            return getOfflineMessage(status);
        } else {
            return getStatusMessage(status);
        }
    }

    /**
     * Creates the type 4 record if needed, saves the new value and then notifies the logon
     * manager; getLockoutTime reads this record.
     */
    public static void setLockoutTime(final long lockoutTime) {
        MiscellaneousRecord misc = findInfoByType(4L);
        if (misc == null) {
            misc = MiscellaneousRecord.forType(4L);
        }
        misc.setLong(lockoutTime);
        saveInfo(misc);
        LogonManager2.notifyLogon();
    }

    public static void resetClock() {
        AppState.clock = new CursorPosition();
    }

    /**
     * On Windows an extra instruction about the red icon is included, and other systems get the
     * shorter text. equals is called on the OS name, so it must be non-null.
     */
    private static String getPasswordExpiredMessage() {
        String message;
        if (getOsName().equals("Windows")) {
            message = "Your password has expired. \nThe device will not be able to connect to SystmOne until this issue is resolved.\n" +
                    "You can do this by clicking on the red icon at the bottom of the screen.\n" +
                    "In the meantime you can carry on working offline.";
        } else {
            message = "Your password has expired. \nThe device will not be able to connect to SystmOne until this issue is resolved.\n";
        }
        return Localizer.translateSimple(message);
    }

    public static void setCachedNumber(final String cachedNumber) {
        AppState.cachedNumber = cachedNumber;
    }

    public static void removeInfo(MiscellaneousRecord info) {
        DatabaseService.getInstance().deleteStorable(info);
    }

    public static void setUserRole(final Organisation userProfile) {
        userSession.setOrganisation(userProfile);
    }

    /**
     * Listeners are notified of the deleted item as well.
     */
    public static void removeItem (final Preference2 item) {
        DatabaseService.getInstance().deleteStorable(item);
        DatabaseService.getInstance().notifyPreferenceListeners(item);
    }

    public static void setStaffMember (final StaffRole staff) {
        userSession.setSession(staff);
    }

    /**
     * Does nothing when no item of that type exists.
     */
    public static void removeItemByType(long type) {
        final Preference2 item = findItemByType(type);
        if (item != null) {
            removeItem(item);
        }
    }

    public static Preference2 findItemByType (final long type) {
        // Entity list 11 holds Preference2 items. As in findInfoByType, the last match wins and an
        // empty list gives null.
        final ArrayList<?> items = DatabaseService.getInstance().getEntities(11);
        final int count = items.size();

        Preference2 match = null;
        for (int i = 0; i < count; i++) {
            final Preference2 item = ((Preference2) items.get(i));
            if (item.getType() == type) {
                match = item;
            }
        }
        return match;
    }

    /**
     * A mismatch with the cached charset only triggers a warning. The server value then replaces
     * it in memory and is persisted as record type 6.
     */
    public static void setDbCharset(String incomingCharset) {
        // getDbCharset may load the value from the database here, so the comparison can be against
        // the stored charset, not only the memory copy.
        String charset = getDbCharset();
        if (charset != null && !charset.equals(incomingCharset)) {
            Logger.logWarning("Setting DB charset to '" + incomingCharset + "' from server, but was cached as '" + charset + "'");
        }
        deviceSettings.setTitle(incomingCharset);

        final MiscellaneousRecord misc = findOrCreateInfo(6L);
        misc.setString(incomingCharset);
        DatabaseService.getInstance().saveStorable(misc);
    }

    /**
     * Returns defaultValue only when no item of that type exists; an existing item's stored
     * boolean wins even when it differs.
     */
    public static boolean getItemFlag (final long type, final boolean defaultValue) {
        final Preference2 item = findItemByType(type);
        if (item == null) {
            return defaultValue;
        }
        return item.getBoolean();
    }

    public static void setPasswordHash(String hashData) {
        settings.setKey(hashData);
    }

    public static void setDeviceId(String value) {
        deviceSettings.setDeviceId(value);
    }

    /**
     * Generate a random security token.
     * @return	The random token.
     */
    public static String generateRandomKey() {
        // Random bytes from PasswordHashing are turned into text by StringUtils.encodeToString.
        return StringUtils.encodeToString(PasswordHashing.generateRandomBytes(256));
    }

    /**
     * As with findOrCreateInfo, a newly created item is not saved here.
     */
    public static Preference2 findOrCreateItem(long type) {
        Preference2 item = findItemByType(type);
        if (item == null) {
            item = Preference2.createPreference(type);
        }
        return item;
    }

    /**
     * The id is logged only in coder mode (a configured, approved device); it is registered either
     * way.
     */
    public static void registerDeviceId(String incomingDeviceId) {
        if (isCoderMode()) {
            Logger.log("Device ID = " + incomingDeviceId);
        }
        deviceSettings.registerDeviceId(incomingDeviceId);

    }

    public static int getApprovalState() {
        return getDeviceSettings().getApprovalState();
    }

    public static String getInstallId() {
        return deviceSettings.getInstallId();
    }

    /**
     * Updates memory and persists record type 3 in one step.
     */
    public static void saveInstallId(String installId) {
        deviceSettings.setInstallId(installId);

        final MiscellaneousRecord misc = findOrCreateInfo(3L);
        misc.setString(installId);
        DatabaseService.getInstance().saveStorable(misc);
    }

    /**
     * Keeps memory and the type 20 record in step; isDeviceApprovedCached reads this record when
     * the memory copy is null, such as after a restart.
     */
    public static void setApprovalFlag(boolean approved) {
        deviceSettings.setApprovalFlag(approved);

        final MiscellaneousRecord misc = findOrCreateInfo(20L);
        misc.setBoolean(approved);
        DatabaseService.getInstance().saveStorable(misc);
    }

    /**
     * The stored logon details for reauthentication: the user name, the plain password as the
     * secret, the password hash kept by setPin as the hint and the stored logon token as the tag.
     */
    public static SecureTextBuffer createKeyStoreConfig() {
        final SecureTextBuffer config = SecureTextBuffer.create(getUsername(), settings.getSecret(), null);
        config.setHint(settings.getCode());
        config.setTag(LogonManager2.getStoredUserId());
        return config;
    }

    /**
     * The encoder starts with an empty char array; the password string and the stored logon token
     * are then set on it.
     */
    public static CharEncoder getCharEncoder() {
        final String username = getUsername();
        final String password = new String(settings.getSecret());
        final String logonToken = LogonManager2.getStoredUserId();
        final CharEncoder encoder = CharEncoder.create(username, settings.getCredentialType(), new char[0]);
        encoder.setPassword(password);
        encoder.setLogonToken(logonToken);
        return encoder;
    }

    /**
     * Marks that a token has been requested before returning it, which lets
     * setPushNotificationToken queue later changes for upload.
     */
    public static String getPushNotificationToken() {
        synchronized(tokenLock) {
            tokenRequested = true;
            return pushToken;
        }
    }

    public static void setEnvironment(String envValue) {
        deviceSettings.setEnvironment(envValue);
    }

    /**
     * Return the UI status message for the given offline status.
     * @return The status message.
     */
    private static String getStatusMessage(final int errorCode) {
        // Wording for devices that are not in patient-app mode. Codes 3 and 13 share one text, 9
        // comes from getPasswordExpiredMessage, and unknown codes are reported and get the generic
        // text.
        switch (errorCode) {
            case 1:
                return Localizer.translateSimple("There has been a problem validating your username and password against SystmOne.\n" +
                        "This could happen if you changed your password recently.\n\n" +
                        "The device will not be able to connect to SystmOne until this issue is resolved.\n" +
                        "You can do this by clicking on the red icon at the bottom of the screen.\n" +
                        "In the meantime you can carry on working offline.");
            case 2:
                return Localizer.translateSimple("There has been a problem validating your role at this organisation.\n" +
                        "This could be because your role has been disabled or the unit is no longer using SystmOne.\n\n" +
                        "You can carry on working offline but will not be able to connect to SystmOne until\n" +
                        "this issue is resolved.\n" +
                        "This can be done by a system administrator.\n\n" +
                        "Once your role is enabled you will need to restart the app to connect to SystmOne.");
            case 3:
            case 13:
                return Localizer.translateSimple("There has been a problem communicating with SystmOne.\n" +
                        "However, you can continue working in offline mode for this session. After restarting Mobile Working, it will attempt to re-connect to SystmOne.\n" +
                        "If this issue persists please contact your local helpdesk.");
            case 4:
                return Localizer.translateSimple(" An update for SystmOne Mobile Working is available.");
            case 5:
                return Localizer.translateSimple("This device is currently working offline. This can be changed from the Settings menu. Data will not be uploaded to " +
                        "SystmOne until it goes back online.");
            case 6:
                return Localizer.translateSimple("The organisation you are connecting to have removed approval for this device.\n" +
                        "A device approval task has been sent to the organisation automatically.\n\n" +
                        "You can carry on working offline but will not be able to connect to SystmOne until the device is re-approved.\n" +
                        "You will need to restart the app to re-connect to SystmOne.");
            case 7:
                return Localizer.translateSimple("There was an error saving data to SystmOne. Mobile Working is not correctly installed.\n" +
                        "You must reinstall Mobile Working.\n" +
                        "You will be allowed to continue in offline mode to view data on this device until reinstallation.");
            case 8:
                return Localizer.translateSimple("This organisation requires you to use a smart card to log on.\n" +
                        "You will not be able to work online until you have matched to a smart card.\n" +
                        "To match to a smart card go to Utility -> Change Password.\n" +
                        "When this is successfully done, restart and you will be able to work online.");
            case 9:
                return getPasswordExpiredMessage();
            case 10:
                return Localizer.translateSimple("Due to excessive invalid password attempts, your account has been disabled until a Password Administrator allocates you a new password.\n" +
                        "TPP are unable to allocate new passwords.");
            case 11:
                return Localizer.translateSimple("This device has been blocked, you should ensure that you have added any unsaved data to SystmOne.");
            case 12:
                return Localizer.translateSimple("Your username does not end with four numbers so you cannot use Mobile Working in online mode. Log into SystmOne with your username and password to resolve this issue.");
            case 14:
                return Localizer.translateSimple("There was a problem validating your log in details against SystmOne. Please log in using your username and password.");
            case 15:
                return Localizer.translateSimple("WiFi is unavailable.");
            case 16:
                return Localizer.translateSimple("This device is permanently offline.");
            default:
                AppLogger.reportMessage("Unknown permanently offline status " + settings.getCount());
                return Localizer.translateSimple("This device is permanently offline. An unknown error was encountered.");
        }
    }

    /**
     * Return the mode of the environment.
     */
    public static int getEnvironmentMode() {
        // The mode is stored as the device settings minor version. isMobileWorking, isBrigidMode,
        // isOnlineOrBrigid, isExternalizedXmlEnabled and getLockoutTime all branch on it.
        return getDeviceSettings().getMinorVersion();
    }

    /**
     * Stored on the key store; getKeyPair reads it back as milliseconds.
     */
    public static void setKeyStoreKey(final DateTime certKey) {
        keyStore.setSecondaryProvider(certKey);
    }

    public static String getCachedNumber() {
        return cachedNumber;
    }

    /**
     * Converts the key store's millisecond value into a DateTime.
     */
    public static DateTime getKeyPair() {
        return DateTime.fromMillis(keyStore.getSecondaryProvider());
    }

    /**
     * Writes the settings creation time, the value getEncryptedKey returns.
     */
    public static void setKeyPair(final DateTime keyPair) {
        settings.setCreatedAt(keyPair);
    }

    /**
     * The region checks run in this order. A name none of them covers, such as intldev or devliv3,
     * is warned about and falls back to GBR.
     */
    public static String getAgreementLocation() {
        if (isUkEnvironment()) {
            return "GBR";
        } else if (isChinaEnvironment()) {
            return "CHN";
        } else if (isQatarEnvironment()) {
            return "QAT";
        } else if (isMalaysiaEnvironment()) {
            return "MYS";
        } else if (isGlobalEnvironment()) {
            return "GBL";
        } else if (isSaudiEnvironment()) {
            return "SAU";
        } else if (isCmrEnvironment()) {
            return "CMR";
        } else {
            Logger.logWarning("Can't find app agreements location for environment: " + getEnvironmentName() + ". Will fall back on UK agreements");
            return "GBR";
        }
    }

    public static boolean getOfflineFlag() {
        return offlineFlag;
    }

    /**
     * Stored as the settings prefix, which is separate from the secret that getPassword reads.
     */
    public static void setSecret(final String password) {
        settings.setPrefix(password);
    }

    public static Organisation getUserProfile() {
        return userSession.getOrganisation();
    }

    public static CursorPosition getClock() {
        return clock;
    }

    /**
     * Status 8 is the code whose message asks the user to match a smart card; setting it also
     * takes ApiClient offline.
     */
    public static void setPermanentlyOfflineSmartCard() {
        AppLogger.logInfo("User should have used a smart card. Setting them to be permanently offline and notifying them.");
        setPermanentOfflineStatus(8);
    }

    /**
     * Returns the organisation's getOdsId value, not the settings label that getUsername returns.
     */
    public static String getUserName() {
        return getUserProfile().getOdsId();
    }

    /**
     * The software version id sent to the server (TPPVid). A fixed clock takes precedence over
     * everything else. Otherwise, an approved device or a set offline flag returns -2 instead of
     * the clock's id.
     */
    public static long getSoftwareVersionId() {
        if(AppState.useFixedClock) {
            return clock.getId();
        }else if (AppState.isDeviceApproved() || getOfflineFlag()) {
            return -2;
        }else {
            return clock.getId();
        }
    }

    /**
     * Stored as the settings code, which createKeyStoreConfig passes on as the hint.
     */
    public static void setPin(final String pin) {
        settings.setCode(pin);
    }

    /**
     * Reads from the current organisation, which must have been set through setUserRole.
     */
    public static boolean hasFlag(final String flagName) {
        return getUserProfile().hasPreference(flagName);
    }

    public static long getPendingCount() {
        return settings.getSortOrder();
    }

    /**
     * Return a named int setting.
     */
    public static int getIntSetting(final String name) {
        // Reads the named value as an index from the current organisation's preferences.
        return getUserProfile().getPreferenceIndex(name);
    }

    public static SmartList<String> getStringList(final String name) {
        return getUserProfile().getPreferenceValues(name);
    }

    /**
     * Base URL of the current environment, taken from a freshly built map.
     */
    public static String getBaseUrl() {
        return buildEnvironmentMap().get(deviceSettings.getEnvironmentName()).getValue();
    }

    public static void setCachedValue(final String cachedValue) {
        AppState.cachedValue = cachedValue;
    }

    public static String getHostUrl() {
        String base = getBaseUrl();
        // hostStart points just past the scheme's "//".
        final int hostStart = base.indexOf("//") + 2;
        int cut = base.lastIndexOf(":");
        // A colon before hostStart belongs to the scheme, meaning there is no port, so the host
        // ends at the next slash instead.
        if (cut < hostStart) {
            cut = base.indexOf("/", hostStart);
        }
        base = base.substring(0, cut);
        // bespoke always gets ":8080" appended, whether or not its URL carried a port.
        if (isEnvironment("bespoke")) {
            base += ":8080";
        }
        return base;
    }

    /**
     * Stores the status, puts ApiClient online only for 0, logs, commits pending work, and then
     * marks the settings verified only for 0, which isSettingsValid reports.
     */
    public static void setPermanentOfflineStatus(final int status) {
        settings.setCount(status);
        ApiClient.setOnline(status == 0);
        AppLogger.logInfo("Setting permanently offline status to " + status);
        ApiClient.commitPending();
        getSettings().setVerified(status == 0);
    }

    public static String getOrganisationUniqueId() {
        return getUserProfile().getUniqueId();
    }

    public static boolean isSettingsValid() {
        return settings.isVerified();
    }

    public static void setServerName(final String server) {
        deviceSettings.setServerName(server);
    }

    public static StaffRole getCurrentStaffMember() {
        return userSession.getSession();
    }

    /**
     * Returns an empty string rather than null when there are no patient details; otherwise it
     * returns the patient unique id.
     */
    public static String getPatientName() {
        final PatientInfo patientDetails = getPatientInfo();
        if (patientDetails == null) {
            AppLogger.reportMessage("No patient record found for user unique ID: " + getCurrentStaffMember().getUserUniqueId());
            return "";
        }
        return patientDetails.getPatientUniqueId();
    }

    /**
     * Only a changed token is stored and logged. It is queued to the server as an
     * UpdateDeviceInfoTask only if getPushNotificationToken has already been called. A token set
     * before that is kept but not queued, and is sent only when a later change arrives after a
     * request.
     */
    public static void setPushNotificationToken(final String pushNotificationTokenToSet) {
        synchronized (tokenLock) {
            if (!StringUtils.equalsNullSafe(AppState.pushToken, pushNotificationTokenToSet)) {
                Logger.log("Push Notification Token set to " + pushNotificationTokenToSet);
                AppState.pushToken = pushNotificationTokenToSet;
                // Only push if a PN request has been made
                if (tokenRequested) {
                    JobQueue.getInstance().addJob(new UpdateDeviceInfoTask(pushNotificationTokenToSet));
                }
            }
        }
    }

    public static String getStaffUniqueId() {
        return getCurrentStaffMember().getUniqueId();
    }

    /**
     * Fills the settings reference from CurrentUser only when it is null; an empty string is kept
     * and returned as it is.
     */
    public static String getOrCreateUniqueId() {
        String id = settings.getReference();
        if (id == null) {
            id = CurrentUser.getCurrentUserId();
            settings.setReference(id);
        }
        return id;
    }

    public static String getDbCharset() {
        // A null cached charset means it is not yet known, so the database is checked.
        if (deviceSettings.getCachedCharset() == null) {
            // Return null as if there's no database, then we don't know what the database character set is.
            if (!DatabaseService.getInstance().hasDatabaseId(0)) {
                return null;
            }

            // Get the value from the database, if there is one
            final MiscellaneousRecord misc = findInfoByType(6L);
            if (misc != null) {
                final String charset = misc.getString();
                deviceSettings.setTitle(charset);
            }
        }

        // Use the cached value, which will be the correct value by now if there is one in the database
        return deviceSettings.getCachedCharset();
    }

    public static SmartList<Patient> getRecordList() {
        return userSession.getAppointments();
    }

    /**
     * true sets status 5, and false sets 0, which puts ApiClient back online.
     */
    public static void setPermanentlyOffline(final boolean permanentlyOffline) {
        if (permanentlyOffline) {
            setPermanentOfflineStatus(5);
        } else {
            setPermanentOfflineStatus(0);
        }
    }

    /**
     * Statuses 4, 15 and 16 are not displayable; every other value is, including 0.
     */
    public  static boolean isDisplayableStatus(final int status) {
        return status != 4 && status != 15
                && status != 16;
    }

    /**
     * Only 15 is unrecoverable; getOfflineMessage uses this to decide whether to add the
     * offline-mode explanation.
     */
    public static boolean isRecoverableStatus(final int status) {
        return status != 15;
    }
}
