/*
 * Holds one allocation of a team to a patient's referral, read from and written to XML attributes,
 * and builds the display rows for it. findReferral matches the stored referral id against the
 * patient's referrals, and getStaffAllocations filters the patient's appointments by this
 * allocation's own unique id. getItems uses the first to build a three-entry summary and
 * getNestedItems uses the second to build one row per staff allocation. getNestedItems also
 * rebuilds the formats list, so formats always matches the rows of the latest call.
 */
package app.clinical;

import java.util.ArrayList;

public final class ReferralAllocation extends ClinicalEntity implements ItemDetail{

	/**
	 * Orders allocations by start date; dtStart is empty until readFields has run.
	 */
	public static final SortKeyComparator<ReferralAllocation> dtStartFunction = new SortKeyComparator<ReferralAllocation>() {
		@Override
		public DateTime primaryKey(final ReferralAllocation itemToKey) {
			return itemToKey.getDtStart();
		}
	};

	/**
	 * Matched exactly against Referral.getUniqueId in findReferral.
	 */
	private String referralUniqueId = "";
	private String teamName = "";
	private DateTime dtStart = DateTime.empty();
	private DateTime dtEnd = DateTime.empty();
	private String organisationId = "";
	private DateTime dtCreated = DateTime.empty();
	/**
	 * Holds one format string per nested row and is replaced with a new list on each
	 * getNestedItems call.
	 */
	private SmartList<String> formats = new SmartList<String>();

	public DateTime getDtStart(){
		return dtStart;
	}

	public boolean hasEnd(){
		return !dtEnd.isEmpty();
	}

	// Used to determine if the referral is currently owned by the logged in organisation.
	public boolean isOwnedByCurrentOrg(){
		// An empty organisationId matches only an identifier that is also empty.
		String currentOrgUid = AppState.getUserProfile().getIdentifier();
		return currentOrgUid.equals(organisationId);
	}

	// Determine the referral that is associated with this allocation.
	private Referral findReferral(final ClinicalNode patient){
		ArrayList<Referral> referrals = patient.getReferrals();
		int count = referrals.size();
		// Returns the first referral whose id equals referralUniqueId, or null when none does,
		// including when the patient has no referrals.
		for (int i = 0; i < count; i++){
			Referral referral = referrals.get(i);

			String referId = referral.getUniqueId();
			if (referId.equals(referralUniqueId)){
				return referral;
			}
		}
		return null;
	}

	// Get the staff allocations associated with this allocation of team to patient.
	public SmartList<ReferralAllocationStaff> getStaffAllocations(final ClinicalNode patient){
		SmartList<ReferralAllocationStaff> returnVal = new SmartList<ReferralAllocationStaff>();

		// Keeps the entries whose referral allocation id equals this entity's unique id, in the
		// patient's list order.
		ArrayList<ReferralAllocationStaff> staffAllocations = patient.getAppointments();
		int count = staffAllocations.size();
		for (int i = 0; i < count; i++){
			ReferralAllocationStaff staffAllocation = staffAllocations.get(i);

			String recordId = staffAllocation.getReferralAllocationUniqueId();
			if (getUniqueId().equals(recordId)){
				returnVal.add(staffAllocation);
			}
		}

		return returnVal;
	}

	@Override
	public ReferralAllocation newEmptyInstance(){
		return new ReferralAllocation();
	}

	@Override
	public void readFields(final XmlTag reader){
		this.referralUniqueId = reader.getAttributeValue("ReferralUniqueId");
		this.teamName = reader.getAttributeValue("TeamName");
		this.dtStart = reader.getDateTimeAttrLegacy("Start");
		this.dtEnd = reader.getDateTimeAttrLegacy("End");
		this.organisationId = reader.getAttributeValue("OrganisationId");
		this.dtCreated = reader.getDateTimeAttrLegacy("Created");
	}

	@Override
	public DateTime getDtEvent(){
		return dtStart;
	}
	
	@Override
	public DateTime getDtEventCreation() {
		return dtCreated;
	}

	@Override
	public boolean getShouldBeDisplayed(){
		return true;
	}

	@Override
	public String getTypeDescription(){
		return "Referral Allocation";
	}

	@Override
	public SmartList<String> getItems(final Patient patient){

		SmartList<String> items = new SmartList<String>();

		// Determine the referral field.
		Referral referral = findReferral(patient);
		// A referral that cannot be found is shown as Unknown rather than failing.
		String referralValue = referral != null ? DateTime.formatDate(referral.getDateRef()) : "Unknown";

		items.add("Team: " + teamName);
		items.add("Referral: " + referralValue);
		// The third entry is always added, blank when there is no end date, so the summary always
		// has three entries.
		if (hasEnd()){
			items.add("End: " + DateTime.formatDate(dtEnd));
		} else {
			items.add("");
		}

		return items;
	}

	@Override
	public void writeFields(final XmlTag writer, final boolean saveState){
		writer.setAttribute("ReferralUniqueId", referralUniqueId);
		writer.setAttribute("TeamName", teamName);
		writer.setDateTimeAttr("Start", dtStart);
		writer.setDateTimeAttr("End", dtEnd);
		writer.setAttribute("OrganisationId", organisationId);
		writer.setDateTimeAttr("Created", dtCreated);
	}

	@Override
	public String getTagName(){
		return "ReferralAllocation";
	}

	@Override
	public short getIcon(){
		return (short)38;
	}

	@Override
	public Event getEvent(){
		return null;
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(final Patient patient){

		SmartList<SmartList<String>> returnVal = new SmartList<SmartList<String>>();

		// The list is reset before the rows are built so that its entries line up one-to-one with
		// the rows returned. For example, two staff allocations give two rows and two format
		// strings.
		formats = new SmartList<String>();
		SmartList<ReferralAllocationStaff> nestedItems = getStaffAllocations(patient);

		// Rows follow staff start order, not the patient's list order.
		nestedItems.sortBy(ReferralAllocationStaff.startKey);
		int count = nestedItems.size();
		for (int i = 0; i < count; i++){
			ReferralAllocationStaff allocation = nestedItems.get(i);

			DateTime start = allocation.getStart();
			DateTime end = allocation.getEnd();
			String staffName = allocation.getStaffMember();
			String startText = "Start: " + DateTime.formatDate(start);
			SmartList<String> nestedRow = new SmartList<String>();
			nestedRow.add("Staff Member: " + staffName);
			nestedRow.add(startText);

			if (end.isEmpty()){
				nestedRow.add("");
			} else {
				// End is shown with date and time, while Start is shown with the date only.
				nestedRow.add("End: " + DateTime.formatDateTime(end));
			}
			returnVal.add(nestedRow);
			formats.add("%2;%1;%1");
		}

		return returnVal;

	}

}
