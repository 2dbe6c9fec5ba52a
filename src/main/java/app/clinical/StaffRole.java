/*
 * A staff role record read from and written to XML. It holds the role's ids, description,
 * organisation id, enabled and archived state, person name, access rights, specialties, skillsets,
 * and up to two linked patient details. Static helpers either query the database service's cached
 * roles under entity number 13 or walk each organisation's role lists. They find current, enabled
 * or shared-access roles, split roles by whether a local database exists, and pick the signed-in
 * user's one non-proxy role. isCurrent, which combines the archived date, the enabled flag and the
 * disable date, is the filter most of these helpers share.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

public class StaffRole extends RefreshableScreen implements UniqueIdentifiable, ResultHandler {
    private String roleUniqueId;
    private String description;
    private String orgId;
    private String userUniqueId;
    private String staffRoleUniqueId;
    private DateTime archivedDate;
    private boolean enabled;
    private DateTime disableDate;
    private PersonName2 person;
    /**
     * Filled from the child tag named by StaffAccessRights.tagName.
     */
    private StaffAccessRights contactInfo;
    private Specialties specialties;
    private SmartList<StaffSkillset> skillset;
    private String biography;
    private String userImageId;
    /**
     * Read from the "StaffRoles" attribute, which gives 0 when it is missing.
     */
    private long staffRoles;
    /**
     * Not read from XML; it is only set through setOrganisation, for example by getCurrentRole.
     * getLocation and getLinkedUniqueId give null until then.
     */
    private Organisation organisation;

    // Fields stored in PatientInfo objects.
    private PatientInfo primaryPatientDetails;
    /**
     * Filled from a PatientDetails tag of type 2; the primary details come from type 1.
     */
    private PatientInfo secondaryPatientDetails;

    /**
     * Orders roles by surname, then by first name when surnames are equal.
     */
    public static final SortKeyComparator<StaffRole> NAME_COMPARATOR = new SortKeyComparator<StaffRole>() {
        @Override
        public String primaryKey(StaffRole e) {
            return e.getSurname();
        }

        @Override
        public Comparable secondaryKey(StaffRole e) {
            return e.getFirstName();
        }
    };

    /**
     * Orders roles by description alone; splitByLocalDatabase sorts each organisation's roles with
     * it.
     */
    public static final SortKeyComparator<StaffRole> DESCRIPTION_COMPARATOR = new SortKeyComparator<StaffRole>() {
        @Override
        public String primaryKey(StaffRole entity) {
            return entity.getDescription();
        }
    };

    /**
     * Keys a role by its organisation id.
     */
    public static final KeyExtractor<String, StaffRole> ORG_ID_KEY = new KeyExtractor<String, StaffRole>() {
        @Override
        public String keyOf(StaffRole entity) {
            return entity.getOrgId();
        }
    };

    public StaffRole() {
        roleUniqueId = null;
        description = null;
        orgId = null;
        staffRoles = 0;

        person = null;
        // The two ids start as empty strings rather than null, so equals calls on getStaffRoleId
        // work before any read. skillset starts empty so the loop in writeFields has a list to
        // walk.
        userUniqueId = "";
        staffRoleUniqueId = "";
        archivedDate = null;
        enabled = false;
        disableDate = null;
        contactInfo = null;
        specialties = null;
        skillset = new SmartList<StaffSkillset>();
        primaryPatientDetails = null;
        secondaryPatientDetails = null;
        biography = null;
        userImageId = null;
        organisation = null;
    }

    @Override
    public void readFields(XmlTag staffRoleTag) {
        roleUniqueId = staffRoleTag.getAttributeValue("UniqueId");
        description = staffRoleTag.getAttributeValue("Description");
        staffRoles = staffRoleTag.getLongOr("StaffRoles", 0L);

        userUniqueId = staffRoleTag.getAttributeValue("UserUniqueId");
        orgId = staffRoleTag.getAttributeValue("OrgId");

        // Read staff role unique ID.
        staffRoleUniqueId = staffRoleTag.getAttribute("StaffRoleUniqueId", "");

        archivedDate = staffRoleTag.getDateTimeNow("ArchivedDate");
        enabled = staffRoleTag.getBooleanAttr("Enabled");

        disableDate = staffRoleTag.getDateTimeNow("DisableDate");

        XmlTag nameTag = staffRoleTag.getSingleChildNamed("Name");
        // A new PersonName2 is created on every read, replacing any earlier one.
        person = new PersonName2();
        person.readFields(nameTag);

        XmlTag cInfoTag = staffRoleTag.getSingleChildNamed(StaffAccessRights.tagName);
        // contactInfo and specialties are always created, left empty when their child tag is
        // missing. After a read they are therefore non-null, and writeFields always emits them.
        contactInfo = new StaffAccessRights();
        if (cInfoTag != null)
            contactInfo.processXml(cInfoTag);

        XmlTag specialtiesTag = staffRoleTag.getSingleChildNamed("Specialties");
        specialties = new Specialties();
        if (specialtiesTag != null)
            specialties.readFields(specialtiesTag);

        // The list is reset before the loop, so reading a tag twice does not accumulate skillsets.
        skillset = new SmartList<StaffSkillset>();

        ArrayList<XmlTag> skillsets = staffRoleTag.getChildrenNamed("StaffSkillset");
        for (int i = 0; i < skillsets.size(); i++) {
            StaffSkillset ss = new StaffSkillset();
            XmlTag newSkillsetTag = skillsets.get(i);
            ss.readFields(newSkillsetTag);
            skillset.add(ss);
        }

        biography = staffRoleTag.getAttributeValue("Biography");
        userImageId = staffRoleTag.getAttributeValue("UserImageId");

        SmartList<XmlTag> patientDetails = staffRoleTag.getChildrenNamed("PatientDetails");
        // Each PatientDetails tag is passed by its index, and its own type attribute decides which
        // slot it fills. A slot that no tag names keeps whatever it held before this read.
        for (int i = 0; i < patientDetails.size(); ++i) {
            loadPatientDetails(patientDetails, i);
        }
    }

    @Override
    public void writeFields(XmlTag record, boolean saving) {
        // The attributes are written under the same names readFields reads them from, so a round
        // trip keeps their values.
        record.setString("UniqueId", roleUniqueId);
        record.setString("Description", description);
        record.setLong("StaffRoles", staffRoles);
        record.setString("UserUniqueId", userUniqueId);
        record.setString("OrgId", orgId);
        record.setString("StaffRoleUniqueId", staffRoleUniqueId);
        record.setDateTime("ArchivedDate", archivedDate);
        record.setYesFlag("Enabled", enabled);
        record.setDateTime("DisableDate", disableDate);
        record.addChildTag(person.toSendRecord());
        if (contactInfo != null) {
            record.addChildTag(contactInfo.toSendRecord());
        }
        if (specialties != null) {
            record.addChildTag(specialties.toSendRecord());
        }
        for (int i = 0; i < skillset.size(); i++) {
            record.addChildTag(skillset.get(i).toSendRecord());
        }
        if (primaryPatientDetails != null) {
            // Each linked patient record gets its own PatientDetails tag. The type 1 or 2 on that
            // tag tells loadPatientDetails which slot to restore it into.
            XmlTag detailsTag = new XmlTag("PatientDetails");
            detailsTag.setInt("StaffRolePatientDetailsType", 1);
            primaryPatientDetails.saveTo(detailsTag);
            record.addChildTag(detailsTag);
        }
        if (secondaryPatientDetails != null) {
            XmlTag detailsTag = new XmlTag("PatientDetails");
            detailsTag.setInt("StaffRolePatientDetailsType", 2);
            secondaryPatientDetails.saveTo(detailsTag);
            record.addChildTag(detailsTag);
        }
        record.setString("Biography", biography);
        record.setString("UserImageId", userImageId);
    }

    public String getStaffRoleId() {
        return staffRoleUniqueId;
    }

    public String getRoleId() {
        return roleUniqueId;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public String getDescription() {
        return description;
    }

    public String getNameWithDescription() {
        // Gives the person's full name, a space, then the description in brackets, such as a name
        // followed by "(Ward nurse)".
        return person.getFullName() + " (" + description + ")";
    }

    public String getOrgId() {
        return orgId;
    }

    public long getStaffRoles() {
        return staffRoles;
    }

    public PersonName2 getPerson() {
        return person;
    }

    public String getSurname() {
        return person.getSurname();
    }

    public String getFormalName() {
        return person.getFormalName();
    }

    public String getFirstName() {
        return person.getFirstName();
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public StaffRoleDetails getUserAccount() {
        DatabaseService dbs = DatabaseService.getInstance();
        // Looks up entity number 42 by this role's staff role id and casts the first match.
        return (StaffRoleDetails)dbs.findEntitiesByKey(42, staffRoleUniqueId).first();
    }

    public Specialty getSpecialtiesView() {
        // Only the first specialty is returned; specialties is non-null once readFields has run.
        return specialties.getFirstSpecialty();
    }

    public PatientInfo getPrimaryPatientDetails() {
        return primaryPatientDetails;
    }

    public PatientInfo getSecondaryPatientDetails() {
        return secondaryPatientDetails;
    }

    public String getPrimaryPatientDetailsId() {
        // Null when no primary details were loaded.
        if (primaryPatientDetails == null) {
            return null;
        }
        return primaryPatientDetails.getPatientUniqueId();
    }

    public String getSecondaryPatientDetailsId() {
        return secondaryPatientDetails == null ? null : secondaryPatientDetails.getPatientUniqueId();
    }

    public DateTime getArchivedDate() {
        return archivedDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean hasPendingChanges() {
        // Reports whether the archived date is set, the same state that isCurrent requires.
        return archivedDate.isSet();
    }

    /**
     * A role that is still current is kept locally after a save.
     */
    public boolean isLocked() {
        return isCurrent();
    }

    public boolean isArchived() {
        // True exactly when the archived date is not set, the opposite of hasPendingChanges.
        return archivedDate.isSet() == false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isActive() {
        // True unless this role's user id equals the id returned by AppState.getOrCreateUniqueId.
        return !AppState.getOrCreateUniqueId().equals(getUserUniqueId());
    }

    public boolean isCurrent() {
        DateTime today = DateTime.now();
        // A role counts as disabled only when its disable date is before now and that date is not
        // set. For example, an enabled role with a set archived date and a set disable date is
        // current, whatever that disable date is.
        boolean disabled = disableDate.isBefore(today) && !disableDate.isSet();

        return archivedDate.isSet() && enabled && !disabled;
    }

    public void setArchivedDate(DateTime archivedDate) {
        this.archivedDate = archivedDate;
    }

    /**
     * Scans the cached roles for the first one that matches the link on both ids: the secondary
     * details id must equal the link's representing patient id, and the primary id must equal the
     * link's patient id. The role's enabled flag must also equal the argument, and its archived
     * date must be set. Roles without patient details never match, because equals against null is
     * false. Gives null when nothing matches.
     */
    public static StaffRole findForPatient(OnlinePatientAccess link, boolean enabled) {
        String linkedPatientId = link.getPatientRepresentingId();
        String patientUniqueId = link.getPatientUniqueId();
        ArrayList<StaffRole> roles = getCachedRoles();
        for (int i = 0; i < roles.size(); i++) {
            StaffRole role = roles.get(i);
            String secondaryId = role.getSecondaryPatientDetailsId();
            String primaryId = role.getPrimaryPatientDetailsId();
            boolean roleEnabled = role.isEnabled();
            if (linkedPatientId.equals(secondaryId) && patientUniqueId.equals(primaryId) && roleEnabled == enabled
                    && !role.isArchived()) {
                return role;
            }
        }
        return null;
    }

    public static StaffRole getByUniqueId(String uniqueId) {
        DatabaseService db = DatabaseService.getInstance();
        // A single store lookup with no fallback, unlike findByUniqueId.
        StaffRole role = (StaffRole)db.findEntity(13, uniqueId);
        return role;
    }

    public static StaffRole findByUniqueId(String uniqueId) {
        StaffRole role = (StaffRole)DatabaseService.getInstance().findEntity(13, uniqueId);
        // The store lookup has a fallback to the foreground patient's roles. It applies only when
        // the lookup found nothing and the app is the patient app; otherwise the null result is
        // returned.
        if (role == null) {
            if (!AppState.isPatientApp()) {
                return role;
            }
            Patient patient = Session.getForegroundPatient();
            if (patient != null) {
                role = patient.findRole(uniqueId);
            }
        }
        return role;
    }

    public static SmartList<StaffRole> getEnabledRoles() {
        // All roles gathered from the organisations, minus those whose enabled flag is false. The
        // list is walked from the end, so each removal does not shift the entries still to be
        // checked.
        SmartList<StaffRole> roles = collectAllRoles();
        ArrayList<StaffRole> disabledRoles = StaffRole.getDisabledRoles();
        for (int i = roles.size() - 1; i >= 0; i--) {
            if (disabledRoles.contains(roles.get(i))) {
                roles.remove(i);
            }
        }
        return roles;
    }

    public static SmartList<StaffRole> getDisabledRoles() {
        // Collects every role whose enabled flag is false, in the order collectAllRoles gives
        // them.
        ArrayList<StaffRole> companies = collectAllRoles();

        SmartList<StaffRole> results = new SmartList<StaffRole>();
        for (int i = 0; i < companies.size(); i++) {
            StaffRole role = companies.get(i);
            if (!role.isEnabled()) {
                results.add(role);
            }
        }

        return results;
    }

    public static SmartList<StaffRole> getCachedRoles() {
        // Entity number 13 is the same value getRevision returns.
        return DatabaseService.getInstance().listEntities(13);
    }

    private static SmartList<StaffRole> collectAllRoles() {
        // Joins the active roles of every organisation that has roles, in organisation order. A
        // role listed under two organisations appears twice.
        ArrayList<Organisation> companies = Organisation.getAllWithRoles();

        SmartList<StaffRole> result = new SmartList<StaffRole>();
        int len = companies.size();
        for (int i = 0; i < len; i++) {
            Organisation aCompany = companies.get(i);
            result.addAll(aCompany.getActiveRoles());
        }
        return result;
    }

    public static Pair<SmartList<StaffRole>, SmartList<StaffRole>> splitByLocalDatabase(
            SmartList<Organisation> organisations, boolean includeAll) {
        // The caller's organisation list is sorted in place by display order, and each
        // organisation's roles by description, so both result lists follow that order.
        organisations.sortBy(Organisation.DISPLAY_ORDER);
        SmartList<StaffRole> withLocalDatabase = new SmartList<StaffRole>();
        SmartList<StaffRole> withoutLocalDatabase = new SmartList<StaffRole>();
        int count = organisations.size();
        for (int i = 0; i < count; i++) {
            Organisation organisation = organisations.get(i);
            boolean orgEnabled = organisation.isMobileEnabled();
            boolean orgAccessible = organisation.isAppEnabled();
            // Unless includeAll is set, only organisations that are both mobile-enabled and
            // app-enabled are used, and only their current roles are kept.
            if (includeAll || orgEnabled && orgAccessible) {
                SmartList<StaffRole> roles = organisation.getRoles();
                roles.sortBy(DESCRIPTION_COMPARATOR);
                int roleCount = roles.size();
                for (int j = 0; j < roleCount; j++) {
                    StaffRole role = roles.get(j);
                    boolean current = role.isCurrent();
                    if (includeAll || current) {
                        String roleId = role.getRoleId();
                        String roleOrgId = role.getOrgId();
                        // A kept role goes to the first list when a local database exists for its
                        // role id and organisation id, and to the second list otherwise.
                        if (DatabaseService.getInstance().localDatabaseExists(roleId, roleOrgId)) {
                            withLocalDatabase.add(role);
                        } else {
                            withoutLocalDatabase.add(role);
                        }
                    }
                }
            }
        }
        return new Pair<SmartList<StaffRole>, SmartList<StaffRole>>(withLocalDatabase, withoutLocalDatabase);
    }

    /**
     * expectedType is used as the index into the tag list. The tag's StaffRolePatientDetailsType
     * then picks the slot: 1 fills the primary details, 2 fills the secondary details, and any
     * other value is only logged. A later tag of the same type replaces the earlier one.
     */
    private void loadPatientDetails(SmartList<XmlTag> patientDetails, int expectedType) {
        XmlTag patientDetailsTag = patientDetails.get(expectedType);
        int type = patientDetailsTag.getInt("StaffRolePatientDetailsType");
        if (type == 1) {
            primaryPatientDetails = new PatientInfo();
            primaryPatientDetails.loadFrom(patientDetailsTag);
        } else if (type == 2) {
            secondaryPatientDetails = new PatientInfo();
            secondaryPatientDetails.loadFrom(patientDetailsTag);
        } else {
            Logger.logWarning("Unexpected staff role type " + type);
        }
    }

    /**
     * Returns the user's one role without shared access, with its organisation attached. For
     * example, organisation A holding a shared-access role and R1, and organisation B holding only
     * the shared-access role, leave A with R1 and B empty. B is skipped, and R1 is returned with A
     * set. If two organisations keep roles, if none do, or if the single organisation keeps more
     * than one role, the method logs a warning and returns null.
     */
    public static StaffRole getCurrentRole() {
        ArrayList<Organisation> activeOrgs = Organisation.getAllWithRoles();

        if (CollectionUtils.isNullOrEmpty(activeOrgs)) {
            Logger.logWarning("The user does not have an organisation. This should not happen.");
            return null;
        }

        // Collect the roles without shared (proxy) access; exactly one organisation may have them.
        SmartList<String> cms = CodeMapping.getCodeStringList("STAFF_ROLE_PATIENT_APP_RECORD_SHARED_ACCESS");
        SmartList<StaffRole> currentUserRolesNonProxyAccess = null;
        Organisation activeOrganisationNonProxyAccess = null;

        String sharedAccessRoleId = "";
        if (!SmartList.isEmpty(cms)) {
            // With no code mapping, the id stays empty and removeWithStaffRoleId then removes
            // nothing.
            sharedAccessRoleId = cms.getSingle();
        }

        for (Organisation organisation : activeOrgs) {
            SmartList<StaffRole> currentUserRoles = organisation.getRoles();
            // Removal is made on the list that getRoles returned for this organisation.
            removeWithStaffRoleId(currentUserRoles, sharedAccessRoleId);

            if (CollectionUtils.isNullOrEmpty(currentUserRoles)) {
                continue;
            } else {
                if (currentUserRolesNonProxyAccess == null) {
                    currentUserRolesNonProxyAccess = currentUserRoles;
                    activeOrganisationNonProxyAccess = organisation;
                } else {
                    // Before giving up, the mapping count, the chosen id, the username and both
                    // role lists are logged.
                    Logger.log("Number of code mappings: " + cms.size() + ", selected value: " + sharedAccessRoleId);
                    Logger.log("Username: " + AppState.getUsername());

                    ClinicalEntity.dumpEntities("Previously set non-proxy roles (currentUserRolesNonProxyAccess)",
                        currentUserRolesNonProxyAccess);
                    ClinicalEntity.dumpEntities("New non-proxy roles (currentUserRoles)", currentUserRoles);
                    Logger.logWarning("The user has more than one non-proxy access role. This should not happen.");
                    return null;
                }
            }
        }
        if (CollectionUtils.isNullOrEmpty(currentUserRolesNonProxyAccess)) {
            Logger.logWarning("This user's unit does not have any non-proxy contexts. This should not happen.");
            return null;
        }

        if (currentUserRolesNonProxyAccess.size() > 1) {
            Logger.logWarning("The user's unit has more than one context. This should not happen.");
            return null;
        }

        StaffRole candidate = currentUserRolesNonProxyAccess.first();
        candidate.setOrganisation(activeOrganisationNonProxyAccess);
        return candidate;
    }

    public static void removeWithStaffRoleId(SmartList<StaffRole> roles, String staffRoleId) {
        // Empty text removes nothing. Otherwise the list is walked from the end, so removals do
        // not shift the entries still to be checked.
        if (StringUtils.isEmptyText(staffRoleId)) {
            return;
        }

        for (int i = roles.size() - 1; i >= 0; --i) {
            StaffRole role = roles.get(i);
            if (role.getStaffRoleId().equals(staffRoleId)) {
                roles.remove(i);
            }
        }
    }

    public static SmartList<StaffRole> filterByUniqueIds(SmartList<String> roleIds) {
        // Keeps only those current-user roles whose staff role id is among the given ids; repeated
        // ids in the input collapse in the set.
        HashSet<String> possibleIds = new ExtendedHashSet<String>(roleIds);

        SmartList<StaffRole> currentRoles = getCurrentUserRoles();

        for (int i = currentRoles.size() - 1; i >= 0; --i) {
            StaffRole currentRole = currentRoles.get(i);
            if (!possibleIds.contains(currentRole.getStaffRoleId())) {
                currentRoles.remove(i);
            }
        }

        return currentRoles;
    }

    public static SmartList<StaffRole> getCurrentUserRoles() {
        // Returns the cached roles that are current and whose organisation id equals the user
        // profile's ODS id. A new list is built on each call, so callers such as filterByUniqueIds
        // can remove from it freely.
        ArrayList<StaffRole> roles = getCachedRoles();
        SmartList<StaffRole> result = new SmartList<StaffRole>();
        Organisation userProfile = AppState.getUserProfile();
        String userOrgId = userProfile.getOdsId();
        for (int i = 0, lim = roles.size(); i < lim; ++i) {
            StaffRole aStaffRole = roles.get(i);
            boolean isCurrentRole = aStaffRole.isCurrent();
            String orgId = aStaffRole.getOrgId();
            if (isCurrentRole && userOrgId.equals(orgId)) {
                result.add(aStaffRole);
            }
        }
        return result;
    }

    public static StaffRole findCurrentById(String uniqueId) {
        SmartList<StaffRole> currentUserRoles = getCurrentUserRoles();
        for (int i = 0, lim = currentUserRoles.size(); i < lim; ++i) {
            StaffRole role = currentUserRoles.get(i);
            // Matches on getUniqueId, not on the staff role id.
            if (role.getUniqueId().equals(uniqueId)) {
                return role;
            }
        }
        return null;
    }

    public static boolean isEobsRoleSelected() {
        StaffRole role = AppState.getCurrentStaffMember();
        // True when the current staff member's staff role id is in the string list stored under
        // this key.
        String staffRoleId = role.getStaffRoleId();
        SmartList<String> staffRoles = AppState.getStringList("EobsRolesToShoeShifSelection");
        return staffRoles.contains(staffRoleId);
    }

    public String getUserImageId() {
        return userImageId;
    }

    /** Where the role is held: the name of its organisation. */
    public String getLocation() {
        return organisation != null ? organisation.getName() : null;
    }

    /** Shows the holder of the role on a card: the photo and the name with the role. */
    public void fillPanel(CardPanel panel) {
        panel.setImageOrHide(userImageId);
        panel.setSummaryText(getNameWithDescription());
    }

    public static PairList<StaffRole> buildSelectionList(SmartList<StaffRole> roles, boolean allowBlank) {
        // Each entry is labelled with the person's short name, then the description in brackets.
        // With allowBlank, an entry with a null role and an empty label is put first, so the list
        // holds one more entry than there are roles.
        PairList<StaffRole> fromList = PairList.fromMapped(roles, new KeyExtractor<String, StaffRole>() {
            @Override
            public String keyOf(StaffRole entity) {
                return StringBuilders.concat(entity.getPerson().getShortName(), " (", entity.getDescription(), ")");
            }
        });
        if (allowBlank) {
            fromList.insert(0, null, "");
        }
        return fromList;
    }

    public static void publishAll(SmartList<StaffRole> staffRoles) {
        // Starts an image prefetch for each role in the list.
        for (int i = 0; i < staffRoles.size(); ++i) {
            StaffRole role = staffRoles.get(i);
            UserImageLoadJob.prefetchImage(role);
        }
    }

    /**
     * Returns the cached roles for which a local database exists for the role id paired with the
     * given id.
     */
    public static SmartList<StaffRole> getMatchingRoles(String localDbUniqueId) {
        ArrayList<StaffRole> cache = StaffRole.getCachedRoles();
        SmartList<StaffRole> result = new SmartList<StaffRole>();
        int len = cache.size();
        for (int i = 0; i < len; i++) {
            StaffRole roleInDB = cache.get(i);
            String roleUniqueId = roleInDB.getRoleId();
            if (DatabaseService.getInstance().localDatabaseExists(roleUniqueId, localDbUniqueId)) {
                result.add(roleInDB);
            }
        }
        return result;
    }

    public static SmartList<StaffRole> getSharedAccessRoles() {
        SmartList<StaffRole> usersRoles = StaffRole.getCurrentUserRoles();
        SmartList<String> cms = CodeMapping.getCodeStringList("STAFF_ROLE_PATIENT_APP_RECORD_SHARED_ACCESS");
        String sharedAccessRoleId = "";
        if (!SmartList.isEmpty(cms)) {
            sharedAccessRoleId = cms.getSingle();
        }
        return filterBySharedAccess(usersRoles, sharedAccessRoleId);
    }

    public static SmartList<StaffRole> filterBySharedAccess(SmartList<StaffRole> currentUserRoles, String sharedAccessRoleId) {
        SmartList<StaffRole> sharedAccessRoles = new SmartList<StaffRole>();
        // The input is walked from the end and left unchanged, so the matching roles come out in
        // reverse order.
        for (int i = currentUserRoles.size() - 1; i >= 0; i--) {
            StaffRole role = currentUserRoles.get(i);
            if (role.getStaffRoleId().equals(sharedAccessRoleId)) {
                sharedAccessRoles.add(role);
            }
        }
        return sharedAccessRoles;
    }

    @Override
    public String getAlternateCode() {
        return this.getPerson().getShortName();
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new StaffRole();
    }

    @Override
    public int getRevision() {
        return 13;
    }

    @Override
    public String getTagName() {
        return "Role";
    }

    @Override
    public String getCodeValue() {
        return getUniqueId();
    }

    @Override
    public XmlTag getData() {
        return toSendRecord();
    }

    @Override
    public String getDisplayName() {
        StringBuilder builder = new StringBuilder();
        // Produces surname, comma, title, first name, then middle names, each separated by a
        // space.
        builder.append(getSurname()).append(", ").append(getPerson().getTitle()).append(" ").append(getFirstName()).append(
            " ").append(getPerson().getMiddleNames());
        return builder.toString();
    }

    @Override
    public String getShortCode() {
        return null;
    }

    @Override
    public String getPatientUniqueId() {
        return null;
    }

    @Override
    public SmartList<String> getSearchFields() {
        SmartList<String> result = new SmartList<String>();
        // Only the surname is offered for searching.
        result.add(person.getSurname());
        return result;
    }

    @Override
    public CachedDataSummary getQuery() {
        return new StaffRoleDetail(this);
    }

    public void bindPersonDetails(ImageTarget target) {
        UserImageLoadJob.loadPatientImage(this, target, "person");
    }

    @Override
    public String getLinkedUniqueId() {
        // Gives the organisation name, which stays null until setOrganisation has been called.
        if (organisation != null) {
            return organisation.getName();
        }
        return null;
    }

    @Override
    public String getStatusText() {
        return "Role";
    }

    @Override
    public boolean isSynchronised() {
        return false;
    }

    @Override
    public void applyData(XmlTag serverRecord) {
        // Server data is applied through the same processXml path used for XML input.
        processXml(serverRecord);
    }

    @Override
    public void handleResult(EntityReferenceScanner scanner) {
        // Hands the skillset list to the scanner for linking.
        scanner.linkEntities(skillset);
    }

    public void setPerson(PersonName2 person) {
        this.person = person;
    }

    public void setOrganisation(Organisation organisation) {
        this.organisation = organisation;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setRoleId(String uniqueId) {
        this.roleUniqueId = uniqueId;
    }

    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }
}
