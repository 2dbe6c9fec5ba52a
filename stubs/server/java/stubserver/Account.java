package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). The patient's
// account and profile, family access, organisations and partner groups, memberships, and
// payments. Billing is not rebuilt: a payment is never taken, so anything that needs one is
// answered as not paid; only a membership with no price can be joined.

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Account
{
    private Account()
    {
    }

    static void register(StubServer s)
    {
        s.on("SaveAgreements", c -> {
            Xml patient = c.patient("patientId");
            if (patient != null)
                patient.set("AgreedVersion", c.req.attr("AgreedVersion"));
            return new Xml("SaveAgreementsReply").set("Status", patient != null ? 101 : 102);
        });
        s.on("AmendPatientDetails", Account::amendDetails);
        s.on("DisableAccount", c -> {
            Xml user = c.user();
            boolean own = c.req.attr("PatientUniqueId", "").equals(Store.ownPatientId(user));
            if (own)
            {
                // Its sessions and token end; the next login with its password restarts it (an
                // account the organisation disabled, Disabled, stays refused).
                user.set("Token", null);
                c.store.bySession.values().removeIf(u -> u == user);
            }
            return c.reply().set("Success", own ? "y" : "n");
        });
        s.on("LinkAccount", Account::link);
        s.on("RetrievePatientAppPartners", c -> {
            Xml reply = c.reply();
            for (Xml org : c.store.partners)
                reply.add(Store.publicCopy(org));
            return reply;
        });
        s.on("JoinPatientAppPartnerGroup", Account::joinGroup);
        s.on("LiveOrganisationSearch", c -> {
            Xml reply = c.reply();
            String phrase = c.req.attr("SearchPhrase", "").toLowerCase();
            if (c.store.organisation.attr("Name", "").toLowerCase().contains(phrase))
                reply.add(Store.publicCopy(c.store.organisation));
            for (Xml org : c.store.partners)
                if (org.attr("Name", "").toLowerCase().contains(phrase))
                    reply.add(Store.publicCopy(org));
            return reply;
        });
        s.on("OfferRecordAccess", Account::offerAccess);
        s.on("RemoveOnlinePatientAccess", c -> {
            // The user named by patientId (their own record's id) loses access to the record named by
            // PatientRepresentingId, which is the caller's; the access entries of that pair end.
            String userPatientId = c.req.attr("patientId", "");
            String recordId = c.req.attr("PatientRepresentingId", "");
            boolean removed = false;
            for (Xml u : c.store.users.values())
                if (userPatientId.equals(Store.ownPatientId(u)) && !recordId.equals(userPatientId) && Store.canSee(u, recordId)
                        && Store.canSee(c.user(), recordId))
                {
                    List<String> ids = Store.patientIds(u);
                    ids.remove(recordId);
                    u.set("Patients", String.join(",", ids));
                    for (String id : new String[] {recordId, userPatientId})
                        for (Xml access : c.store.patient(id).children("OnlinePatientAccess"))
                            if (userPatientId.equals(access.attr("patientId")) && recordId.equals(access.attr("PatientRepresentingId")))
                                access.set("Ended", Xml.date(LocalDateTime.now())).set("EndedStaffUid", c.user().attr("UserUniqueId"));
                    removed = true;
                }
            return c.reply().set("TaskSentSuccessfully", removed ? "y" : "n")
                    .set("userFriendlyMessage", removed ? null : "That access could not be found.");
        });
        s.on("RequestAccessToService", c -> {
            // The access is that of the user named by patientId to the record named by PatientRepresentingId.
            String userPatientId = c.req.attr("patientId", ""), recordId = c.req.attr("PatientRepresentingId", "");
            boolean ok = Store.canSee(c.user(), recordId);
            if (ok)
                c.store.entity("ServiceRequest").put(c.store.newId(), c.req.copy());
            // A service given up ends at once, in both records' copies of the access.
            for (String id : ok && !c.req.yes("RequestEnableService") ? new String[] {recordId, userPatientId} : new String[0])
                for (Xml access : c.store.patient(id).children("OnlinePatientAccess"))
                    if (userPatientId.equals(access.attr("patientId")) && recordId.equals(access.attr("PatientRepresentingId")))
                        access.set("ServicesAllowed", Long.parseLong(access.attr("ServicesAllowed", "0")) & ~Long.parseLong(c.req.attr("ServiceRequested")));
            return c.reply().set("TaskSentSuccessfully", ok ? "y" : "n")
                    .set("userFriendlyMessage", ok ? null : "The request could not be sent.");
        });
        s.on("ChangePatientAppSharingConsent", c -> {
            for (String id : Store.patientIds(c.user()))
            {
                Xml patient = c.store.patient(id);
                Xml episode = patient == null ? null : patient.find(c.req.attr("CarUniqueId"));
                if (episode != null && episode.name.equals("CareEpisode"))
                    episode.set("PatientAppSharing", c.req.yes("Share") ? "y" : "n");
            }
            return c.reply();
        });
        s.on("PatientAppSchedulePatientMerge", c -> {
            Xml task = c.store.entity("Task").get(c.req.attr("PatientMergeTaskUid", ""));
            Xml patient = c.patient(null);
            String code = patient == null ? null : c.store.verificationCodes.get(patient.attr("Email", "").toLowerCase());
            boolean codeOk = code != null && code.equals(c.req.attr("EmailVerificationCode"));
            int result = task == null ? 201 : task.yes("Finished") ? 205 : codeOk ? 203 : 101;
            if (result == 203)
                task.set("Finished", "y");
            return new Xml("PatientAppSchedulePatientMergeReply").set("PatientMergeResponse", result);
        });
        s.on("NewAccount", Account::newAccount);
        s.on("AddDeposit", c -> c.reply().set("Success", "n"));
        s.on("AliPayPaymentSynchronousResponse", c -> c.reply().set("Success", "n"));
        s.on("SignAlibabaMessage", Call::reply);
    }

    /** Updates the user's own name, address and contact details; a changed email needs its verification code. */
    private static Xml amendDetails(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("patientId");
        if (patient == null)
            return reply.set("ErrorMessage", "Your details could not be changed.");
        String email = c.req.attr("Email");
        if (email != null && !email.equalsIgnoreCase(patient.attr("Email", "")))
        {
            String code = c.store.verificationCodes.get(email.toLowerCase());
            if (code == null || !code.equals(c.req.attr("EmailVerificationCode")))
                return reply.set("ErrorMessage", "The verification code for the new email address is incorrect.");
        }
        patient.set("Email", email).set("Mobile", c.req.attr("mobPhone"));
        for (String part : new String[] {"Name", "Address"})
            if (c.req.child(part) != null)
            {
                patient.kids.remove(patient.child(part));
                Xml copy = c.req.child(part).copy();
                copy.set("SaveType", null).set("UniqueId", null);
                patient.kids.add(0, copy);
            }
        reply.add(Session.demographics(patient));
        return reply.set("InfoMessage", "Your details have been updated.");
    }

    /** Links the record whose account id and linkage key match (at this organisation) to the user. */
    private static Xml link(Call c)
    {
        Xml user = c.user();
        Xml reply = c.reply();
        if (c.req.attr("ODSCode", "").equalsIgnoreCase(c.store.organisation.attr("OdsId", "")))
            for (Xml p : c.store.patients.values())
                if (c.req.attr("AccountId", "").equals(p.attr("AccountId")) && c.req.attr("LinkageKey", "").equals(p.attr("LinkageKey")))
                {
                    if (!Store.canSee(user, p.attr("UniqueId")))
                        user.set("Patients", user.attr("Patients", "") + "," + p.attr("UniqueId"));
                    return reply.set("Success", "y");
                }
        return reply.set("Success", "n").set("ErrorMessage", "The account ID, linkage key or practice code is not correct.");
    }

    /** Joins or leaves a partner group (organisation) for the user's own record. */
    private static Xml joinGroup(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient(null);
        String orgId = c.req.attr("organisationId", "");
        boolean partner = false;
        for (Xml org : c.store.partners)
            partner |= orgId.equals(org.attr("UniqueId"));
        if (!partner || patient == null)
            return reply.set("Success", "n").set("FailureReason", "That organisation is not a partner of this practice.");
        List<String> groups = new ArrayList<>(Arrays.asList(patient.attr("Groups", "").split(",")));
        groups.remove("");
        groups.remove(orgId);
        if (c.req.yes("Join"))
            groups.add(orgId);
        int version = Integer.parseInt(patient.attr("GroupsVersion", "0")) + 1;
        patient.set("Groups", String.join(",", groups)).set("GroupsVersion", version);
        return reply.set("Success", "y");
    }

    /** Gives the user named, when their date of birth matches, access to the user's own record. */
    private static Xml offerAccess(Call c)
    {
        Xml target = c.store.users.get(c.req.attr("Username", "").toLowerCase());
        Xml targetPatient = target == null ? null : c.store.patient(Store.ownPatientId(target));
        String own = Store.ownPatientId(c.user());
        if (targetPatient != null && own != null && Session.sameDay(targetPatient.attr("birthDate"), c.req.attr("DateOfBirth"))
                && !Store.canSee(target, own))
        {
            target.set("Patients", target.attr("Patients") + "," + own);
            // Both records hold the access: who has it (patientId), to which record, as what relationship,
            // with the services the record's owner has at the organisation.
            Xml granter = c.store.patient(own);
            Xml self = null;
            for (Xml access : granter.children("OnlinePatientAccess"))
                if (own.equals(access.attr("PatientRepresentingId")))
                    self = access;
            Xml access = new Xml("OnlinePatientAccess");
            if (self != null)
                access.attrs.putAll(self.attrs);
            access.set("UniqueId", c.store.newId()).set("patientId", Store.ownPatientId(target)).set("PatientRepresentingId", own)
                    .set("OrganisationUid", c.store.organisation.attr("UniqueId")).set("typeUniqueId", c.req.attr("relationshipType"));
            granter.add(access.copy()).add(otherDetails(targetPatient));
            targetPatient.add(access).add(otherDetails(granter));
        }
        return new Xml("OfferRecordAccessReply");
    }

    /** The details of the other person of a family access. */
    private static Xml otherDetails(Xml patient)
    {
        Xml details = new Xml("OtherPatientDetails");
        details.attrs.putAll(Store.patientDetails(patient).attrs);
        return details;
    }

    /**
     * Joins a membership: only one with no price (no payment is taken); it becomes an Account of
     * the record, running to the membership's end date or for a year.
     */
    private static Xml newAccount(Call c)
    {
        Xml reply = c.reply();
        Xml patient = c.patient("PatientUniqueId");
        Xml template = c.store.entity("MembershipTemplate").get(c.req.attr("MembershipUid", ""));
        if (patient == null || template == null || new BigDecimal(template.attr("Price", "0")).signum() > 0)
            return reply.set("Success", "n");
        patient.add("Account").set("UniqueId", c.store.newId()).set("MembershipUid", template.attr("UniqueId"))
                .set("Org", template.attr("OrganisationId")).set("AccountDesc", template.attr("Name"))
                .set("CreatedBy", c.user().attr("UserUniqueId")).set("CreatedAt", Xml.date(LocalDateTime.now()))
                .set("Ended", template.attr("EndDate", Xml.date(LocalDateTime.now().plusYears(1)))).set("status", 1)
                .set("BalanceDesc", "0.00");
        return reply.set("Success", "y");
    }
}
