package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). Appointment
// booking: the clinic sessions and their free slots, booking a slot (it becomes an appointment,
// a Slot entry of the patient's record, and is gone from the free slots; a charged one only once
// paid, which is never, as no payment is taken) and cancelling.

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

final class Appointments
{
    private Appointments()
    {
    }

    static void register(StubServer s)
    {
        s.on("ListAppointmentOrgs", c -> {
            Xml reply = c.reply();
            Xml patient = c.patient("PatientUniqueId");
            boolean registered = patient != null && Store.careEpisode(patient, c.store.organisation.attr("UniqueId")) != null;
            if (registered && !c.store.sessions.isEmpty())
                reply.add(Store.publicCopy(c.store.organisation));
            return reply;
        });
        s.on("ListAppointments", Appointments::list);
        s.on("BookAppointment", Appointments::book);
        s.on("CancelAppointment", Appointments::cancel);
        s.on("SaveAppointment", c -> {
            Xml sent = c.req.child("Slot");
            Xml reply = c.reply().set("UniqueId", sent == null ? null : sent.attr("UniqueId"));
            Xml stored = sent == null ? null : findAppointment(c, sent.attr("UniqueId"));
            if (stored != null)
                for (String key : new String[] {"Status", "Details", "Deleted"})
                    stored.set(key, sent.attr(key));
            return reply;
        });
        // No video service stands behind this server, so no consultation is ever started.
        s.on("StartVideoConsultation", c -> c.reply().set("ContextUuid", "").set("VideoConsultationUuid", ""));
    }

    private static boolean isFree(Xml slot)
    {
        return slot.attr("PatientUniqueId") == null && Xml.parseDate(slot.attr("Start")).isAfter(LocalDateTime.now());
    }

    /**
     * The sessions of the day asked for, with their free slots only (and their charge); with CacheReferenceData also
     * the staff, the organisation and the days that have free slots.
     */
    private static Xml list(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("PatientUniqueId");
        if (patient == null || !c.req.attr("Id", "").equals(c.store.organisation.attr("OdsId")))
            return reply;
        LocalDateTime asked = Xml.parseDate(c.req.attr("DAppointments"));
        LocalDate day = asked == null ? null : asked.toLocalDate();
        TreeSet<LocalDate> daysWithSlots = new TreeSet<>();
        List<String> staffIds = new ArrayList<>();
        LocalDateTime bookableTo = LocalDateTime.now();
        for (Xml session : c.store.sessions.values())
        {
            LocalDateTime start = Xml.parseDate(session.attr("Start"));
            Xml copy = new Xml("Session");
            copy.attrs.putAll(session.attrs);
            for (Xml slot : session.children("Slot"))
                if (isFree(slot))
                    copy.add(slot.copy());
            if (copy.kids.isEmpty())
                continue;
            for (Xml charge : session.children("Charge"))
                copy.add(charge.copy());
            daysWithSlots.add(start.toLocalDate());
            if (!staffIds.contains(session.attr("StaffUniqueId")))
                staffIds.add(session.attr("StaffUniqueId"));
            if (Xml.parseDate(session.attr("End")).isAfter(bookableTo))
                bookableTo = Xml.parseDate(session.attr("End"));
            if (day == null || start.toLocalDate().equals(day))
                reply.add(copy);
        }
        if (c.req.yes("CacheReferenceData"))
        {
            for (String id : staffIds)
                reply.add(c.store.staff.get(id).copy());
            reply.add(Store.publicCopy(c.store.organisation));
            for (LocalDate d : daysWithSlots)
                reply.add("DateWithAppointments").set("DAppointments", Xml.date(d.atStartOfDay()));
        }
        return reply.set("DBookableTo", Xml.date(bookableTo));
    }

    static String staffName(Xml role)
    {
        Xml name = role == null ? null : role.child("Name");
        if (name == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {"Title", "FirstName", "Surname"})
            if (name.attr(key) != null)
                sb.append(sb.length() == 0 ? "" : " ").append(name.attr(key));
        return sb.toString();
    }

    /** Books the slot for the patient; 1115 when it is no longer free, 7 at the limit of future appointments. */
    private static Xml book(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("patientId");
        Xml session = c.store.sessions.get(c.req.attr("RotaId", ""));
        if (patient == null || session == null)
            return reply.set("ErrorCode", 5);
        Xml slot = null;
        for (Xml s : session.children("Slot"))
            if (s.attr("SlotId", "").equals(c.req.attr("SlotId")))
                slot = s;
        if (slot == null || !isFree(slot))
            return reply.set("ErrorCode", 1115).set("userFriendlyMessage", "Someone else has already booked this appointment.");
        int future = 0;
        for (Xml a : patient.children("Slot"))
            if (Xml.parseDate(a.attr("Start")).isAfter(LocalDateTime.now()))
                future++;
        if (future >= Integer.parseInt(c.store.organisation.attr("MaxFutureAppointments", "4")))
            return reply.set("ErrorCode", 7);
        // A charged slot is booked once it is paid, and no payment is taken here: it stays free.
        if (session.child("Charge") != null)
            return reply.set("ErrorCode", -1).set("NeedsPayment", "y");
        Xml role = c.store.staff.get(session.attr("StaffUniqueId"));
        Xml appointment = new Xml("Slot").set("UniqueId", c.store.newId()).set("PatientUniqueId", patient.attr("UniqueId"))
                .set("StaffUniqueId", session.attr("StaffUniqueId")).set("StaffName", staffName(role))
                .set("RotaName", session.attr("Name")).set("Location", session.attr("Site")).set("Start", slot.attr("Start"))
                .set("End", slot.attr("End")).set("Status", "0").set("Details", c.req.attr("ReasonForAppointment"))
                .set("BranchUniqueId", session.attr("BranchUniqueId"));
        appointment.add(slot.child("SlotType").copy());
        slot.set("PatientUniqueId", patient.attr("UniqueId")).set("AppointmentId", appointment.attr("UniqueId"));
        patient.add(appointment);
        reply.set("ErrorCode", -1).add(appointment.copy());
        if (role != null)
            reply.add(role.copy());
        return reply;
    }

    /** The appointment (a Slot entry of one of the user's patients) with that id, or null. */
    private static Xml findAppointment(Call c, String id)
    {
        for (String patientId : Store.patientIds(c.user()))
        {
            Xml patient = c.store.patient(patientId);
            for (Xml a : patient == null ? new ArrayList<Xml>() : patient.children("Slot"))
                if (a.attr("UniqueId", "").equals(id))
                    return a;
        }
        return null;
    }

    /** Removes the appointment from the record and frees its slot; a started appointment stays. */
    private static Xml cancel(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("patientId");
        String id = c.req.attr("AppointmentId", "");
        Xml appointment = patient == null ? null : patient.find(id);
        if (appointment == null || !appointment.name.equals("Slot"))
            return reply.set("SaveSuccessful", "n").set("userFriendlyMessage", "This appointment could not be found.");
        if (!Xml.parseDate(appointment.attr("Start")).isAfter(LocalDateTime.now()))
            return reply.set("SaveSuccessful", "n").set("userFriendlyMessage", "This appointment has already started.");
        patient.remove(id);
        for (Xml session : c.store.sessions.values())
            for (Xml slot : session.children("Slot"))
                if (id.equals(slot.attr("AppointmentId")))
                    slot.set("PatientUniqueId", null).set("AppointmentId", null);
        return reply.set("SaveSuccessful", "y");
    }
}
