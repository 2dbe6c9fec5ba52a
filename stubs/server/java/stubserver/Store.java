package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). The server's own
// data, seeded from a data file (seed.xml) and changed by the messages; it is kept in memory only.

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store
{
    /** Attributes of the seed that only the server knows; they are taken off what is sent. */
    private static final List<String> PRIVATE = Arrays.asList("OrgKey", "SignupCode", "LinkageKey", "AccountId",
            "Password", "MaxFutureAppointments", "Groups", "GroupsVersion", "PatientAppSharing");

    Xml organisation;
    /** The app's released builds (AppVersion), oldest first, with the Current and Minimum ones. */
    Xml appVersions;
    /** The folder of the seed, where the builds' files (AppVersion Path) are. */
    Path folder;
    final List<Xml> partners = new ArrayList<>();
    /** Staff roles by UniqueId (the clinicians the appointments are with). */
    final Map<String, Xml> staff = new LinkedHashMap<>();
    /** App users by lower-case user name. Patients holds the patient ids, the user's own first. */
    final Map<String, Xml> users = new LinkedHashMap<>();
    /** Patient records (the Patient element the app reads) by UniqueId. */
    final Map<String, Xml> patients = new LinkedHashMap<>();
    /** Clinic sessions with their Slot children, by SessionId. */
    final Map<String, Xml> sessions = new LinkedHashMap<>();
    final List<Xml> pharmacies = new ArrayList<>();
    /** Other synchronised records by tag name, then UniqueId (messages are Task records). */
    final Map<String, Map<String, Xml>> entities = new HashMap<>();
    /** Binary data (Base64) by DataUniqueId. */
    final Map<String, Xml> binaries = new HashMap<>();

    /** Logged-on users by the SessionId their login issued. */
    final Map<String, Xml> bySession = new HashMap<>();
    /** Highest ApiMessageId per device, and the reply sent for each, so repeats get the same reply. */
    final Map<String, Long> lastApiMessageId = new HashMap<>();
    final Map<String, byte[]> sentReplies = new HashMap<>();
    /** Verification codes handed out, by email address or mobile number. */
    final Map<String, String> verificationCodes = new HashMap<>();
    /** The partner-group version each device last saw in CheckPatientAppGroups. */
    final Map<String, Integer> groupsSeen = new HashMap<>();

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    private long nextId = 100000;

    static Store load(Path seedFile) throws Exception
    {
        Store store = new Store();
        store.folder = seedFile.toAbsolutePath().getParent();
        Xml seed = Xml.parse(Files.readAllBytes(seedFile));
        for (Xml x : seed.kids)
        {
            switch (x.name)
            {
                case "Organisation": store.organisation = x; break;
                case "AppVersions": store.appVersions = x; break;
                case "Partner": store.partners.addAll(x.kids); break;
                case "Role": store.staff.put(x.attr("UniqueId"), x); break;
                case "User": store.users.put(x.attr("UserName").toLowerCase(), x); break;
                case "Patient": store.patients.put(x.attr("UniqueId"), x); break;
                case "Rota": store.addRota(x); break;
                case "Pharmacy": store.pharmacies.add(x); break;
                case "Data": store.binaries.put(x.attr("DataUniqueId"), x); break;
                default: store.entity(x.name).put(x.attr("UniqueId"), x);
            }
        }
        return store;
    }

    /** Lays out a rota of the seed (Day = days from today) as a session of equal slots, with its charge when it has one. */
    private void addRota(Xml rota)
    {
        LocalDate day = LocalDate.now().plusDays(Long.parseLong(rota.attr("Day", "1")));
        LocalDateTime start = day.atTime(LocalTime.parse(rota.attr("Start")));
        LocalDateTime end = day.atTime(LocalTime.parse(rota.attr("End")));
        long minutes = Long.parseLong(rota.attr("SlotMinutes", "15"));
        String sessionId = rota.attr("SessionId");
        Xml session = new Xml("Session").set("SessionId", sessionId).set("StaffUniqueId", rota.attr("StaffUniqueId"))
                .set("Name", rota.attr("Name")).set("Type", rota.attr("Type", "1")).set("Site", rota.attr("Location"))
                .set("BranchUniqueId", organisation.attr("UniqueId")).set("Start", Xml.date(start)).set("End", Xml.date(end));
        int n = 0;
        for (LocalDateTime t = start; !t.plusMinutes(minutes).isAfter(end); t = t.plusMinutes(minutes))
        {
            Xml slot = session.add("Slot").set("SlotId", sessionId + "-" + (++n)).set("Start", Xml.date(t))
                    .set("End", Xml.date(t.plusMinutes(minutes))).set("Status", "0");
            slot.add("SlotType").set("Name", rota.attr("SlotType", "Appointment")).set("Letters", rota.attr("SlotLetters", ""));
        }
        if (rota.attr("Charge") != null)
            session.add("Charge").add("ChargePrice").set("Price", rota.attr("Charge"));
        sessions.put(sessionId, session);
    }

    Map<String, Xml> entity(String kind)
    {
        return entities.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** A new server id: an integer formatted as a string, as the app expects. */
    String newId()
    {
        return String.valueOf(nextId++);
    }

    /** A copy for sending, without the attributes only the server knows. */
    static Xml publicCopy(Xml x)
    {
        Xml c = x.copy();
        strip(c);
        return c;
    }

    private static void strip(Xml x)
    {
        x.attrs.keySet().removeAll(PRIVATE);
        for (Xml k : x.kids)
            strip(k);
    }

    /**
     * The organisation as the app reads it; with a Role for the user when one is given, and the
     * partner organisations the user's own record has joined (Partners).
     */
    Xml organisationFor(Xml user)
    {
        Xml org = publicCopy(organisation);
        if (user != null)
            org.add(roleFor(user));
        Xml own = user == null ? null : patient(ownPatientId(user));
        Xml joined = org.add("Partners");
        for (Xml partner : partners)
            if (own != null && Arrays.asList(own.attr("Groups", "").split(",")).contains(partner.attr("UniqueId")))
                joined.add(publicCopy(partner));
        return org;
    }

    /** The user's one role at the organisation: the patient record it opens is type 2 (and type 1). */
    Xml roleFor(Xml user)
    {
        Xml own = patient(ownPatientId(user));
        Xml role = new Xml("Role").set("UniqueId", user.attr("RoleUniqueId")).set("StaffRoleUniqueId", user.attr("StaffRoleUniqueId"))
                .set("UserUniqueId", user.attr("UserUniqueId")).set("OrgId", organisation.attr("OdsId")).set("StaffRoles", "0")
                .set("Enabled", "y").set("Description", "").set("Biography", "").set("UserImageId", "");
        Xml name = own == null ? null : own.child("Name");
        role.add(name == null ? new Xml("Name") : name.copy());
        for (int type = 1; type <= 2 && own != null; type++)
            role.add(patientDetails(own).set("StaffRolePatientDetailsType", type));
        return role;
    }

    /**
     * Family access: the roles that let a user into a record other than their own, one for each
     * record in the user's Patients after the first (the user's own record first, type 1, the other
     * record second, type 2). Only the roles the user holds or that open the user's own record.
     */
    List<Xml> familyRoles(Xml caller)
    {
        List<Xml> roles = new ArrayList<>();
        for (Xml user : users.values())
        {
            Xml own = patient(ownPatientId(user));
            List<String> ids = patientIds(user);
            for (int i = 1; own != null && i < ids.size(); i++)
                if (patient(ids.get(i)) != null && (user == caller || ids.get(i).equals(ownPatientId(caller))))
                {
                    Xml role = new Xml("Role").set("UniqueId", user.attr("RoleUniqueId") + "-" + ids.get(i))
                            .set("StaffRoleUniqueId", user.attr("StaffRoleUniqueId") + "-" + ids.get(i)).set("UserUniqueId", user.attr("UserUniqueId"))
                            .set("OrgId", organisation.attr("OdsId")).set("StaffRoles", "0").set("Enabled", "y").set("Description", "")
                            .set("Biography", "").set("UserImageId", "");
                    role.add(own.child("Name") == null ? new Xml("Name") : own.child("Name").copy());
                    role.add(patientDetails(own).set("StaffRolePatientDetailsType", 1));
                    role.add(patientDetails(patient(ids.get(i))).set("StaffRolePatientDetailsType", 2));
                    roles.add(role);
                }
        }
        return roles;
    }

    /** The short details of a patient (PatientDetails / PatientInfo). */
    static Xml patientDetails(Xml patient)
    {
        Xml d = new Xml("PatientDetails").set("PatientUniqueId", patient.attr("UniqueId")).set("Gender", patient.attr("Gender"))
                .set("NhsNumber", patient.attr("NhsNumber")).set("birthDate", patient.attr("birthDate")).set("PatientImageId", "");
        Xml name = patient.child("Name");
        if (name != null)
            for (String key : new String[] {"Title", "FirstName", "MiddleNames", "Surname"})
                d.set(key, name.attr(key, ""));
        return d;
    }

    Xml patient(String id)
    {
        return id == null ? null : patients.get(id);
    }

    static String ownPatientId(Xml user)
    {
        return patientIds(user).isEmpty() ? null : patientIds(user).get(0);
    }

    static List<String> patientIds(Xml user)
    {
        List<String> ids = new ArrayList<>();
        for (String id : user.attr("Patients", "").split(","))
            if (!id.trim().isEmpty())
                ids.add(id.trim());
        return ids;
    }

    static boolean canSee(Xml user, String patientId)
    {
        return user != null && patientIds(user).contains(patientId);
    }

    /** The user's password matches the request: the hashed form (Base64 of SHA-256) or the plain one. */
    static boolean passwordMatches(Xml user, String hashed, String plain)
    {
        String password = user.attr("Password", "");
        return password.equals(plain) || hash(password).equals(hashed);
    }

    static String hash(String password)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(digest);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the UTF-8 text: how the keys (OrgEncKey, Key) travel. */
    static String encodeKey(String key)
    {
        return Base64.getEncoder().encodeToString(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A six-digit code for a verification that the server would send by email or text message. */
    String newCode()
    {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** The patient's care episode at the organisation (the record's CareEpisode). */
    static Xml careEpisode(Xml patient, String orgUniqueId)
    {
        for (Xml e : patient.children("CareEpisode"))
            if (orgUniqueId == null || orgUniqueId.equals(e.attr("OrganisationId")))
                return e;
        return null;
    }
}
