/*
 * Requests the appointment sessions for an organisation and date on behalf of the background
 * patient, and parses the reply into sessions, staff roles, organisations and dates with
 * appointments. writeFields sends the organisation id, the patient id, the date and whether
 * reference data should be returned. readXml parses roles, organisations and dates only when that
 * flag is set; it then always parses sessions and links roles to organisations and sessions to
 * staff. When the flag is off, setRoles and setOrganisations must supply the reference data before
 * readXml runs.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ListAppointmentsReply extends MessageRequestBase {

    private String organisationId = null;
    private String patientUniqueId = null;
    private DateTime appointmentDate = null;
    private boolean cacheReferenceData = false;

    private SmartList<StaffRole> roles = null;
    private SmartList<ClinicSession> sessions = null;
    private MultiValueMap<String, Organisation> organisations = null;
    private ExtendedHashSet<DateTime> appointmentDates = null;

    private DateTime bookableTo = null;

    /**
     * The patient id is captured from the session at construction, so the request names whichever
     * patient was in the background at that moment.
     */
    public ListAppointmentsReply(Organisation organisation, DateTime appointmentDate, boolean cacheReferenceData) {
        super();
        this.organisationId = organisation.getOdsId();
        this.patientUniqueId = Session.getBackgroundPatientId();
        this.appointmentDate = appointmentDate;
        this.cacheReferenceData = cacheReferenceData;
    }

    /**
     * Each role is given the organisation found under its org id. Requires both roles and
     * organisations to be set.
     */
    private void linkRolesToOrganisations() {
        // Link up the roles to the organisations
        for (int i = 0; i < roles.size(); i++) {
            StaffRole role = roles.get(i);
            String orgId = role.getOrgId();
            Organisation organisation = organisations.get(orgId);
            role.setOrganisation(organisation);
        }
    }

    /**
     * Every session reaching this point was kept by parseSessions because its staff id matched the
     * same roles. Each lookup here therefore finds a staff member, as long as roles has not
     * changed in between.
     */
    private void linkSessionsToStaff() {
        // Link up the sessions with staff members
        HashMap<String, StaffRole> staffMap = ClinicalEntity.keyByUniqueId(roles);
        for (int i = 0; i < sessions.size(); i++) {
            ClinicSession session = sessions.get(i);
            String staffUid = session.getStaffUniqueId();
            session.setStaffMember(staffMap.get(staffUid));
        }
    }

    private SmartList<ClinicSession> parseSessions(XmlTag ctx) {
        SmartList<ClinicSession> sessions = new SmartList<ClinicSession>();

        // Sessions are checked against roles here, so roles must be parsed or set before this
        // runs.
        HashMap<String, StaffRole> staffMap = ClinicalEntity.keyByUniqueId(roles);

        StringBuilder errors = StringBuilders.newBuilder();

        ArrayList<XmlTag> fromSessions = ctx.getChildrenNamed("Session");
        for (int i = 0; i < fromSessions.size(); i++) {
            XmlTag sessionXml = fromSessions.get(i);
            ClinicSession session = new ClinicSession();

            session.readFields(sessionXml);

            String staffRoId = session.getStaffUniqueId();
            StaffRole staffRole = staffMap.get(staffRoId);
            // Sessions whose staff id has no matching role are dropped. Each one adds a line with
            // its session id and staff id, and the lines go out together in one warning after the
            // loop.
            if (staffRole == null) {
                // Sessions without a known staff member are skipped and logged below
                errors.append("\n");
                errors.append("Session ID: ");
                errors.append(session.getSessionId());
                errors.append(", Staff ID: ");
                errors.append(staffRoId);
            } else {
                sessions.add(session);
            }
        }

        String staffNullErrors = StringBuilders.toStringAndWipe(errors);
        if (!StringUtils.isEmpty(staffNullErrors)) {
            Logger
                    .logWarning(
                            "Could not display all available rotas due to null staff. The list of staff may not have been passed down from the server correctly. Here are the rotas that could not be displayed and the corresponding staff IDs."
                                    + staffNullErrors);

        }
        return sessions;
    }

    private ExtendedHashSet<DateTime> parseAppointmentDates(XmlTag ctx) {
        ExtendedHashSet<DateTime> dates = new ExtendedHashSet<DateTime>();

        ArrayList<XmlTag> fromDates = ctx.getChildrenNamed("DateWithAppointments");
        for (int i = 0; i < fromDates.size(); i++) {
            XmlTag dateXml = fromDates.get(i);

            // A DateWithAppointments child without DAppointments adds the null default to the set.
            dates.add(dateXml.getDateTimeOrDefault("DAppointments", null));
        }

        return dates;
    }

    private MultiValueMap<String, Organisation> parseOrganisations(XmlTag ctx) {
        MultiValueMap<String, Organisation> organisations = new MultiValueMap<String, Organisation>();

        ArrayList<XmlTag> fromOrgs = ctx.getChildrenNamed("Organisation");
        for (int i = 0; i < fromOrgs.size(); i++) {
            XmlTag organisationXml = fromOrgs.get(i);
            Organisation organisation = new Organisation();

            organisation.processXml(organisationXml);

            // Organisations are keyed by ODS id, the key linkRolesToOrganisations looks up with
            // each role's org id.
            organisations.put(organisation.getOdsId(), organisation);
        }

        return organisations;
    }

    private SmartList<StaffRole> parseRoles(XmlTag ctx) {
        SmartList<StaffRole> roles = new SmartList<StaffRole>();

        ArrayList<XmlTag> fromRoles = ctx.getChildrenNamed("Role");
        for (int i = 0; i < fromRoles.size(); i++) {
            XmlTag roleXml = fromRoles.get(i);
            StaffRole staffRole = new StaffRole();

            staffRole.processXml(roleXml);

            roles.add(staffRole);
        }

        return roles;
    }

    @Override
    protected void writeFields(XmlTag tag) {
        tag.setAttribute("Id", organisationId);
        tag.setAttribute("PatientUniqueId", patientUniqueId);
        tag.setDateTimeAttr("DAppointments", appointmentDate);
        tag.setYesNo("CacheReferenceData", cacheReferenceData);
    }

    /**
     * Flattens every session's slots into one list sorted by start. Requires sessions, which are
     * set only by readXml.
     */
    public SmartList<Slot> collectSlots() {
        SmartList<Slot> ret = new SmartList<Slot>();
        for (int i = 0; i < sessions.size(); i++) {
            ClinicSession session = sessions.get(i);
            ret.addAll(session.getSlots());
        }

        ret.sortBy(Slot.BY_START);

        return ret;
    }

    public DateTime getBookableTo() {
        return bookableTo;
    }

    public ExtendedHashSet<DateTime> getAppointmentDates() {
        return appointmentDates;
    }

    public MultiValueMap<String, Organisation> getOrganisations() {
        return organisations;
    }

    public SmartList<StaffRole> getRoles() {
        // Sorts the shared list in place by name on every call, so the order changes for every
        // other holder of the same list.
        roles.sortBy(StaffRole.NAME_COMPARATOR);
        return roles;
    }

    public void setOrganisations(MultiValueMap<String, Organisation> organisations) {
        this.organisations = organisations;
    }

    public void setRoles(SmartList<StaffRole> roles) {
        this.roles = roles;
    }

    @Override
    public void readXml(XmlTag ctx) {
        if (cacheReferenceData) {
            roles = parseRoles(ctx);
            organisations = parseOrganisations(ctx);
            appointmentDates = parseAppointmentDates(ctx);
        }

        sessions = parseSessions(ctx);
        // Without DBookableTo, the bookable limit defaults to 14 days from now.
        bookableTo = ctx.getDateTimeOrDefault("DBookableTo", DateTime.nowPlus(14, Calendar.DAY_OF_YEAR));

        linkRolesToOrganisations();
        linkSessionsToStaff();
    }

    @Override
    public String getTagName() {
        return "ListAppointments";
    }

    @Override
    public boolean isValid(XmlTag tag) {
        return true;
    }

    @Override
    public boolean isBackgroundRequest() {
        return false;
    }

}
