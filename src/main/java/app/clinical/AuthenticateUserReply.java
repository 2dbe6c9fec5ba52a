/*
 * Parses the server's reply to a login attempt and pushes most of what it carries into shared
 * application state rather than keeping it here. readXml is the entry point. It checks the root
 * tag and records password expiry and session data. Only when the status is 101 or the password
 * has expired does it read the user id, organisations and memorable information and mark the user
 * authenticated. Security level, secret, token, key, banner, logon message, scoring setting and
 * warnings are applied whatever the status.
 */
package app.clinical;

import java.util.ArrayList;

public class AuthenticateUserReply implements ReplyMessage {

    private int status = -1;
    private String userUniqueId = "";
    private SmartList<Organisation> organisations = new SmartList<Organisation>();
    private String memorableInfo = null;
    private boolean preventLoginWithOldPassword = true;
    private String key = "";
    private SmartList<String> warnings = new SmartList<String>();

    /**
     * Reads the onlyAddScoringGroupToPatientIfValidOutcome flag, treating a missing attribute as
     * false, and hands it to EscalationUtils as a global setting.
     */
    private void applyScoringGroupSetting(XmlTag ctx) {
        boolean onlyAddScoringGroupToPatientIfValidOutcome = ctx.getBooleanOr("onlyAddScoringGroupToPatientIfValidOutcome", false);
        EscalationUtils.setScoreFirst(onlyAddScoringGroupToPatientIfValidOutcome);
    }

    private void parseMemorableInfo(XmlTag ctx) {
        memorableInfo = ctx.getAttributeValue("MemorableInfo");

        // The stored copy is synced only when a database with id 0 exists; the memorable
        // information types below are passed to settings either way.
        DatabaseService ds = DatabaseService.getInstance();
        if (ds.hasDatabaseId(0)) {
            syncMemorableInfo();
        }

        SmartList<Integer> types = new SmartList<Integer>();
        ArrayList<XmlTag> fromTags = ctx.getChildrenNamed("MemorableInformation");
        for (int i = 0; i < fromTags.size(); i++) {
            XmlTag mi = fromTags.get(i);
            types.add(mi.getIntegerObject("Type"));
        }
        AppState.getSettings().setItems(types);
    }

    public SmartList<Organisation> getOrganisations() {
        return organisations;
    }

    public boolean isPreventLoginWithOldPassword() {
        return preventLoginWithOldPassword;
    }

    public int getStatus() {
        return status;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    /**
     * Keeps the type 1 record in line with memorableInfo. A blank value deletes the record.
     * Otherwise the triple-code form is written only when the record is absent or holds a
     * different string, so repeated logins with unchanged info cause no write.
     */
    public void syncMemorableInfo() {
        MiscellaneousRecord in = AppState.findInfoByType(1L);
        String tripleCodes = null;

        if (StringUtils.isBlank(memorableInfo)) {
            if (in != null) {
                AppState.removeInfo(in);
            }
        } else {
            tripleCodes = MiscellaneousRecord.buildTripleCodes(memorableInfo);

            boolean needsSave = false;

            if (in == null) {
                in = MiscellaneousRecord.forType(1L);
                needsSave = true;
            } else if (!in.getString().equals(tripleCodes)) {
                needsSave = true;
            }

            if (needsSave) {
                in.setString(tripleCodes);
                AppState.saveInfo(in);

                // The type 2 record is deleted only after the triple codes have actually been
                // written, so it survives logins where the memorable info is unchanged.
                MiscellaneousRecord last = AppState
                        .findInfoByType(2L);
                if (last != null) {
                    AppState.removeInfo(last);
                }
            }
        }
    }

    @Override
    public void readXml(XmlTag ctx) throws BookingException {
        String tag = ctx.getName();
        if (!tag.equals("AuthenticateUserReply")) {
            throw new BookingException("Unexpected tag " + tag);
        }

        // The expiry date, remaining time and session id go into settings before the status is
        // checked, so they are stored even when the reply is then rejected for a missing status.
        DateTime expiryDateTime = ctx.getDateTimeOrDefault("ExpiryDate", null);
        AppState.getSettings().setPasswordExpiryDate(expiryDateTime);
        long millisUntilExpiry = ctx.getLongOr("MillisUntilPasswordExpiry", Long.MAX_VALUE);
        AppState.getSettings().setMillisUntilPasswordExpiry(millisUntilExpiry);
        String integrationSessionId = ctx.getAttributeValue("SessionId");
        AppState.getSettings().setIntegrationSessionId(integrationSessionId);
        status = ctx.getInt("Status");

        // The code treats Integer.MIN_VALUE as a missing Status.
        if (status == Integer.MIN_VALUE) {
            throw new BookingException("Missing status");
        }

        // An explicit expiry date takes precedence over the millisecond count. With neither
        // attribute present the count defaults to Long.MAX_VALUE, so the password counts as not
        // expired. Example: MillisUntilPasswordExpiry of -5 with no ExpiryDate gives expired.
        boolean passwordExpired;
        if (expiryDateTime != null) {
            passwordExpired = expiryDateTime.isBefore(DateTime.now());
        } else {
            passwordExpired = millisUntilExpiry < 0;
        }

        if (status == 101 || passwordExpired) {
            userUniqueId = ctx.getAttributeValue("UserUniqueId");
            AppState.setLastUsername(userUniqueId);

            ArrayList<XmlTag> fromOrgs = ctx.getChildrenNamed("Organisation");
            for (int i = 0; i < fromOrgs.size(); i++) {
                XmlTag oragnisationXml = fromOrgs.get(i);
                Organisation organisation = new Organisation();

                organisation.processXml(oragnisationXml);

                organisations.add(organisation);
            }

            AppLogger.logInfo("Parsed organisations : " + organisations.size());

            parseMemorableInfo(ctx);

            // Long.MIN_VALUE is treated as an absent LastApiMessageId, leaving the key store's
            // value untouched.
            long lastMessageId = ctx.getLong("LastApiMessageId");
            if (lastMessageId != Long.MIN_VALUE) {
                AppState.getKeyStore().setLastApiMessageId(lastMessageId);
            }

            AppState.getSettings().setUserAuthenticated(true);
        }

        long securityLevel = ctx.getLong("SuperUserLevel");
        String secretKey = ctx.getAttributeValue("Initials");
        String obsoleteMessage = "";

        if (securityLevel < 0) {
            secretKey = "";
            securityLevel = 0;
        }

        AppState.setStatusCode(securityLevel);
        AppState.setSecret(secretKey);

        // A non-empty Token is persisted as a type 7 record when database 0 exists; otherwise it
        // is held in LogonManager2 as a pending login id.
        String pendingId = ctx.getAttribute("Token", "");
        if (!StringUtils.isEmpty(pendingId)) {
            DatabaseService ds = DatabaseService.getInstance();

            if (ds.hasDatabaseId(0)) {
                MiscellaneousRecord lastId = MiscellaneousRecord
                        .forType(7L);
                lastId.setString(pendingId);
                AppState.saveInfo(lastId);
            } else {
                LogonManager2.setPendingLoginId(pendingId);
            }
        }

        // The Key is combined with the held password's text only when a password is present, and
        // the result is stored as that password's title.
        key = ctx.getAttribute("Key", "");
        if (!StringUtils.isEmpty(key)) {
            SecureTextBuffer password = AppState.getSettings().getPassword();
            if (password != null) {
                String processedKey = LogonManager2.selectLoginKey(key, password.getText());
                password.setTitle(processedKey);
            }
        }

        String bannerText = ctx.getChildValue("PatientAppBannerHtml");
        AppState.setCachedValue(bannerText);

        // The LogonMessage text is kept only when this software version id is at most MaxVersion,
        // and a missing MaxVersion defaults to -1. Example: MaxVersion 40 with version 38 keeps
        // the text, while version 41 leaves an empty string.
        XmlTag obsoleteMessageTag = ctx.getSingleChildNamed("LogonMessage");
        if (obsoleteMessageTag != null) {
            long maxVersion = obsoleteMessageTag.getLongOr("MaxVersion", -1);
            if (AppState.getSoftwareVersionId() <= maxVersion) {
                obsoleteMessage = obsoleteMessageTag.getValue();
            }
        }
        AppState.setCachedNumber(obsoleteMessage);

        if (AppState.isPatientApp()) {
            Notification2.deletePermanentNotifications();
        }

        applyScoringGroupSetting(ctx);

        // Defaults to true when the attribute is missing
        preventLoginWithOldPassword = ctx.getBooleanOr("PreventLoginWithOldChangedPassword", true);

        ArrayList<XmlTag> fromWarnings = ctx.getChildrenNamed("Warning");
        for (int i = 0; i < fromWarnings.size(); i++) {
            XmlTag warningTag = fromWarnings.get(i);
            String warning = warningTag.getValue();
            warnings.add(warning);
        }
    }

    @Override
    public String getTagName() {
        return "AuthenticateUserReply";
    }

    @Override
    public boolean isValid(XmlTag tag) {
        return true;
    }
}
