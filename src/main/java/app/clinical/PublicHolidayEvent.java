/*
 * Stores a public holiday, with an optional unit, and moves its fields to and from XML.
 * hasPublicHolidayOn looks records up by date string under key 103, the same number getRevision
 * returns. The date string is also this record's search field, so lookup and indexing must produce
 * it the same way. scrollTo processes pending items stored under that revision.
 */
package app.clinical;

import java.util.ArrayList;

public final class PublicHolidayEvent extends BaseRecord implements Summarizable {

	// XML fields
	private String unitUid = "";
	/**
	 * New instances start with today and now. readFields falls back to null for missing dates, and
	 * writeFields skips absent ones through setDateTimeIfPresent.
	 */
	private DateTime dEvent = DateTime.today();
	private String description = "";
	private String staffMemberCreatedByUid = "";
	private DateTime dtCreation = DateTime.now();
	private String staffMemberRemovedByUid = "";
	private DateTime dtRemoved = DateTime.nullDateTime();
	private DateTime dtTouch = DateTime.now();
	private DateTime tStart = DateTime.nullTime();
	private DateTime tEnd = DateTime.nullTime();

	/**
	 * @return true if there are any unit-independent public holidays with the specified date
	 */
	public static boolean hasPublicHolidayOn(DateTime dEvent) {
		String dEventStr = dEvent.toDateString();

		DatabaseService ds = DatabaseService.getInstance();
		ArrayList items = ds.findAllByKey(103, dEventStr);
		for (int i = 0; i < items.size(); i++) {
			PublicHolidayEvent evt = (PublicHolidayEvent) items.get(i);
			// Records that carry a unit UID are skipped. No records, or only unit-specific ones,
			// gives false.
			if (evt.hasNoUnitUid()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void readFields(XmlTag node) {
		this.unitUid = node.getStringOrDefault("UnitUid", "ffffffffffffffff");
		this.dEvent = node.getDateTimeOrDefault("DEvent", null);
		this.description = node.getStringOrDefault("Description", "");
		this.staffMemberCreatedByUid = node.getStringOrDefault("StaffMemberCreatedByUid", "ffffffffffffffff");
		this.dtCreation = node.getDateTimeOrDefault("DtCreation", null);
		this.staffMemberRemovedByUid = node.getStringOrDefault("StaffMemberRemovedByUid", "ffffffffffffffff");
		this.dtRemoved = node.getDateTimeOrDefault("DtRemoved", null);
		this.dtTouch = node.getDateTimeOrDefault("DtTouch", null);
		// TStart and TEnd use getDateTimeOrFallback, unlike the other dates, and default to null
		// times in new instances.
		this.tStart = node.getDateTimeOrFallback("TStart", null);
		this.tEnd = node.getDateTimeOrFallback("TEnd", null);
	}

	@Override
	public void writeFields(XmlTag node, boolean shortFormat) {
		node.setAttributeIfChanged("UnitUid", this.unitUid, "ffffffffffffffff");
		node.setDateTimeIfPresent("DEvent", this.dEvent);
		node.putString("Description", this.description);
		node.setAttributeIfChanged("StaffMemberCreatedByUid", this.staffMemberCreatedByUid, "ffffffffffffffff");
		node.setDateTimeIfPresent("DtCreation", this.dtCreation);
		node.setAttributeIfChanged("StaffMemberRemovedByUid", this.staffMemberRemovedByUid, "ffffffffffffffff");
		node.setDateTimeIfPresent("DtRemoved", this.dtRemoved);
		node.setDateTimeIfPresent("DtTouch", this.dtTouch);
		node.setDateTimeIfPresent("TStart", this.tStart);
		node.setDateTimeIfPresent("TEnd", this.tEnd);
	}

	@Override
	public PublicHolidayEvent newEmptyInstance() {
		return new PublicHolidayEvent();
	}

	@Override
	public int getVisibleCount() {
		return 2;
	}

	public boolean hasNoUnitUid() {
		return ClinicalEntity.isUniqueIdUnset(this.unitUid);
	}

	@Override
	public String getStatusText() {
		return "Public Holiday";
	}

	@Override
	public int getValue() {
		return 10;
	}

	@Override
	public boolean isSelectable() {
		return AppState.isAirmidEnvironment() || AppState.isBrigidMode();
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	/**
	 * Ignores start and rowCount. It fetches pending items for revision 103 and processes them
	 * only when the list is not empty.
	 */
	@Override
	public void scrollTo(int start, int rowCount) {
		DatabaseService db = DatabaseService.getInstance();
		SmartList pendingItems = db.getPendingItems(getRevision());
		if (!CollectionUtils.isNullOrEmpty(pendingItems)) {
			db.processItems(pendingItems);
		}
	}

	@Override
	public boolean isSynchronised() {
		return false;
	}

	@Override
	public boolean hasPendingChanges() {
		return true;
	}

	@Override
	public SmartList<String> getSearchFields() {
		// Uses the same toDateString form as hasPublicHolidayOn, and needs dEvent to be non-null.
		return SmartList.singleton(this.dEvent.toDateString());
	}

	/**
	 * The XML tag is "BankHoliday", not the class name.
	 */
	@Override
	public String getTagName() {
		return "BankHoliday";
	}

	@Override
	public int getRevision() {
		return 103;
	}
}
