package app.clinical;

import java.util.ArrayList;

public final class TeamMember extends BaseRecord implements Summarizable
	{
	/**
	 * Keys each member by its team unique ID, so lookups through this mapper group members by team
	 * rather than by staff.
	 */
	public static final Mapper<String,TeamMember> teamIdComparator = new Mapper<>()
	{
	public String keyOf(TeamMember ie)	{
		return ie.getTeamUniqueId(); }
	};


/******************************************************************************
* Create the query key for staff ID.
*
* @param staffId Staff identifier.
******************************************************************************/
private static String staffQueryKey(String staffId)
	{
	// The "s=" prefix keeps staff keys apart from team keys in the same tag index. For example,
	// staff "42" becomes "s=42". getSearchFields writes the same form, so both must change
	// together.
	return("s=" + staffId);
	}


/******************************************************************************
* Find all by staff ID.
*
* @param staffId Staff identifier.
*
* @return List of team member records.
******************************************************************************/
public static SmartList<TeamMember> findByStaffId(String staffId)
	{
	// Uses the same 95 that getRevision returns and scrollTo deletes by.
	return(RecordService.getInstance().findAllByTag(95,staffQueryKey(staffId)));
	}


/******************************************************************************
* Create the query key for team ID.
*
* @param teamId Team identifier.
******************************************************************************/
private static String teamQueryKey(String teamId)
	{
	// Team keys use "t=", so team "7" gives "t=7" and never matches a staff key "s=7".
	return("t=" + teamId);
	}


/******************************************************************************
* Find the staff roles of all members of a team.
*
* @param teamId Team identifier.
*
* @return List of staff roles.
******************************************************************************/
public static SmartList<StaffRole> findStaffTeams(String teamId)
	{
	// Runs one role lookup per member, so cost grows with team size.
	ArrayList<TeamMember> teamMembers = findByTeamId(teamId);

	SmartList<StaffRole> staffRoles = new SmartList<>();
	for (int inx=0;inx<teamMembers.size();inx++)
		{
		StaffRole role = StaffRole.findByUniqueId(teamMembers.get(inx).getStaffUniqueId());
		// Members whose role is not found are dropped, and a role shared by several members
		// appears only once.
		staffRoles.addIfAbsentNonNull(role);
		}

	return(staffRoles);
	}


/******************************************************************************
* Find all by team ID.
*
* @param teamId Team identifier.
*
* @return List of team members.
******************************************************************************/
public static SmartList<TeamMember> findByTeamId(String teamId)
	{
	return(RecordService.getInstance().findAllByTag(95,teamQueryKey(teamId)));
	}


	private String staffUniqueId		= "";
	private String teamUniqueId		= "";
	private ContextValue created			= ContextValue.ofNow();
	private ContextValue deleted			= ContextValue.ofNow();


/******************************************************************************
* Read the fields.
*
* @param tag
******************************************************************************/
@Override
public void readFields(XmlTag tag)
	{
	// Attribute names must match writeFields exactly, or values written there read back here as
	// missing.
	staffUniqueId	= tag.getAttributeValue("StaffUniqueId");
	teamUniqueId	= tag.getAttributeValue("TeamUniqueId");

	created.loadDefault(tag,"Created");

	// The lower-case "deleted" name is used on both read and write; changing the case on one side
	// breaks the round trip.
	deleted.loadDefault(tag,"deleted");
	}


/******************************************************************************
* Write the fields.
*
* @param tag
* @param enclose
******************************************************************************/
@Override
public void writeFields(XmlTag tag,boolean enclose)
	{
	tag.setAttribute("StaffUniqueId",staffUniqueId);
	tag.setAttribute("TeamUniqueId",teamUniqueId);

	created.saveWithPrefix(tag,"Created");

	deleted.saveWithPrefix(tag,"deleted");
	}


/******************************************************************************
* Get the search fields.
*
* @return Search fields.
******************************************************************************/
@Override
public SmartList<String> getSearchFields()
	{
	SmartList<String> searchFields = new SmartList<>();

	// The indexed keys come from the same builders the finders query with, so a record is found
	// only if these stay in step.
	searchFields.add(staffQueryKey(staffUniqueId));
	searchFields.add(teamQueryKey(teamUniqueId));

	return(searchFields);
	}


	@Override
	public TeamMember	newEmptyInstance							()	{ return(new TeamMember()); }
	@Override
	public int			getRevision							()	{ return(95); }

	public String		getStaffUniqueId					()	{ return(staffUniqueId); }
	public String		getTeamUniqueId					()	{ return(teamUniqueId); }

	/**
	 * Reports pending changes for as long as the deleted value carries no date.
	 */
	@Override
	public boolean		hasPendingChanges					()	{ return(!deleted.hasDate()); }


/******************************************************************************
* Scroll to a position. A visible item count of -1 deletes all records of this
* entity instead.
******************************************************************************/
@Override
public void scrollTo(int firstVisibleItem,int visibleItemCount)
	{
	// A visible count of -1 is a sentinel that wipes every record of this entity instead of
	// scrolling.
	if (visibleItemCount != -1)
		super.scrollTo(firstVisibleItem,visibleItemCount);
	else
		RecordService.deleteAllOfEntity(95);
	}


	@Override
	public int			getVisibleCount					()	{ return(1); }
	@Override
	public boolean		isOnline								()	{ return(false); }
	@Override
	public boolean		isSynchronised						()	{ return(false); }

	@Override
	public String getStatusText()	{ return("Team Member"); }
	@Override
	public int			getValue								()	{ return(357); }
	@Override
	public String		getTagName							()	{ return("TeamMember"); }
	@Override
	public boolean 	isSelectable() { return true; }
	}
