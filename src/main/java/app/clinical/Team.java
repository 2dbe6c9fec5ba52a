/*
 * Team entity stored under revision 94, holding a name, type, organisation, created and deleted
 * values, and hierarchy fields; readFields and writeFields serialise it to and from XML. Static
 * helpers read teams through the database service and keep only those whose organisation id equals
 * the current user name. Other helpers turn teams into unique-id and display-name pairs. The
 * organisation itself is resolved lazily and cached in org.
 */
package app.clinical;

import java.util.ArrayList;

public class Team extends SelectableItem implements LabelledCode, ResultHandler, Describable2 {

    /**
     * Gives a team's organisation id, which getAllTeams groups by; ORG_ID_KEY below is the same
     * instance.
     */
    public static final KeyExtractor<String, Team> ORG_ID_EXTRACTOR = new KeyExtractor<String, Team>() {
        @Override
        public String keyOf(Team team) {
            return team.getOrgId();
        }
    };

    public static final KeyExtractor<String, Team> ORG_ID_KEY = ORG_ID_EXTRACTOR;
    private String name;
    private String typeUid;
    private String orgId;
    private ContextValue created;
    private ContextValue deleted;
    private short tier;
    private String parentTeam;
    private String commissionerCode;
    private String teamLeader;
    private String pcSpecialty;
    private Organisation org;

    /**
     * Pairs each team's unique id with its name-and-organisation text, in input order.
     */
    private static SmartList<KeyValueItem<String,String>> toNameAndOrgPairs(SmartList<Team> teams) {
        SmartList<KeyValueItem<String,String>> result = new SmartList<KeyValueItem<String,String>>();
        for (int i = 0; i < teams.size(); i++) {
            Team team = teams.get(i);
            String uniqueId = team.getUniqueId();
            String displayName = team.getNameWithOrganisation();
            result.add(new KeyValueItem(uniqueId, displayName));
        }
        return result;
    }

    public static SmartList<KeyValueItem<String, String>> getAllNamesWithOrg() {
        return toNameAndOrgPairs(getAllTeams());
    }

    public static SmartList<KeyValueItem<String, String>> getNamesWithOrgFor(SmartList<String> teamUids) {
        // Keeps only teams from getAllTeams whose unique id is in teamUids, so ids of teams under
        // other organisations drop out.
        return toNameAndOrgPairs(SmartList.retainByKey(getAllTeams(), teamUids, ClinicalEntity.uniqueIdExtractor));
    }

    public static SmartList<StaffRole> getCountersignTeams() {
        SmartList result = new SmartList();
        // Team ids come from the ObsTeamsCanCountersign setting; the staff teams found for each id
        // are appended in turn.
        ArrayList teamIds = AppState.getStringList("ObsTeamsCanCountersign");
        for (int i = 0; i < teamIds.size(); ++i) {
            SmartList staffTeams = TeamMember.findStaffTeams((String) teamIds.get(i));
            result.addAll(staffTeams);
        }
        return result;
    }

    public static Team findByUniqueId(String uniqueId) {
        return (Team) DatabaseService.getInstance().findByKey(94, uniqueId);
    }

    public static SmartList<String> getTeamsOfType(String roleUniqueId) {
        SmartList members = TeamMember.findByStaffId(roleUniqueId);
        // Maps each membership of the given staff id through teamIdComparator to get team ids.
        return SmartList.transform(members, TeamMember.teamIdComparator);
    }

    public static String getNameByUniqueId(String teamId) {
        // An unset id and a team that can't be found both give the empty string, never null.
        if (ClinicalEntity.isUniqueIdUnset(teamId)) {
            return "";
        }
        Team team = Team.findByUniqueId(teamId);
        if (team == null) {
            return "";
        }
        return team.getName();
    }

    /**
     * Groups every stored team by organisation id and returns the group keyed by
     * AppState.getUserName(), or an empty list when there is none.
     */
    public static SmartList<Team> getAllTeams() {
        SmartList allTeams = Team.getTeamCache();
        MultiValueMap teamsByOrg = MultiValueMap.groupBy(allTeams, ORG_ID_EXTRACTOR);
        return teamsByOrg.getListOrEmpty(AppState.getUserName());
    }

    public static SmartList<Team> getTeamCache() {
        return DatabaseService.getInstance().findAll(94);
    }

    public Team() {
        this.name = null;
        this.typeUid = null;
        this.orgId = null;
        this.created = ContextValue.ofNow();
        this.deleted = ContextValue.ofNow();
        this.tier = 0;
        this.parentTeam = "";
        this.commissionerCode = "";
        this.teamLeader = "";
        this.pcSpecialty = "";
        this.org = null;
    }

    public String getTagName() {
        return "Team";
    }

    public int getRevision() {
        return 94;
    }

    public void readFields(XmlTag xmlTag) {
        this.name = xmlTag.getAttributeValue("Name");
        this.typeUid = xmlTag.getAttributeValue("TypeUniqueId");
        this.orgId = xmlTag.getAttributeValue("OrgId");
        this.created.loadDefaulted(xmlTag, "Created", DateTime.getDefault());
        this.deleted.loadDefaulted(xmlTag, "deleted", DateTime.getDefault());
        // Missing tier and string attributes fall back to 0 and empty, the same defaults the
        // constructor sets.
        this.tier = xmlTag.getShortOrDefault("Tier", (short) 0);
        this.parentTeam = xmlTag.getAttribute("ParentTeam", "");
        this.commissionerCode = xmlTag.getAttribute("CommissionerCode", "");
        this.teamLeader = xmlTag.getAttribute("TeamLeader", "");
        this.pcSpecialty = xmlTag.getAttribute("PcSpecialty", "");
    }

    public String describe() {
        return this.getName();
    }

    public void writeFields(XmlTag xmlTag, boolean isBackup) {
        xmlTag.setAttribute("Name", this.name);
        // TypeUniqueId and OrgId are omitted when empty; Name and the four hierarchy strings are
        // always written.
        xmlTag.setStringIfNotEmpty("TypeUniqueId", this.typeUid);
        xmlTag.setStringIfNotEmpty("OrgId", this.orgId);
        this.created.saveWithPrefix(xmlTag, "Created");
        this.deleted.saveWithPrefix(xmlTag, "deleted");
        xmlTag.setShort("Tier", this.tier);
        xmlTag.setAttribute("ParentTeam", this.parentTeam);
        xmlTag.setAttribute("CommissionerCode", this.commissionerCode);
        xmlTag.setAttribute("TeamLeader", this.teamLeader);
        xmlTag.setAttribute("PcSpecialty", this.pcSpecialty);
    }

    /**
     * The display name is the unique id, not the name. getNameWithOrganisation gives the readable
     * form.
     */
    public String getDisplayName() {
        return this.getUniqueId();
    }

    public String getCodeValue() {
        return this.getName();
    }

    public String getName() {
        return this.name;
    }

    public ClinicalEntity newEmptyInstance() {
        return new Team();
    }

    public Organisation getOrg() {
        // Looked up on first use and cached; a null result isn't cached, so the lookup repeats on
        // the next call. setOrg can preload it.
        if (this.org == null) {
            this.org = Organisation.findOrganisation(this.orgId);
        }
        return this.org;
    }

    public String getNameWithOrganisation() {
        String result = this.name;
        Organisation org = this.getOrg();
        // The " at" suffix is added only for a team outside the user-name organisation whose
        // Organisation was found. For example, "Ward A" with org name "North" gives "Ward A at
        // North".
        if (!this.orgId.equals(AppState.getUserName()) && org != null) {
            result = result + " at " + org.getName();
        }
        return result;
    }

    public String getOrgId() {
        return this.orgId;
    }

    public boolean hasPendingChanges() {
        return !this.deleted.hasDate();
    }

    public String getAlternateCode() {
        return this.getName();
    }

    /**
     * Registers the type uid and the specialty value with the scanner as keys to ignore.
     */
    public void handleResult(EntityReferenceScanner scanner) {
        scanner.addIgnoredKey(this.typeUid);
        scanner.addIgnoredKey(this.pcSpecialty);
    }

    public void setOrg(Organisation org) {
        this.org = org;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return false;
    }

    public boolean isSynchronised() {
        return false;
    }

    public String getShortCode() {
        return null;
    }

    public String getStatusText() {
        return "Team";
    }

    public int getValue() {
        return 356;
    }

    public boolean isSelectable() {
        return true;
    }
}
