/*
 * Holds the details of one reminder entry: its ReminderType outcome, start and end times, title,
 * level and label. All are set once in the constructor and read only through getters.
 */
package app.clinical;

import app.clinical.ReminderManager.ReminderType;

public class EntryDetails {
	private ReminderType outcome = null;
	private DateTime startTime = null;
	private DateTime endTime = null;
	private String title = null;
	/**
	 * The default of 1 is always replaced by the constructor's argument.
	 */
	private int level = 1;
	private String label = null;

	public EntryDetails(ReminderType outcome, DateTime startTime, DateTime endTime, String title, int level, String label) {
		this.outcome = outcome;
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.level = level;
		this.label = label;
	}

	public String getTitle() {
		return title;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public String getLabel() {
		return label;
	}

	public int getLevel() {
		return level;
	}

	public ReminderType getOutcome() {
		return outcome;
	}
}
