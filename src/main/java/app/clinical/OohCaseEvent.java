/*
 * Holds a case event's creation time, event time, code, notes and priority id, and moves them to
 * and from XML. create builds a new entity marked as new, with notes converted to line-break tags.
 * eventComparator orders events by event time, then by where the code sits in
 * ReadingCodes.getCodes().
 */
package app.clinical;

public final class OohCaseEvent extends ClinicalEntity {

	public static final SortKeyComparator<OohCaseEvent> eventComparator =
		new SortKeyComparator<OohCaseEvent>() {

		@Override
		public Comparable primaryKey(OohCaseEvent e) {
			// The key is the date sort string, then "_", then the code's list index padded with
			// '0' to width 4, so keys of one date compare by list position. A code missing from
			// the list gives index -1.
			String dateSort = e.getDtEvent().toSortString() + "_";
			Integer eventCode = new Integer((int) e.getEventCode());
			String positionIndex = "" + ReadingCodes.getCodes().indexOf(eventCode);
			positionIndex = StringUtils.padString(positionIndex, 4, false, '0');
			return dateSort + positionIndex;
		}
	};

	private DateTime created = null;
	private DateTime dtEvent = null;
	private long eventCode = -1;
	private String notes = null;
	private String priorityUniqueId = null;

	public static OohCaseEvent create(DateTime date, long eventCode, String notes) {
		OohCaseEvent result = new OohCaseEvent();
		result.markNew();
		result.dtEvent = date;
		result.eventCode = eventCode;
		// Newline characters become "<BR>", so the stored notes hold no raw line breaks.
		result.notes = StringUtils.replaceChar(notes, '\n', "<BR>");
		result.created = DateTime.now();
		return result;
	}

	@Override
	public void readFields(XmlTag node) {
		this.created = node.getDateTime("Created");
		this.dtEvent = node.getDateTime("DtEvent");
		this.eventCode = node.getLong("EventCode");
		// The tag name "notes" is lowercase here and in writeFields, and the two must match.
		this.notes = node.getString("notes");
		this.priorityUniqueId = node.getString("PriorityUniqueId");
	}

	@Override
	public void writeFields(XmlTag node, boolean shortFormat) {
		node.setDateTimeIfPresent("Created", this.created);
		node.setDateTimeIfPresent("DtEvent", this.dtEvent);
		node.setLongOffset("EventCode", this.eventCode, -1);
		node.setStringIfNotEmpty("notes", this.notes);
		node.setStringIfNotEmpty("PriorityUniqueId", this.priorityUniqueId);
	}

	public long getEventCode() {
		return eventCode;
	}

	public DateTime getDtEvent() {
		return dtEvent;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new OohCaseEvent();
	}

	@Override
	public String getTagName() {
		return "OohCaseEvent";
	}
}
