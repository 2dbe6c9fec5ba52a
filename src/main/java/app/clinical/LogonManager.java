/*
 * Runs the login flow through static state. logon sends the credentials and branches on the
 * transport status and then the reply status: it continues login, shows a dialog, reports the
 * status, or hands over to the Exporter callback. continueLogon goes to completeSecondaryAuth when
 * settings are valid or offline use is allowed; otherwise it calls callback.begin.
 * completeSecondaryAuth uses the stored secondary auth mode. Mode 0 stores the saved reply and
 * applies queued organisation ID changes, and mode 1 requeues authentication and builds
 * organisations from cached roles. setCallback must be called before any path that uses the
 * callback.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public final class LogonManager implements LookupConstants {
    /**
     * Public mutable flag read by canUseOffline; nothing in this class sets it.
     */
    public static boolean authenticated = false;

    /**
     * Shared by all static methods; it is null until setCallback is called.
     */
    private static Exporter callback;

    public LogonManager() {
        super();
    }

    public static void logon() {
        ServerResponse serverResponse =
            ApiClient.sendLogin(AppState.getUsername(),
                                AppState.getPassword(), "", true);
        int status = serverResponse.getStatus();
        // Status 1 clears the stored reply and selects mode 1, the cached-role path, before
        // continuing. Statuses 2, 5 and 3 end through the callback.
        if (status == 1) {
            AppState.getSettings().setAuthReply(null);
            AppState.getSettings().setSecondaryAuthMode(1);

            continueLogon();

        } else if ((status == 2) || (status == 5)) {
            callback.end();
        } else if (status == 0) {

            AuthenticateUserReply authReply =
                (AuthenticateUserReply)serverResponse.getPayload();
            boolean repeatLogon = false;

            int replyStatus = authReply.getStatus();

            // Reply 101 stores the reply with mode 0, so completeSecondaryAuth later passes it to
            // completeLogon.
            if (replyStatus == 101) {

                AppState.getSettings().setAuthReply(authReply);
                AppState.getSettings().setSecondaryAuthMode(0);
                continueLogon();

            } else if (replyStatus == 102) {

                long lockoutStart = AppState.getSettings().getLockoutStart();
                DateTime lockoutDate = AppState.getSettings().getLockoutDate();

                // A lockout date that is not before now repeats the logon: a date tomorrow gives
                // true, one yesterday gives false and nothing further happens. Without a date, any
                // non-negative lockout start counts.
                if (lockoutDate != null) {
                    repeatLogon =
                            !lockoutDate.isBefore(DateTime.now());
                } else if (lockoutStart >= 0) {
                    repeatLogon = true;
                }

                if (repeatLogon) {
                    AppState.getSettings().setAuthReply(authReply);
                    AppState.getSettings().setSecondaryAuthMode(1);
                    // The reply is stored with mode 1 before the callback receives it.
                    callback.apply(authReply);
                }

            } else if (replyStatus == 103) {
                Dialogs.showLegacyTextOnly("There is a problem with the provider ID. Please correct the error before trying to login again.");

            } else if (replyStatus == 104) {
                callback.end();
            } else if (replyStatus == 105) {
                Dialogs.showLegacyLocalizedKeyed("Too many invalid password attempts. Your account has been disabled until a Password Administrator allocates you a new password.\n Acme Health are unable to allocate new passwords.");
            } else if (replyStatus == 106) {
              Dialogs.showLegacyLocalizedKeyed("You have been temporarily locked out due to too many failed logons.");
            } else {
                // Any other reply status is only reported; no dialog is shown and the callback is
                // not called.
                AppLogger.reportMessage("Invalid status for AuthenticateUser " +
                                        replyStatus);
            }
        } else if (status == 3) {
            callback.end();
        } else {
            // unknown response - reporting
            AppLogger.reportMessage("Unexpected status for log on message: " +
                                    status);
        }

    }

    private static void updateUnitChanges(AuthenticateUserReply reply) {
        // For each server organisation already known locally by unique id whose ODS id differs,
        // this appends a UnitChange tag holding the unique id and the old ODS id to info item 5,
        // saving once per change. Organisations new to the device are skipped.
        SmartList<Organisation> serverOrgs = reply.getOrganisations();
        HashMap<String, Organisation> current = Organisation.getByIdMap();
        int orgCount = serverOrgs.size();
        for (int i = 0; i < orgCount; i++) {
            Organisation org = serverOrgs.get(i);
            String id = org.getUniqueId();
            String serverOdsId = org.getOdsId();
            Organisation existingOrg = current.get(id);
            if (existingOrg != null) {
                String localOdsId = existingOrg.getOdsId();
                if (!serverOdsId.equals(localOdsId)) {
                    XmlTag xml = new XmlTag("UnitChange");
                    xml.addChildNamed("UniqueId", id);
                    xml.addChildNamed("OldOrgId", localOdsId);
                    MiscellaneousRecord info =
                        AppState.findOrCreateInfo(5L);
                    XmlTag miscXml = info.getXmlValue();
                    miscXml.addChildTag(xml);
                    info.setStringFromXml(miscXml);
                    AppState.saveInfo(info);
                }
            }
        }
    }

    public static Exporter getCallback() {
        return callback;
    }

    public static char[] encryptPassword(char[] password, String auth) {
        byte[] deviceId =
            AppState.getDeviceIdForEncryption().getBytes();

        // The transform data is the auth bytes followed by the device id bytes, both in the
        // platform default charset.
        byte[] authData =
            ArrayUtils.concatBytes(auth.getBytes(), deviceId);

        byte[] encryptedPassword =
            callback.transform(password, authData);
        // A null transform result gives null; otherwise the bytes are encoded as a string and
        // returned as characters.
        if (encryptedPassword == null) {
            return null;
        }

        String hexPw = ByteEncoding.encodeToString(encryptedPassword);
        return hexPw.toCharArray();
    }

    public static boolean isOrgRoleEnabled(Organisation org, StaffRole role) {
        boolean isEnabled = false;
        // Null arguments are reported and give false; otherwise the result is true only when the
        // organisation is mobile-enabled and the role is current.
        if ((org == null) || (role == null)) {
            AppLogger.reportMessage("Passed in null org or role, cannot figure out if enabled.");
            return false;
        } else if (!org.isMobileEnabled()) {
            // org not enabled for mobile use, cannot be set
        } else if (!role.isCurrent()) {
            // role not current, cannot be set
        } else {
            isEnabled = true;
        }
        return isEnabled;
    }

    private static void checkOrgIdChange(Organisation org, String oldOdsId) {
        String newOrgId = org.getOdsId();
        // A prompt appears only when the ODS id changed and stored staff roles match the old id;
        // answering yes runs a DatabaseRenameTask with the old id, the new id and the matching
        // roles.
        if (!oldOdsId.equals(newOrgId)) {
            SmartList<StaffRole> matches =
                StaffRole.getMatchingRoles(oldOdsId);
            if (!SmartList.isNullOrEmptyList(matches)) {

                SmartList args =
                    SmartList.ofAll(new String[] { org.getName(),
                                                    oldOdsId, newOrgId });
                Dialogs.showLegacyYesNoAction(new DatabaseRenameTask(oldOdsId,
                                                                    newOrgId,
                                                                    matches),
                                               "SystmOne has identified that {0} has changed its Organisation ID from {1} to {2}.\r\n\r\n" +
                                               "Do you want to migrate the data stored on this device?",
                                               args);

            }
        }
    }

    public static void continueLogon() {
        if (AppState.isSettingsValid() || canUseOffline()) {
            completeSecondaryAuth();
        } else {
            callback.begin();
        }
    }

    /**
     * Prompts once for each queued UnitChange, then empties the record and saves it, so each
     * change is offered only once. Missing values are read as empty strings.
     */
    private static void applyUnitChanges() {
        MiscellaneousRecord orgChange =
            AppState.findOrCreateInfo(5L);
        XmlTag xml = orgChange.getXmlValue();
        ArrayList<XmlTag> unitChangeList = xml.getChildrenNamed("UnitChange");
        int unitChangeCount = unitChangeList.size();
        for (int i = 0; i < unitChangeCount; i++) {
            XmlTag unitChange = unitChangeList.get(i);
            String orgOrgId = unitChange.getStringOrEmpty("UniqueId");
            String oldOdsId = unitChange.getStringOrEmpty("OldOrgId");
            Organisation org = Organisation.getByUniqueId(orgOrgId);
            checkOrgIdChange(org, oldOdsId);
        }
        orgChange.setString("");
        AppState.saveInfo(orgChange);
    }

    public static void setCallback(Exporter callback) {
        LogonManager.callback = callback;
    }

    /**
     * Attaches each cached role to every organisation whose ODS id equals the role's org id,
     * checking every role against every organisation.
     */
    public static SmartList<Organisation> getAllOrgsWithRoles() {
        SmartList<Organisation> organisations = Organisation.getAll();
        ArrayList<StaffRole> staffRoles = StaffRole.getCachedRoles();
        int orgCount = organisations.size();
        for (int i = 0; i < orgCount; i++) {
            Organisation org = organisations.get(i);
            String odsId = org.getOdsId();
            int roleCount = staffRoles.size();
            for (int j = 0; j < roleCount; j++) {
                StaffRole staffRole = staffRoles.get(j);
                String roleOrgId = staffRole.getOrgId();
                if (odsId.equals(roleOrgId)) {
                    org.addRole(staffRole);
                }
            }
        }
        return organisations;
    }

    public static void completeLogon(AuthenticateUserReply logonReply) {
        // Storing comes first because it queues this reply's UnitChange tags, which
        // applyUnitChanges then prompts for before the callback gets the organisations.
        storeLogonData(logonReply);
        SmartList<Organisation> allOrgs = logonReply.getOrganisations();
        applyUnitChanges();
        callback.setItems(allOrgs);
    }

    public static void storeLogonData(AuthenticateUserReply logonReply) {
        updateUnitChanges(logonReply);
        SmartList<Organisation> orgList = logonReply.getOrganisations();
        DatabaseService.getInstance().saveEntities(orgList);
        storeRoles(orgList);
        String userUid = logonReply.getUserUniqueId();
        CurrentUser currentUser = new CurrentUser();
        currentUser.setUserUniqueId(userUid);
        DatabaseService.getInstance().saveStorable(currentUser);
    }

    public static void storeRoles(SmartList<Organisation> allOrgs) {
        int orgCount = allOrgs.size();
        for (int i = 0; i < orgCount; i++) {
            Organisation org = allOrgs.get(i);
            SmartList<StaffRole> roles = org.getRoles();
            DatabaseService.getInstance().saveEntities(roles);
        }
    }

    public static void completeSecondaryAuth() {
        int authMode = AppState.getSettings().getSecondaryAuthMode();
        if (authMode == 0) {
            completeLogon(AppState.getSettings().getAuthReply());
        } else if (authMode == 1) {
            // Mode 1 requeues authentication, saves an offline login snapshot, and gives the
            // callback organisations built from cached roles.
            JobQueue.getInstance().requeue(new AuthenticationTask(true));
            OfflineLogin.saveLoginSnapshot();
            SmartList<Organisation> allOrgs = getAllOrgsWithRoles();
            callback.setItems(allOrgs);
        } else {
            AppLogger.reportMessage("Unexpected secondary auth mode [" +
                                    authMode + "]");
        }
    }

    public static boolean canUseOffline() {
        // Offline use needs both coder mode and the authenticated flag.
        return (AppState.isCoderMode() && authenticated);
    }

    public static void validatePassword(String password) {
        // Status 12 is cleared first and set again only when the trimmed password is shorter than
        // 4. For example, "  ab  " trims to "ab", of length 2, which gives status 12. Other
        // statuses are left alone unless the password is short.
        if (AppState.getPermanentOfflineStatus() == 12) {
            AppState.setPermanentOfflineStatus(0);
        }
        if (!(StringUtils.hasMinLength(password.trim(), 4))) {
            AppState.setPermanentOfflineStatus(12);
        }
	}

}
