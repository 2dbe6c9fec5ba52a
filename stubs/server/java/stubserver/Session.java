package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). Start-up (with the
// update's download), device, login and session messages, password and memorable information,
// password reset, username reminder, and sign-up. Codes that would go by email or text message are
// written to the console.

import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

final class Session
{
    /** Failed password attempts after which the account is locked (AuthenticateUser status 105, too many attempts). */
    private static final int MAX_FAILURES = 5;

    /** Bytes of the update's file a reply carries. */
    private static final int UPDATE_CHUNK = 256;

    private static final String[] RIGHTS = {"RetrievePatientRecords", "SavePatientRecords", "PrescribeSupplementary",
            "PrescribeCommunity", "PrescribeIndependent", "SeesPatients", "IssueRepeatPrescriptions", "RegisterPatients",
            "PerformTriage", "AdministerMedication", "HaveVisitsAssigned"};

    private Session()
    {
    }

    static void register(StubServer s)
    {
        s.on("CheckVersion", Session::checkVersion);
        s.on("SoftwareUpdateApkRequest", Session::updateChunk);
        s.on("CheckServerTime", Call::reply);
        s.on("UpdateDevice", c -> {
            if (c.userOrNull() != null)
                c.userOrNull().set("PushToken", c.req.attr("Token"));
            return c.reply();
        });
        s.on("UpdateDeviceContext", c -> {
            // A device's settings (DevCx) are kept in the user's own record, which carries them back.
            Xml patient = c.patient(null);
            Xml sent = c.req.child("DevCx");
            if (patient == null || sent == null)
                return c.reply().set("ErrorCode", 1).set("userFriendlyMessage", "The device's settings could not be saved.");
            Xml device = sent.copy();
            if (device.attr("UniqueId") == null)
                device.set("UniqueId", c.store.newId());
            patient.kids.removeIf(k -> k.name.equals("DevCx") && device.attr("UniqueId").equals(k.attr("UniqueId")));
            patient.add(device);
            return c.reply().set("ErrorCode", -1);
        });
        s.on("SendLog", c -> {
            System.out.println("Log from " + c.device + " (" + c.req.attr("ChunkNumber") + "/" + c.req.attr("NumberOfChunks") + "): "
                    + c.req.attr("EmailSubject", ""));
            // Kept as sent (records("SendLog"), for tests).
            c.store.entity("SendLog").put(String.valueOf(c.store.entity("SendLog").size()), c.req);
            return c.reply();
        });
        s.on("SaveOfflineLogins", c -> c.reply().set("Success", c.userOrNull() != null ? "y" : "n"));
        s.on("AuthenticateUser", Session::authenticate);
        s.on("CompleteLogon", Session::completeLogon);
        s.on("RequestDbKey", c -> c.reply().set("OrgEncKey",
                c.req.attr("UnitID", "").equals(c.store.organisation.attr("OdsId")) ? orgKey(c) : ""));
        s.on("RetrieveKey", c -> {
            String key = c.user().attr("Key");
            return c.reply().set("Key", key == null ? null : Store.encodeKey(key));
        });
        s.on("RetrieveUserAccessRights", Session::accessRights);
        s.on("RetrieveContexts", c -> {
            Xml reply = c.reply();
            reply.add(c.store.organisationFor(c.user()));
            return reply;
        });
        s.on("CheckPatientAppGroups", Session::checkGroups);
        s.on("Logoff", c -> {
            c.store.bySession.remove(c.req.attr("SessionId", ""));
            return new Xml("LogoffReply");
        });
        s.on("OpenIdLogon", c -> c.reply().set("AuthSuccess", "n").set("OpenIdError", 1).set("SignupError", -1));
        s.on("CheckPassword", c -> c.reply().set("ErrorMessage",
                Store.passwordMatches(c.user(), c.req.attr("pw", ""), c.req.attr("pw", "")) ? null : "The password is incorrect."));
        s.on("ChangePassword", Session::changePassword);
        s.on("UpdateMemorableInformation", c -> {
            Xml user = c.user();
            boolean same = c.req.attr("MemorableInformation", "").equals(user.attr("MemorableInfo"));
            user.set("MemorableInfo", c.req.attr("MemorableInformation"));
            return c.reply().set("Status", same ? 1 : 0);
        });
        s.on("PasswdResetRequest", Session::resetRequest);
        s.on("PasswdResetConfirmCode", Session::resetConfirm);
        s.on("PasswdReset", Session::reset);
        s.on("RequestUsernameEmail", Session::usernameReminder);
        s.on("VerifyEmail", Session::sendVerificationCode);
        s.on("CheckVerificationCode", c -> c.reply().set("ErrorCode",
                codeMatches(c, c.req.attr("Email"), c.req.attr("MobileTelephone"), c.req.attr("VerificationCode")) ? -1 : 101));
        s.on("CheckUsername", c -> c.reply().set("UsernameAvailable",
                c.store.users.containsKey(c.req.attr("Username", "").toLowerCase()) ? "n" : "y"));
        s.on("VerifySignupCode", Session::verifySignupCode);
        s.on("PatientSignUp", Session::signUp);
    }

    /**
     * A released build older than the minimum (by the software version id it sends, TPPVid) is out of
     * date: the reply names the current build's file to update to. Any other build gets the settings.
     */
    private static Xml checkVersion(Call c)
    {
        Xml versions = c.store.appVersions;
        List<String> ids = new ArrayList<>();
        for (Xml v : versions.children("AppVersion"))
            ids.add(v.attr("UniqueId"));
        int app = ids.indexOf(c.req.attr("TPPVid", ""));
        if (app >= 0 && app < ids.indexOf(versions.attr("Minimum")))
        {
            Xml current = versions.find(versions.attr("Current"));
            Xml reply = new Xml("SoftwareOutOfDate");
            reply.add("file").set("Path", current.attr("Path")).set("CRC", current.attr("UniqueId")).set("IsDirectory", "n");
            return reply;
        }
        // Sign-up is served both with a practice's sign-up code and without one.
        Xml reply = new Xml("VersionChecked").set("allowEmailVerification", 1).set("allowSmsVerification", 1);
        Xml properties = reply.add("AppClientProperties").set("AIRMID_ALLOW_REGISTRATION_WITH_CODE", 1).set("AIRMID_ALLOW_REGISTRATION_WITHOUT_CODE", 1);
        // and the seed's client properties (AppClientProperties), such as the documents' OCR mode
        for (Xml seeded : c.store.entity("AppClientProperties").values())
            properties.attrs.putAll(seeded.attrs);
        return reply;
    }

    /**
     * The update's download: the current build's file from BeginIndex, a chunk (Base64) a reply. EndIndex
     * is where the next chunk begins; the last chunk has none and carries the file's CRC.
     */
    private static Xml updateChunk(Call c) throws Exception
    {
        Xml current = c.store.appVersions.find(c.store.appVersions.attr("Current"));
        byte[] file = Files.readAllBytes(c.store.folder.resolve(current.attr("Path")));
        int begin = Integer.parseInt(c.req.attr("BeginIndex", "0"));
        int end = Math.min(file.length, begin + UPDATE_CHUNK);
        Xml reply = c.reply().set("Status", 101).set("FileSize", file.length)
                .text(Base64.getEncoder().encodeToString(Arrays.copyOfRange(file, begin, end)));
        if (end < file.length)
            return reply.set("EndIndex", end);
        CRC32 crc = new CRC32();
        crc.update(file);
        return reply.set("CRC", crc.getValue());
    }

    private static String orgKey(Call c)
    {
        return Store.encodeKey(c.store.organisation.attr("OrgKey"));
    }

    /** Checks the user name and the hashed password or a token given out earlier. */
    private static Xml authenticate(Call c)
    {
        Xml reply = new Xml("AuthenticateUserReply");
        Xml user = c.store.users.get(c.req.attr("UserName", "").toLowerCase());
        if (user == null)
            return reply.set("Status", 102);
        if (user.yes("Disabled"))
            return reply.set("Status", 106);
        int failures = Integer.parseInt(user.attr("Failures", "0"));
        if (failures >= MAX_FAILURES)
            return reply.set("Status", 105);
        boolean tokenOk = user.attr("Token") != null && user.attr("Token").equals(c.req.attr("Token"));
        // The hashed form is checked.
        if (!tokenOk && !Store.passwordMatches(user, c.req.attr("Password", ""), null))
        {
            user.set("Failures", failures + 1);
            return reply.set("Status", 102);
        }
        user.set("Failures", null);
        String sessionId = UUID.randomUUID().toString();
        c.store.bySession.put(sessionId, user);
        reply.set("Status", 101).set("UserUniqueId", user.attr("UserUniqueId")).set("SessionId", sessionId)
                .set("LastApiMessageId", c.device == null ? 0 : c.store.lastApiMessageId.getOrDefault(c.device, 0L));
        if (c.req.yes("RequestToken"))
        {
            user.set("Token", UUID.randomUUID().toString());
            reply.set("Token", user.attr("Token"));
        }
        if (user.attr("MemorableInfo") != null)
            reply.set("MemorableInfo", user.attr("MemorableInfo"));
        if (user.attr("PasswordExpires") != null)
        {
            // The password expires at the start of that day; a changed password does not.
            LocalDateTime expires = LocalDate.parse(user.attr("PasswordExpires")).atStartOfDay();
            reply.set("ExpiryDate", Xml.date(expires)).set("MillisUntilPasswordExpiry", Duration.between(LocalDateTime.now(), expires).toMillis());
        }
        reply.add(c.store.organisationFor(user));
        return reply;
    }

    /** Confirms the role chosen at the organisation and hands over the organisation's database key. */
    private static Xml completeLogon(Call c)
    {
        Xml user = c.user();
        Xml reply = new Xml("CompleteLogonReply");
        String staffId = c.req.attr("StaffID", "");
        if (!(staffId.equals(user.attr("StaffRoleUniqueId")) || staffId.equals(user.attr("RoleUniqueId")))
                || !c.req.attr("UnitID", "").equals(c.store.organisation.attr("OdsId")))
            return reply.set("Status", 102);
        // A key the app sends (its database key) is kept for RetrieveKey.
        if (c.req.attr("Key") != null)
            user.set("Key", c.req.attr("Key"));
        String deviceName = c.req.attr("ProviderId", "DEVICE-" + c.store.newId());
        return reply.set("Status", 101).set("DeviceName", deviceName).set("DatabaseCharset", "Cp1252").set("OrgEncKey", orgKey(c))
                .set("PiggybacksAllowed", user.attr("PiggybacksAllowed")).set("DeviceShared", user.attr("DeviceShared"));
    }

    private static Xml accessRights(Call c)
    {
        Xml reply = new Xml("AccessRightsReply");
        String granted = "," + c.user().attr("Rights", "RetrievePatientRecords,SavePatientRecords") + ",";
        for (String right : RIGHTS)
            reply.add("AccessRight").set("Right", right).text(String.valueOf(granted.contains("," + right + ",")));
        return reply;
    }

    /** ResetCaches when the patient's partner groups changed since this device last asked. */
    private static Xml checkGroups(Call c)
    {
        Xml patient = c.patient("patientId");
        Xml reply = c.reply();
        if (patient == null || c.device == null)
            return reply;
        int version = Integer.parseInt(patient.attr("GroupsVersion", "0"));
        Integer seen = c.store.groupsSeen.put(c.device + "#" + patient.attr("UniqueId"), version);
        return reply.set("ResetCaches", seen != null && seen != version ? "y" : null);
    }

    private static Xml changePassword(Call c)
    {
        Xml user = c.user();
        Xml reply = new Xml("ChangePasswordReply");
        if (!Store.passwordMatches(user, c.req.attr("OldPassword", ""), c.req.attr("OldPasswordPlain", "")))
            return reply.set("Status", 102);
        String newPassword = c.req.attr("NewPasswordPlain", "");
        if (newPassword.length() < 8)
            return reply.set("Status", 104);
        if (newPassword.equals(user.attr("Password")))
            return reply.set("Status", 105);
        user.set("Password", newPassword).set("PasswordExpires", null).set("Token", null);
        // The user's sessions on other devices end, and the token they hold: their next request is
        // answered 214 and their logon again with the old password 102 (changed on another device).
        String session = c.req.attr("SessionId", "");
        c.store.bySession.entrySet().removeIf(e -> e.getValue() == user && !e.getKey().equals(session));
        return reply.set("Status", 101);
    }

    /** Hands out a reset code by the user's email address or mobile number (3 when there is neither). */
    private static Xml resetRequest(Call c)
    {
        Xml reply = c.reply();
        Xml user = c.store.users.get(c.req.attr("PasswdResetUsername", "").toLowerCase());
        if (user == null)
            return reply;
        Xml patient = c.store.patient(Store.ownPatientId(user));
        String email = patient == null ? null : patient.attr("Email");
        String mobile = patient == null ? null : patient.attr("Mobile");
        if (email == null && mobile == null)
            return reply.set("PasswdResetError", 3);
        user.set("ResetCode", c.store.newCode()).set("ResetFailures", 0);
        System.out.println("Password reset code for " + user.attr("UserName") + " (to " + (email != null ? email : mobile) + "): "
                + user.attr("ResetCode"));
        return reply.set("CommunicationMethod", email != null ? 2 : 3);
    }

    /** -1 when the code is right, 0 when it is wrong, 1 after too many wrong codes. */
    private static int checkResetCode(Call c, Xml user)
    {
        if (user == null || user.attr("ResetCode") == null)
            return 0;
        int failures = Integer.parseInt(user.attr("ResetFailures", "0"));
        if (failures >= MAX_FAILURES)
            return 1;
        if (user.attr("ResetCode").equals(c.req.attr("PasswdResetVerificationToken")))
            return -1;
        user.set("ResetFailures", failures + 1);
        return 0;
    }

    private static Xml resetConfirm(Call c)
    {
        Xml user = c.store.users.get(c.req.attr("PasswdResetUsername", "").toLowerCase());
        return c.reply().set("PasswdResetError", checkResetCode(c, user));
    }

    /** Sets the new password when the reset code is right (101 = done). */
    private static Xml reset(Call c)
    {
        Xml reply = new Xml("PasswdResetReply");
        Xml user = c.store.users.get(c.req.attr("PasswdResetUsername", "").toLowerCase());
        int check = checkResetCode(c, user);
        if (check != -1)
            return reply.set("PasswdResetError", check == 1 ? 1 : 102);
        if (c.req.attr("PasswordPlain", "").equals(user.attr("Password")))
            return reply.set("PasswdResetError", 105);
        user.set("Password", c.req.attr("PasswordPlain")).set("ResetCode", null).set("Failures", null).set("Token", null);
        return reply.set("PasswdResetError", 101);
    }

    /** Sends the user name to the contact details of a user whose patient matches the details given. */
    private static Xml usernameReminder(Call c)
    {
        Xml reply = c.reply();
        String email = c.req.attr("Email");
        String mobile = c.req.attr("MobileTelephone");
        for (Xml user : c.store.users.values())
        {
            Xml patient = c.store.patient(Store.ownPatientId(user));
            Xml name = patient == null ? null : patient.child("Name");
            boolean contact = patient != null && ((email != null && email.equalsIgnoreCase(patient.attr("Email", "")))
                    || (mobile != null && mobile.equals(patient.attr("Mobile"))));
            if (contact && name != null && name.attr("Surname", "").equalsIgnoreCase(c.req.attr("Surname", ""))
                    && sameDay(patient.attr("birthDate"), c.req.attr("DateOfBirth")))
            {
                System.out.println("Username reminder to " + (email != null ? email : mobile) + ": " + user.attr("UserName"));
                return reply.set("ErrorCode", -1).set("CommunicationMethod", email != null ? 2 : 3);
            }
        }
        return reply.set("ErrorCode", 2);
    }

    static boolean sameDay(String a, String b)
    {
        return a != null && b != null && Xml.parseDate(a).toLocalDate().equals(Xml.parseDate(b).toLocalDate());
    }

    /** Hands out a verification code for an email address or mobile number. */
    private static Xml sendVerificationCode(Call c)
    {
        Xml reply = new Xml("VerifyEmailReply");
        String email = c.req.attr("Email");
        String mobile = c.req.attr("MobileTelephone");
        if (email == null && mobile == null)
            return reply.set("ErrorCode", 106).set("CommunicationMethod", -1);
        String code = c.store.newCode();
        c.store.verificationCodes.put(email != null ? email.toLowerCase() : mobile, code);
        System.out.println("Verification code for " + (email != null ? email : mobile) + ": " + code);
        return reply.set("ErrorCode", -1).set("CommunicationMethod", email != null ? 2 : 3);
    }

    private static boolean codeMatches(Call c, String email, String mobile, String code)
    {
        String expected = c.store.verificationCodes.get(email != null ? email.toLowerCase() : mobile);
        return expected != null && expected.equals(code);
    }

    /** The patient whose sign-up code, surname and date of birth match, with its demographics. */
    private static Xml verifySignupCode(Call c)
    {
        Xml reply = c.reply();
        Xml patient = findBySignupCode(c, c.req.attr("SignupCode"));
        Xml name = patient == null ? null : patient.child("Name");
        if (name != null && name.attr("Surname", "").equalsIgnoreCase(c.req.attr("Surname", ""))
                && sameDay(patient.attr("birthDate"), c.req.attr("birthDate")))
            reply.add(demographics(patient));
        return reply;
    }

    private static Xml findBySignupCode(Call c, String code)
    {
        for (Xml p : c.store.patients.values())
            if (code != null && code.equalsIgnoreCase(p.attr("SignupCode", "")))
                return p;
        return null;
    }

    static Xml demographics(Xml patient)
    {
        Xml d = new Xml("Patient");
        for (String key : new String[] {"UniqueId", "birthDate", "Gender", "NhsNumber", "Email", "Mobile", "Telephone"})
            d.set(key, patient.attr(key));
        for (String child : new String[] {"Name", "Address"})
            if (patient.child(child) != null)
                d.add(patient.child(child).copy());
        return d;
    }

    /**
     * Creates the account: with a sign-up code it is linked to that patient, without one a new
     * patient record is registered from the details sent.
     */
    private static Xml signUp(Call c)
    {
        Xml reply = new Xml("PatientSignUpReply");
        Xml details = c.req.child("SignupDetails");
        Xml sent = c.req.child("Patient");
        if (details == null || sent == null)
            return reply.set("ErrorCode", 1);
        String userName = details.attr("UserName", "");
        if (userName.isEmpty() || details.attr("pwdPlain") == null)
            return reply.set("ErrorCode", 5);
        if (c.store.users.containsKey(userName.toLowerCase()))
            return reply.set("ErrorCode", 3);
        String email = sent.attr("Email");
        String code = details.attr("EmailVerificationCode");
        if (email != null && code != null && !codeMatches(c, email, null, code))
            return reply.set("ErrorCode", 101);
        Xml patient;
        if (details.attr("SignupCode") != null)
        {
            patient = findBySignupCode(c, details.attr("SignupCode"));
            if (patient == null)
                return reply.set("ErrorCode", 2);
            for (Xml u : c.store.users.values())
                if (Store.ownPatientId(u) != null && Store.ownPatientId(u).equals(patient.attr("UniqueId")))
                    return reply.set("ErrorCode", 7);
        }
        else
        {
            patient = new Xml("Patient");
            for (String key : new String[] {"birthDate", "Gender", "NhsNumber", "Email", "Mobile", "Telephone"})
                patient.set(key, sent.attr(key));
            patient.set("UniqueId", c.store.newId()).set("NewRegistration", "y");
            for (String child : new String[] {"Name", "Address"})
                if (sent.child(child) != null)
                    patient.add(sent.child(child).copy());
            // Registered at the one organisation, which the record carries as a seeded one does.
            patient.add(Store.publicCopy(c.store.organisation));
            patient.add("CareEpisode").set("UniqueId", c.store.newId()).set("OrganisationId", c.store.organisation.attr("UniqueId"))
                    .set("RegistrationType", 0).set("Flags", 1).set("Current", "y").set("Start", Xml.date(java.time.LocalDateTime.now()));
            c.store.patients.put(patient.attr("UniqueId"), patient);
        }
        // The account is made once the terms in force are agreed to.
        patient.set("AgreedVersion", agreementVersion(c));
        Xml user = new Xml("User").set("UserName", userName).set("Password", details.attr("pwdPlain"))
                .set("UserUniqueId", c.store.newId()).set("StaffRoleUniqueId", c.store.newId()).set("RoleUniqueId", c.store.newId())
                .set("Patients", patient.attr("UniqueId"));
        c.store.users.put(userName.toLowerCase(), user);
        return reply.set("ErrorCode", -1).set("OrganisationsSubscribedTo", c.store.organisation.attr("Name"));
    }

    /** The version of the terms in force: the organisation's AgreementVersion preference, or null. */
    private static String agreementVersion(Call c)
    {
        Xml preferences = c.store.organisation.child("OrganisationPreferences");
        for (Xml preference : preferences == null ? new ArrayList<Xml>() : preferences.children("Preference"))
            if ("AgreementVersion".equals(preference.attr("Preference")))
                return preference.attr("Setting");
        return null;
    }
}
