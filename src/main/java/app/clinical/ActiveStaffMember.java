package app.clinical;

/**
 * Record marking a staff member as active, stored by unique ID.
 */
public class ActiveStaffMember extends BaseEntity
{
	public ActiveStaffMember()
	{
		
	}

	/**
	 * @param hash Unique ID of the staff member.
	 * @return True if no staff members are listed or the user is a listed active staff member.
	 */
	public static boolean isStaffMember(String hash)
	{
		DatabaseService store = DatabaseService.getInstance();
		// Counting, lookup and deletion all use 118; keep these in step with each other.
		long count = store.countRecords(118);
		if(count == 0)
		{
			// No members listed, so all staff are allowed.
			return true;
		}

		ActiveStaffMember existingRecord = (ActiveStaffMember)store.findRecord(118,hash);
		boolean isStaffMember = (existingRecord != null);
		
		return isStaffMember;
	}
	
	public static void setStaffMembers(SmartList<String> hashList)
	{
		SmartList<ActiveStaffMember> staffMembers = new SmartList<ActiveStaffMember>();
		for(int n = 0; n < hashList.size(); n++)
		{
			String hash = hashList.get(n);
			ActiveStaffMember staff = new ActiveStaffMember(hash);
			staffMembers.add(staff);
		}
		
		DatabaseService store = DatabaseService.getInstance();
		// Clears the existing list before adding, so the new list replaces the old one rather than
		// merging with it.
		store.deleteStrings(118);
		store.addRecords(staffMembers);
	}
	
	@Override public SmartList<String> getSearchFields()
	{
		return new SmartList<String>();
	}

	@Override public <T extends ClinicalEntity> T newEmptyInstance()
	{
		return (T)new ActiveStaffMember();
	}
	
	public ActiveStaffMember(String unid)
	{
		setUniqueId(unid);
	}

	/**
	 * A record is identified only by the unique ID set in the constructor; no fields are read or
	 * written.
	 */
	@Override
	public void readFields(XmlTag xmlTag)
	{
	}

	@Override public void writeFields(XmlTag xmlTag, boolean partial)
	{
	}
	
	@Override public RecordSource getQuery()
	{
		return null;
	}
	
	@Override public String getTagName()
	{
		return "ActiveStaffMember";
	}

	@Override public int getRevision()
	{
		return 118;
	}
}
