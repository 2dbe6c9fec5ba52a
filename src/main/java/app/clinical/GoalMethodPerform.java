/*
 * Records that a goal method was performed at an event. It points at the goal method only through
 * its unique id and finds the method in the patient's list when a name is needed. create builds a
 * new linked record, and readFields and writeFields move the id, status and performance through
 * XML. BY_UNIQUE_ID and COMPARATOR let lists of these records be keyed and ordered.
 */
package app.clinical;

public class GoalMethodPerform extends AbstractEventLink
	implements NoteContent {
	// Unique id of the associated goal method:
	private String goalMethodUid = "";
	private long status = 0L;
	private int performance = 0;

	/**
	 * Keys each record by the goal method id it refers to, not by its own id, so several
	 * performances of one method share a key.
	 */
	public static final Mapper<String, GoalMethodPerform> BY_UNIQUE_ID = new Mapper<String, GoalMethodPerform>() {

		@Override
		public String keyOf(GoalMethodPerform item) {
			return item.getGoalMethodUid();
		}
	};

	/**
	 * Orders by event date first and breaks ties on the performance value.
	 */
	public static final SortKeyComparator<GoalMethodPerform> COMPARATOR = new SortKeyComparator<GoalMethodPerform>() {
		@Override
		public Comparable primaryKey(GoalMethodPerform item) {
			return(item.getDtEvent());
		}

		@Override
		public Comparable secondaryKey(GoalMethodPerform item) {
			return(item.getPerformance());
		}
	};

	public GoalMethodPerform() {
	}

	public static GoalMethodPerform create(Event origin, GoalMethod config) {
		GoalMethodPerform result = new GoalMethodPerform();
		result.markNew();
		result.setEvent(origin);
		// Only the goal method's unique id is kept; the method object is looked up again from the
		// patient each time it is needed.
		result.setGoalMethodUid(config.getUniqueId());
		return(result);
	}

	private GoalMethod getGoalMethod() {
		// Can return null when none of the patient's goal methods has goalMethodUid, a case
		// getNameFor turns into an empty name.
		SmartList<GoalMethod> goalMethods = getPatient().getGoalMethods();
		return(ClinicalEntity.findByUniqueId(goalMethodUid, goalMethods));
	}

	@Override
	public void readFields(XmlTag source) {
		// Missing attributes fall back to the id string ffffffffffffffff and to -1 for status and
		// performance; writeFields passes the same id string to setAttributeIfChanged, and
		// NavigationUtils.isValidId rejects it.
		goalMethodUid = source.getAttribute("GoalMethodUid", "ffffffffffffffff");
		status = source.getLongOr("Status", -1L);
		performance = source.getIntOr("Performance", -1);
	}

	@Override
	public String getDisplayText(Patient owner) {
		return(HtmlRenderer.encodeText("Performed"));
	}

	/** Returns the name and the display text as summary lines.
	*/
	@Override
	public SmartList<String> getItems(Patient owner) {
		return(SmartList.of(getNameFor(owner), getDisplayText(owner)));
	}

	@Override
	public void writeFields(XmlTag target, boolean writeAll) {
		target.setAttributeIfChanged("GoalMethodUid", this.goalMethodUid,
			"ffffffffffffffff");
		target.setLong("Status", status);
		target.setInt("Performance", performance);
	}

	@Override
	public String getNameFor(Patient owner) {
		// The name is the note text of the patient's goal method whose id matches goalMethodUid,
		// or empty when no goal method matches.
		GoalMethod goalMethod = getGoalMethod();
		if (goalMethod == null) {
			return("");
		}
		return(HtmlEntities.encodeForDisplay(goalMethod.getNoteText(), true));
	}

	@Override
	public GoalMethodPerform newEmptyInstance() {
		return new GoalMethodPerform();
	}

	public String getGoalMethodUid() {
		return(goalMethodUid);
	}

	@Override
	public short getIcon() {
		return 39;
	}

	public int getPerformance() {
		return(performance);
	}

	public void setGoalMethodUid(String value) {
		goalMethodUid = value;
	}

	public void setPerformance(int value) {
		performance = value;
	}

	@Override
	public String getTagName() {
		return("GoalMethodPerform");
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient owner) { return(null); }

	@Override
	public boolean getShouldBeDisplayed() { return(false); }

	public void setStatus(long value) { status = value; }
}
