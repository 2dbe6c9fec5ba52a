package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). Repeat medication
// requests (the patient's medication and earlier requests, taken from the record; a request is
// added to the record as a new event) and the nominated pharmacy.

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

final class Medication
{
    private static final List<String> MEDICATION_ENTRIES = Arrays.asList("Drug", "DrugTemplate", "MedicationChangeRequest",
            "PrescriptionRequestHeader");

    private Medication()
    {
    }

    static void register(StubServer s)
    {
        s.on("RetrieveMedicationRequestData", Medication::retrieve);
        s.on("MakePrescriptionRequest", Medication::request);
        s.on("RequestPharmacyList", Medication::pharmacies);
        s.on("UpdatePharmacy", c -> {
            Xml patient = c.patient(null);
            Xml reply = c.reply();
            for (Xml p : c.store.pharmacies)
                if (patient != null && p.attr("odsCode", "").equals(c.req.attr("PharmacyCode")))
                {
                    patient.set("PharmCode", p.attr("odsCode"));
                    reply.add(organisation(p));
                    return reply;
                }
            return reply.set("ErrorCode", 1).set("Error", "That pharmacy could not be found.");
        });
    }

    /** The events of the record that hold medication or requests (only those entries), the prescriptions and the organisation. */
    private static Xml retrieve(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("PatientUniqueId");
        if (patient == null)
            return reply;
        for (Xml event : patient.children("Event"))
        {
            Xml copy = new Xml("Event");
            copy.attrs.putAll(event.attrs);
            for (Xml entry : event.kids)
                if (MEDICATION_ENTRIES.contains(entry.name))
                    copy.add(entry.copy());
            if (!copy.kids.isEmpty())
                reply.add(copy);
        }
        for (Xml prescription : patient.children("Prescription"))
            reply.add(prescription.copy());
        reply.add(Store.publicCopy(c.store.organisation));
        return reply;
    }

    /**
     * Records the request as a new event of the patient's care episode: a header with the notes and
     * one change request (waiting for approval) per medication; a request of text only is a request too.
     * Medication not on the record, or already waiting, is sent back as an ErrorGuid and the request is not
     * stored, nor is one naming no medication and no text. Only a request not stored carries a user message
     * (the app reads one as a refusal); a stored one carries its Success text.
     */
    private static Xml request(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("PatientUniqueId");
        Xml episode = patient == null ? null : Store.careEpisode(patient, c.req.attr("OrgId"));
        if (episode == null)
            return reply.set("userFriendlyMessage", "Your request could not be sent to this organisation.");
        String now = Xml.date(LocalDateTime.now());
        Xml event = new Xml("Event").set("UniqueId", c.store.newId()).set("CarEpId", episode.attr("UniqueId")).set("DtEvent", now)
                .set("DtCreation", now).set("UserUniqueId", c.user().attr("UserUniqueId"));
        Xml header = event.add("PrescriptionRequestHeader").set("UniqueId", c.store.newId()).set("notes", c.req.attr("notes"));
        int accepted = 0;
        for (Xml item : c.req.children("PrescriptionRequestWrapper"))
        {
            boolean template = item.attr("MedicationTemplateId") != null;
            String id = template ? item.attr("MedicationTemplateId") : item.attr("MedicationId");
            Xml medication = patient.find(id);
            if (medication == null || !medication.name.equals(template ? "DrugTemplate" : "Drug") || isWaiting(patient, id))
            {
                reply.add("ErrorGuid").set("guid", id);
                continue;
            }
            event.add("MedicationChangeRequest").set("UniqueId", c.store.newId()).set(template ? "DrugTemplId" : "DrugId", id)
                    .set("ReqOutcome", 0).set("RequestedFrom", 1).set("PrescriptionRequestHeaderId", header.attr("UniqueId"))
                    .set("PrescriptionRequestDetails", item.attr("notes"));
            accepted++;
        }
        boolean stored = reply.child("ErrorGuid") == null && (accepted > 0 || !c.req.attr("notes", "").isBlank());
        if (stored)
            patient.add(event);
        String sent = "Your request has been sent to " + c.store.organisation.attr("Name") + ".";
        return reply.set("Success", stored ? sent : null)
                .set("userFriendlyMessage", stored ? null : "None of the medication could be requested.");
    }

    private static boolean isWaiting(Xml patient, String medicationId)
    {
        for (Xml event : patient.children("Event"))
            for (Xml change : event.children("MedicationChangeRequest"))
            {
                boolean same = medicationId.equals(change.attr("DrugId")) || medicationId.equals(change.attr("DrugTemplId"));
                if (same && "0".equals(change.attr("ReqOutcome")))
                    return true;
            }
        return false;
    }

    /** The pharmacy as an organisation of the record, which is how the app keeps the nominated one. */
    static Xml organisation(Xml pharmacy)
    {
        Xml org = new Xml("Organisation").set("UniqueId", pharmacy.attr("UniqueId")).set("OdsId", pharmacy.attr("odsCode"))
                .set("Name", pharmacy.attr("name")).set("Type", "Pharmacy");
        Xml address = pharmacy.child("Address");
        if (address != null)
            org.add("Address").set("HouseNumber", address.attr("houseNumber")).set("Road", address.attr("street"))
                    .set("PostTown", address.attr("town")).set("PostCode", address.attr("postCode"));
        return org;
    }

    /** Pharmacies in the postcode area asked for (all of them when none is there); the nominated one marked. */
    private static Xml pharmacies(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient(null);
        String postCode = c.req.attr("PostCode", "").trim().toUpperCase();
        String area = postCode.contains(" ") ? postCode.substring(0, postCode.indexOf(' ')) : postCode;
        int found = 0;
        for (int pass = 0; pass < 2 && found == 0; pass++)
            for (Xml p : c.store.pharmacies)
            {
                Xml address = p.child("Address");
                String pharmacyPostCode = address == null ? "" : address.attr("postCode", "").toUpperCase();
                if (pass == 1 || (!area.isEmpty() && pharmacyPostCode.startsWith(area)))
                {
                    Xml copy = reply.add(Store.publicCopy(p));
                    copy.set("nominated", patient != null && p.attr("odsCode", "").equals(patient.attr("PharmCode")) ? "y" : null);
                    found++;
                }
            }
        return reply;
    }
}
