package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). The patient
// record (PatientRetrieve, SavePatient), the synchronised records (List*, Get*, Cache*,
// SaveRefreshable), message conversations (SendTask), binary data, audits and the reference data
// the server has none of.

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

final class Records
{
    /**
     * Lists and fetches whose reply the app names with "Reply" added (it maps them by prefix), and
     * the record each holds; every other List X / Get X is answered under its own name.
     */
    private static final Map<String, String> SPECIAL = new HashMap<>();

    static
    {
        String[] pairs = {"Tasks", "Task", "Templates", "Template", "ConfiguredListAllTypes", "ConfiguredList",
                "ConfiguredLists", "ConfiguredList", "OtherStaff", "Role", "CarePlanTemplates", "CarePlanTemplate",
                "VaccLookups", "VaccLookup", "VaccPartLookups", "VaccPartLookup", "QofAlertTemplateLinks", "QofAlertTemplateLink",
                "CodeMappings", "CodeMapping", "GraphPresets", "GraphPreset", "Locations", "Location", "RecallTypes", "CallRecallType"};
        for (int i = 0; i < pairs.length; i += 2)
        {
            SPECIAL.put("List" + pairs[i], pairs[i + 1]);
            SPECIAL.put("Get" + pairs[i], pairs[i + 1]);
        }
        SPECIAL.put("AppointmentList", "Slot");
        SPECIAL.put("HomeVisitList", "Visit");
        SPECIAL.put("FlashMessages", "FlashMessage");
    }

    /**
     * The end dates of a record's entries, by entry. The app reads an end a reply leaves out as now,
     * so the record carries the end of time, which the app reads as no end, for each one not set.
     */
    private static final Map<String, List<String>> ENDS = Map.of("Drug", Arrays.asList("DEnd", "DOEnd"),
            "DrugTemplate", Arrays.asList("DEnd", "DOEnd"), "CTV3", Arrays.asList("ProblemEnd", "SummaryEnd"));
    private static final String NO_END = "9999-12-31T00:00:00.0Z";

    /** Lists answered with the records themselves rather than their ids. */
    private static final List<String> FULL_LISTS = Arrays.asList("ListTemplates", "FlashMessages", "ListOtherStaff", "AppointmentList", "ListTasks");

    private Records()
    {
    }

    static void register(StubServer s)
    {
        s.on("PatientRetrieve", Records::retrieve);
        s.on("SavePatient", Records::savePatient);
        s.on("SaveRefreshable", Records::saveRefreshable);
        s.on("SendTask", Records::sendTask);
        s.on("CacheRefreshable", Records::cache);
        s.on("CacheMembershipTemplates", Records::cache);
        s.on("CachePatientDetails", c -> {
            Xml reply = c.reply();
            for (String id : c.req.attr("UniqueIdsList", "").split(","))
                if (Store.canSee(c.user(), id) && c.store.patient(id) != null)
                    reply.add(Store.patientDetails(c.store.patient(id)).set("DtTouch", Xml.date(LocalDateTime.now())));
            return reply;
        });
        s.on("CheckPatients", c -> {
            List<String> deducted = new ArrayList<>();
            for (String id : ids(c.req))
                if (c.store.patient(id) != null && c.store.patient(id).yes("Deducted"))
                    deducted.add(id);
            Xml reply = c.reply();
            reply.add("DeductedPatients").text(String.join(",", deducted));
            return reply;
        });
        s.on("GetBinaryData", Records::getBinary);
        s.on("SaveBinaryData", Records::saveBinary);
        s.on("GetTemplates", c -> {
            Xml reply = c.reply().set("Status", 101);
            for (Xml wanted : c.req.children("Template"))
                for (Xml t : c.store.entity("Template").values())
                    if (t.attr("TemplateUniqueId", "").equals(wanted.attr("TemplateUniqueId"))
                            || t.attr("UniqueId", "").equals(wanted.attr("TemplateVersionUniqueId")))
                        reply.add(Store.publicCopy(t));
            return reply;
        });
        s.on("RetrieveLatestTemplateVersionUniqueIds", c -> {
            List<String> versions = new ArrayList<>();
            List<String> wanted = Arrays.asList(c.req.attr("UniqueIds", "").split(","));
            for (Xml t : c.store.entity("Template").values())
                if (wanted.contains(t.attr("TemplateUniqueId")))
                    versions.add(t.attr("UniqueId"));
            return c.reply().set("UniqueIds", String.join(",", versions));
        });
        s.on("GetIcons", Call::reply);
        s.on("RetrieveRelationshipTypes", c -> {
            Xml reply = new Xml("RelationshipTypes");
            for (Xml t : c.store.entity("RelationshipType").values())
                reply.add("Type").set("ID", t.attr("UniqueId")).set("Gender", t.attr("Gender")).text(t.attr("Name"));
            return reply;
        });
        s.on("InitCaches", c -> c.reply().set("DtTouch", Xml.date(LocalDateTime.now())));
        // The stand-in keeps no log of refreshes, so it cannot send those after the sequence numbers a
        // device holds (RefSeqNo): it tells the device to fetch its caches afresh (ResetSeqNo). A
        // device that holds none has missed none.
        s.on("RequestMissingRefreshes", c -> {
            if (c.req.attr("RefSeqNo") == null)
                return c.reply();
            Xml piggyback = new Xml("Piggyback");
            piggyback.add("Reply").add(c.reply());
            piggyback.add("Refreshes").set("ResetSeqNo", "y");
            return piggyback;
        });
        s.on("SummaryCareRecord", Records::summaryCareRecord);
        s.on("GetClinicalReports", Records::clinicalReports);
        s.on("RetrieveLatestReportVersionUniqueIds", c -> {
            Xml reply = c.reply();
            for (Xml report : reports(c))
                reply.add("Report").set("UniqueId", report.attr("UniqueId")).set("UidLatestVersion", report.attr("UidLatestVersion"));
            return reply;
        });
        s.on("AuditPatientAction", c -> {
            audit(c);
            return c.reply().set("UniqueId", c.req.attr("PatientUniqueId"));
        });
        s.on("SaveAuditKeyPresses", c -> {
            audit(c);
            return c.reply();
        });
        s.on("SaveAuditMessage", c -> {
            audit(c);
            Xml message = c.req.kids.isEmpty() ? new Xml("AuditMessage") : c.req.kids.get(0);
            return c.reply().set("UniqueId", message.attr("UniqueId"));
        });
        s.on("RetrieveReferenceVersions", Call::reply);
        s.on("RetrieveFileFromWebServer", c -> c.reply().set("Status", 102));
        s.on("RetrieveStaffAtUnit", c -> {
            Xml reply = new Xml("RetrieveStaffAtReply");
            for (Xml role : c.store.staff.values())
                reply.add(role.copy());
            for (Xml role : c.store.familyRoles(c.user()))
                reply.add(role);
            return reply;
        });
    }

    /** Keeps an audit as it was sent, with the user who sent it, among the records of its message's name. */
    private static void audit(Call c)
    {
        Xml audit = c.req.copy().set("UniqueId", c.store.newId()).set("UserUniqueId", c.user().attr("UserUniqueId"));
        c.store.entity(c.req.name).put(audit.attr("UniqueId"), audit);
    }

    private static List<String> ids(Xml req)
    {
        List<String> ids = new ArrayList<>();
        Xml list = req.child("UniqueIdsList");
        for (String id : (list == null ? "" : list.text).split(","))
            if (!id.trim().isEmpty())
                ids.add(id.trim());
        return ids;
    }

    /** The reports asked for, each with its latest version, that version's definitions and its joins. */
    private static Xml clinicalReports(Call c)
    {
        Xml reply = c.reply().set("Status", 101);
        for (Xml report : reports(c))
        {
            String version = report.attr("UidLatestVersion", "");
            reply.add(Store.publicCopy(report));
            for (Xml v : c.store.entity("ReportVersion").values())
                if (version.equals(v.attr("UniqueId")))
                    reply.add(Store.publicCopy(v));
            for (String part : new String[] {"ReportDefinition", "ReportJoin"})
                for (Xml x : c.store.entity(part).values())
                    if (version.equals(x.attr("UidReportVersion")))
                        reply.add(Store.publicCopy(x));
        }
        return reply;
    }

    /**
     * The seeded reports with the ids asked for (UniqueIds); the unset id (all f) asks for every
     * report, deleted ones included, as a device that keeps no fixed report ids does.
     */
    private static List<Xml> reports(Call c)
    {
        List<String> wanted = Arrays.asList(c.req.attr("UniqueIds", "").split(","));
        List<Xml> found = new ArrayList<>();
        for (Xml report : c.store.entity("Report").values())
            if (wanted.contains("ffffffffffffffff") || wanted.contains(report.attr("UniqueId")))
                found.add(report);
        return found;
    }

    /** The patient's record as the app reads it (status 106 when the record is not the user's). */
    private static Xml retrieve(Call c)
    {
        String id = c.req.attr("PatientId", "");
        Xml reply = new Xml("PatientRetrievalReply").set("UniqueId", id);
        Xml patient = c.store.patient(id);
        if (patient == null)
            return reply.set("Status", 102);
        if (!Store.canSee(c.user(), id))
            return reply.set("Status", 106);
        if (!c.user().attr("Rights", "RetrievePatientRecords").contains("RetrievePatientRecords"))
            return reply.set("Status", 105);
        // The record carries the patient's message conversations (tasks) and the staff they can be sent to.
        Xml record = Store.publicCopy(patient);
        for (Xml event : record.children("Event"))
            for (Xml entry : event.kids)
                for (String end : ENDS.getOrDefault(entry.name, new ArrayList<>()))
                    if (entry.attr(end) == null)
                        entry.set(end, NO_END);
        for (Xml role : c.store.staff.values())
            record.add(Store.publicCopy(role));
        for (Xml task : c.store.entity("Task").values())
            if (id.equals(task.attr("PatientUniqueId")))
                record.add(Store.publicCopy(task));
        // The nominated pharmacy is one of the record's organisations.
        for (Xml pharmacy : c.store.pharmacies)
            if (pharmacy.attr("odsCode", "").equals(patient.attr("PharmCode")))
                record.add(Medication.organisation(pharmacy));
        // Guid: the app user whose own record this is (the app compares it with the logged-on user).
        for (Xml u : c.store.users.values())
            if (id.equals(Store.ownPatientId(u)))
                record.set("Guid", u.attr("UserUniqueId"));
        reply.set("Status", 101).add(record);
        return reply;
    }

    /** The records of one kind the user may see: those of the user's patients, and shared ones. */
    private static List<Xml> visible(Call c, String kind)
    {
        List<Xml> list = new ArrayList<>();
        if (kind.equals("Role"))
        {
            list.addAll(c.store.staff.values());
            return list;
        }
        Xml user = c.userOrNull();
        for (Xml e : c.store.entity(kind).values())
        {
            String patientId = e.attr("PatientUniqueId");
            if (patientId == null || Store.canSee(user, patientId))
                list.add(e);
        }
        return list;
    }

    /** List X: the ids (or, for some lists, the records) of kind X; Get X: the records asked for. */
    static Xml listOrGet(Call c)
    {
        String tag = c.req.name;
        String kind = SPECIAL.get(tag);
        if (kind == null)
            kind = tag.startsWith("List") ? tag.substring(4) : tag.substring(3);
        Xml reply = new Xml(SPECIAL.containsKey(tag) ? tag + "Reply" : tag);
        // Lists that are checked against the staff member they were asked for carry the id back.
        reply.set("StaffUniqueId", c.req.attr("StaffUniqueId")).set("staffId", c.req.attr("StaffId"));
        List<Xml> records = visible(c, kind);
        if (tag.startsWith("Get"))
        {
            List<String> wanted = ids(c.req);
            reply.set("Status", 101);
            for (Xml r : records)
                if (wanted.contains(r.attr("UniqueId")))
                    reply.add(Store.publicCopy(r));
            return reply;
        }
        reply.set("DtLastRetrieved", Xml.date(LocalDateTime.now()));
        if (tag.equals("AppointmentList"))
            reply.add("AppointmentList");
        else if (FULL_LISTS.contains(tag))
            for (Xml r : records)
                reply.add(Store.publicCopy(r));
        else
        {
            List<String> ids = new ArrayList<>();
            for (Xml r : records)
                ids.add(r.attr("UniqueId"));
            reply.add("UniqueIdsList").text(String.join(",", ids));
        }
        return reply;
    }

    /** Cache messages name the kind in RefreshableType and get the records themselves. */
    private static Xml cache(Call c)
    {
        Xml reply = c.reply().set("DtLastRetrieved", Xml.date(LocalDateTime.now()));
        for (Xml r : visible(c, c.req.attr("RefreshableType", "")))
            reply.add(Store.publicCopy(r));
        return reply;
    }

    /**
     * Stores each entity sent (SaveType New or Modified) under its tag. New ones get a server id;
     * each is answered with its id and the id it was sent with.
     */
    private static Xml saveRefreshable(Call c)
    {
        Xml user = c.user();
        Xml reply = c.reply();
        for (Xml sent : c.req.kids)
        {
            String patientId = sent.attr("PatientUniqueId");
            if (patientId != null && !Store.canSee(user, patientId))
                return reply.set("SaveSuccessful", "n");
        }
        Map<String, String> newIds = new HashMap<>();
        List<Xml> saved = new ArrayList<>();
        for (Xml sent : c.req.kids)
        {
            Xml entity = sent.copy();
            if (entity.attr("UniqueId") == null)
                entity.set("UniqueId", c.store.newId());
            assignIds(c.store, entity, newIds, null, null);
            saved.add(entity);
        }
        for (int i = 0; i < saved.size(); i++)
        {
            Xml entity = saved.get(i);
            substitute(entity, newIds);
            c.store.entity(entity.name).put(entity.attr("UniqueId"), entity);
            reply.add(entity.name).set("UniqueId", entity.attr("UniqueId")).set("OldUniqueId", c.req.kids.get(i).attr("UniqueId"));
        }
        return reply.set("SaveSuccessful", "y");
    }

    /**
     * Stores the task sent (a message conversation) as SaveRefreshable does; the reply names the id
     * it was sent under and carries the task as saved, with the server ids of its unsaved data.
     */
    private static Xml sendTask(Call c)
    {
        Xml sent = c.req.child("Task");
        Xml reply = c.reply().set("UniqueId", sent == null ? null : sent.attr("UniqueId"));
        if (sent == null || (sent.attr("PatientUniqueId") != null && !Store.canSee(c.user(), sent.attr("PatientUniqueId"))))
            return reply.set("SaveSuccessful", "n").set("TaskSaveStatus", 102);
        Xml task = sent.copy();
        Map<String, String> newIds = new HashMap<>();
        Xml assigned = new Xml("AssignedIds");
        assignIds(c.store, task, newIds, assigned, "Task");
        substitute(task, newIds);
        c.store.entity("Task").put(task.attr("UniqueId"), task);
        reply.add(Store.publicCopy(task));
        reply.add(assigned);
        return reply.set("SaveSuccessful", "y");
    }

    /**
     * Merges the record sent into the stored one: events and entries replace those with the same
     * id or are added. Unsaved ids are replaced by server ids, which the reply lists (AssignedIds).
     */
    private static Xml savePatient(Call c)
    {
        Xml user = c.user();
        String id = c.req.attr("PatientUniqueId", "");
        Xml reply = c.reply().set("PatientUniqueId", id);
        Xml sent = c.req.child("Patient");
        boolean isNew = id.startsWith("UNSAVED_");
        if (sent == null || (!isNew && (!Store.canSee(user, id) || c.store.patient(id) == null)))
            return reply.set("StatusCode", 102).set("Message", "The record could not be saved.");
        if (!user.attr("Rights", "SavePatientRecords").contains("SavePatientRecords"))
            return reply.set("StatusCode", 105).set("Message", "You do not have the right to save this record.");
        sent = sent.copy();
        Map<String, String> newIds = new HashMap<>();
        Xml assigned = new Xml("AssignedIds");
        assignIds(c.store, sent, newIds, assigned, "Patient");
        substitute(sent, newIds);
        Xml record;
        if (isNew)
        {
            record = new Xml("Patient");
            c.store.patients.put(sent.attr("UniqueId"), record);
            user.set("Patients", user.attr("Patients", "") + "," + sent.attr("UniqueId"));
        }
        else
            record = c.store.patient(id);
        merge(record, sent);
        // The app's save leaves out an event's care episode (CarEpId): a new event is recorded in the
        // patient's care episode at this organisation.
        Xml episode = Store.careEpisode(record, c.store.organisation.attr("UniqueId"));
        for (Xml event : record.children("Event"))
            if (event.attr("CarEpId") == null && episode != null)
                event.set("CarEpId", episode.attr("UniqueId"));
        reply.set("StatusCode", 101);
        reply.add(assigned);
        return reply;
    }

    /**
     * Name and Address are replaced; the other parts with an id update the one with that id (the
     * attributes sent, and the children when some are sent) or are added. An event already held keeps the entries the app did not send (for example those
     * the server added) and takes the ones it did.
     */
    private static void merge(Xml record, Xml sent)
    {
        record.attrs.putAll(sent.attrs);
        for (Xml part : sent.kids)
        {
            if (part.name.equals("Name") || part.name.equals("Address"))
            {
                record.kids.remove(record.child(part.name));
                record.add(part);
                continue;
            }
            String id = part.attr("UniqueId");
            if (id == null)
                continue;
            Xml existing = null;
            for (Xml k : record.kids)
                if (id.equals(k.attr("UniqueId")))
                    existing = k;
            if (existing != null && part.name.equals("Event"))
            {
                existing.attrs.putAll(part.attrs);
                for (Xml entry : part.kids)
                    if (entry.attr("UniqueId") != null)
                    {
                        existing.remove(entry.attr("UniqueId"));
                        existing.add(entry);
                    }
            }
            else if (existing != null)
            {
                // A save carries what the entity writes in save form (a care episode only its end).
                existing.attrs.putAll(part.attrs);
                if (!part.kids.isEmpty())
                {
                    existing.kids.clear();
                    existing.kids.addAll(part.kids);
                }
            }
            else
                record.add(part);
        }
    }

    /**
     * Gives every element with an unsaved id ("UNSAVED_...") a server id (recorded in newIds), and
     * drops the attributes that only describe the sending. When assigned is given, each saved
     * element is listed in it (Map), and unsaved data ids (DataId) as Data.
     */
    private static void assignIds(Store store, Xml x, Map<String, String> newIds, Xml assigned, String type)
    {
        String id = x.attr("UniqueId");
        boolean saved = x.attrs.containsKey("SaveType");
        if (id != null && id.startsWith("UNSAVED_"))
        {
            newIds.put(id, store.newId());
            x.set("UniqueId", newIds.get(id));
        }
        if (assigned != null && id != null && (saved || id.startsWith("UNSAVED_")))
            assigned.add("Map").set("Type", type).set("LocalUid", id).set("ServerUid", x.attr("UniqueId"));
        String dataId = x.attr("DataId");
        if (assigned != null && dataId != null && dataId.startsWith("UNSAVED_") && !newIds.containsKey(dataId))
        {
            newIds.put(dataId, store.newId());
            assigned.add("Data").set("LocalUniqueId", dataId).set("DataUniqueId", newIds.get(dataId));
        }
        x.set("SaveType", null).set("Dirty", null);
        for (Xml k : x.kids)
            assignIds(store, k, newIds, assigned, k.name);
    }

    /** Replaces unsaved ids wherever the entity refers to them. */
    private static void substitute(Xml x, Map<String, String> newIds)
    {
        for (Map.Entry<String, String> a : x.attrs.entrySet())
            if (newIds.containsKey(a.getValue()))
                a.setValue(newIds.get(a.getValue()));
        for (Xml k : x.kids)
            substitute(k, newIds);
    }

    private static Xml getBinary(Call c)
    {
        String id = c.req.attr("DataUniqueId", "");
        Xml reply = c.reply().set("UniqueId", id);
        Xml data = c.store.binaries.get(id);
        if (data == null || !Store.canSee(c.user(), data.attr("PatientUniqueId")))
            return reply.set("Status", 102);
        reply.set("Status", 101).add(data.copy()).set("PatientUniqueId", null);
        return reply;
    }

    /** Keeps the data when its CRC matches (status 101, else 102). */
    private static Xml saveBinary(Call c)
    {
        Xml data = c.req.child("Data");
        String id = data == null ? "" : data.attr("DataUniqueId", "");
        Xml reply = c.reply().set("UniqueId", id);
        String patientId = c.req.attr("PatientId");
        if (data == null || !Store.canSee(c.user(), patientId))
            return reply.set("Status", 102);
        byte[] bytes = Base64.getMimeDecoder().decode(data.text.trim());
        CRC32 crc = new CRC32();
        crc.update(bytes);
        if (data.attr("Crc") != null && Long.parseLong(data.attr("Crc")) != crc.getValue())
            return reply.set("Status", 102);
        c.store.binaries.put(id, new Xml("Data").set("FileName", data.attr("FileName", id)).set("PatientUniqueId", patientId)
                .text(data.text.trim()));
        return reply.set("Status", 101);
    }

    /** The summary sections from the record: current problems and current medication. */
    private static Xml summaryCareRecord(Call c)
    {
        Xml patient = c.patient("PatientUniqueId");
        Xml reply = c.reply();
        if (patient == null)
            return reply;
        Xml problems = reply.add("Problems").set("SummaryCareRecord", "Problems");
        Xml medication = reply.add("Medication").set("SummaryCareRecord", "Medication");
        for (Xml event : patient.children("Event"))
            for (Xml entry : event.kids)
            {
                if (entry.name.equals("CTV3") && !entry.yes("MarkInError"))
                    problems.add("Item").set("id", entry.attr("UniqueId")).set("date", event.attr("DtEvent")).text(codeText(patient, entry.attr("Code")));
                // Current: no end (none, or the end of time the app reads as none), or one still to come.
                LocalDateTime end = Xml.parseDate(entry.attr("DEnd"));
                if (entry.name.equals("Drug") && (end == null || end.isAfter(LocalDateTime.now())))
                    medication.add("Item").set("id", entry.attr("UniqueId")).set("date", event.attr("DtEvent")).text(entry.attr("DrDescId", "").replace("-1;-1;-1;", ""));
            }
        return reply;
    }

    static String codeText(Xml patient, String code)
    {
        for (Xml t : patient.children("CodeText"))
            if (t.attr("Key", "").equals(code))
                return t.attr("Text");
        return code;
    }
}
