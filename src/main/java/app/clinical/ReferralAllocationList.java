/*
 * Filter for referral allocations. Entries are sorted by start date, ended allocations are dropped
 * and the date window is checked against the start date. The diagnosis, active and episode checks
 * always pass.
 */
package app.clinical;

public final class ReferralAllocationList extends BaseRecordFilter<ReferralAllocation> {
	@Override
	public boolean hasCustomFilter() {
		return isFilterOne();
	}

	@Override
	protected void prepareEntries(SmartList<ReferralAllocation> all) {
		all.sortBy(ReferralAllocation.dtStartFunction);
	}

	@Override
	protected boolean matchesCareSetting(ReferralAllocation ra) {
		// Below 0 keeps all allocations, 0 keeps those owned by the current organisation and 1
		// keeps the others. Any other value, such as 2, is reported and the allocation is kept.
		long locationFilter = getLocation();
		if (locationFilter < 0) {
			return true;
		} else if (locationFilter == 0) {
			return ra.isOwnedByCurrentOrg();
		} else if (locationFilter == 1) {
			return !ra.isOwnedByCurrentOrg();
		} else {
			AppLogger.reportMessage("Unexpected locationFilter " + locationFilter);
			return true;
		}
	}

	@Override
	protected boolean matchesRecord(ReferralAllocation ra, Patient patient) {
		// The base checks run first; after them, only allocations with no end match.
		if (!super.matchesRecord(ra, patient)) {
			return false;
		}
		return !ra.hasEnd();
	}

	@Override
	protected boolean matchesDateRange(ReferralAllocation ra) {
		return matchesTimeWindow(ra.getDtStart());
	}

	@Override
	public String getTagName() {
		return "ReferralAllocations";
	}

	@Override
	protected boolean matchesDiagnosis(ReferralAllocation ra) {
		return true;
	}

	@Override
	protected boolean matchesActive(ReferralAllocation ra) {
		return true;
	}

	@Override
	protected boolean matchesEpisode(ReferralAllocation ra) {
		return true;
	}
}
