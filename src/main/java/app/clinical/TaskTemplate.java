/*
 * A protocol node describing a task to create: assignee identifiers, status, notes, due days and a
 * flag. These are loaded from and saved to an XML tag, with the notes as the tag's text.
 * resolveAssignee turns the stored identifiers into a team, a staff role or an organisation looked
 * up through the patient. When the team or role is not found, it builds a placeholder named from
 * recipientDesc. The node is required only when the app is the patient app.
 */
package app.clinical;

public class TaskTemplate extends ProtocolNode {
    private String prunitTo = "";
    private String contextAssignedTo = "";
    private String teamAssignedTo = "";
    private String userGroupAssigned = "";
    private String notes = "";
    private String taskStatus = "";
    /**
     * -1 is also the value loadFields uses when DueDays is absent.
     */
    private int dueDays = -1;
    private String recipientDesc = "";
    private byte taskFlag = 0;

    @Override
    public void loadFields(XmlTag xmlTag) {
        this.prunitTo = xmlTag.getAttribute("PrunitTo", "");
        this.contextAssignedTo = xmlTag.getAttribute("ContextAssignedTo", "");
        this.teamAssignedTo = xmlTag.getAttribute("TeamAssignedTo", "");
        this.userGroupAssigned = xmlTag.getAttribute("UserGroupAssigned", "");
        this.taskStatus = xmlTag.getAttribute("TaskStatus", "");
        this.dueDays = xmlTag.getIntOr("DueDays", -1);
        this.recipientDesc = xmlTag.getAttribute("RecipientDesc", "");
        this.taskFlag = xmlTag.getByteOr("TaskFlag", (byte) 0);
        this.notes = xmlTag.getValue();
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
        xmlTag.setAttribute("PrunitTo", this.prunitTo);
        xmlTag.setAttribute("ContextAssignedTo", this.contextAssignedTo);
        xmlTag.setAttribute("TeamAssignedTo", this.teamAssignedTo);
        xmlTag.setAttribute("UserGroupAssigned", this.userGroupAssigned);
        xmlTag.setAttribute("TaskStatus", this.taskStatus);
        xmlTag.setInt("DueDays", this.dueDays);
        xmlTag.setAttribute("RecipientDesc", this.recipientDesc);
        // Passes 0, the same default loadFields falls back to, as the second argument.
        xmlTag.setByteRange("TaskFlag", this.taskFlag, (byte) 0);
        xmlTag.setValueUnflagged(this.notes);
    }

    public int getDueDays() {
        return this.dueDays;
    }

    public byte getTaskFlag() {
        return this.taskFlag;
    }

    /**
     * A non-empty team id takes priority over a role id. With neither set, the organisation found
     * for prunitTo is returned as is.
     */
    public LabelledCode resolveAssignee(Patient patient) {
        Organisation orgByUid = patient.findOrganisationByUid(this.prunitTo);
        if (!StringUtils.isNullOrEmpty(this.teamAssignedTo)) {
            Team findTeam = patient.findTeam(this.teamAssignedTo);
            if (findTeam == null) {
                findTeam = new Team();
                findTeam.setUniqueId(this.teamAssignedTo);
                findTeam.setName(this.recipientDesc);
            }
            // The organisation is set on a team found through the patient, not only on a
            // placeholder.
            findTeam.setOrg(orgByUid);
            return findTeam;
        } else if (!StringUtils.isNullOrEmpty(this.contextAssignedTo)) {
            StaffRole findRole = patient.findRole(this.contextAssignedTo);
            if (findRole == null) {
                // A placeholder role uses contextAssignedTo as both its unique id and role id, and
                // recipientDesc as the surname. For example, id "R1" with description "Ward Team"
                // gives role R1 whose person's surname is "Ward Team".
                PersonName2 personName2 = new PersonName2();
                personName2.setSurname(this.recipientDesc);
                findRole = new StaffRole();
                findRole.setUniqueId(this.contextAssignedTo);
                findRole.setRoleId(this.contextAssignedTo);
                findRole.setPerson(personName2);
            }
            findRole.setOrganisation(orgByUid);
            return findRole;
        } else {
            return orgByUid;
        }
    }

    public String getTaskStatus() {
        return this.taskStatus;
    }

    public String getNotes() {
        return this.notes;
    }

    @Override
    public boolean isRequired() {
        return AppState.isPatientApp();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTagName() {
        return "TaskTemplate";
    }
}
