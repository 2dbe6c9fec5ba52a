/*
 * Event filter for reminders that adds optional Status and Severity criteria, read from and
 * written to XML attributes. A reminder passes only if the base filter accepts it and both extra
 * checks pass; an unset criterion matches everything.
 */
package app.clinical;

public class RemindersFilter extends EventFilter<Reminder> {

	private Long status = null;
	private Long severity = null;

	/**
	 * Filter severity 3 keeps reminders with severity 2, 1 keeps 1, and 2 keeps 0; an unknown
	 * value is reported but still matches.
	 */
	private boolean matchesSeverity(Reminder reminder) {
		if (severity == null)
			return true;

		long value = reminder.getSeverity();

		// The filter's severity values map onto the reminder's own values in a different order
		if (severity == 0L)
			return true;

		if (severity == 3L)
			return value == 2L;

		if (severity == 1L)
			return value == 1L;

		if (severity == 2L)
			return value == 0L;

		AppLogger.reportMessage("Unexpected severity " + severity);
		return true;
	}

	/**
	 * Status 1 keeps only active reminders; 0 or unset keeps all of them.
	 */
	private boolean matchesStatus(Reminder reminder) {
		if (status == null)
			return true;

		if (status == 0L)
			return true;

		if (status == 1L)
			return reminder.isActive();

		AppLogger.reportMessage("Unexpected status " + status);
		return true;
	}

	@Override
	public void loadFields(XmlTag tag) {
		super.loadFields(tag);

		status = tag.getLongObject("Status");
		severity = tag.getLongObject("Severity");
	}

	@Override
	public void saveFields(XmlTag tag) {
		super.saveFields(tag);
		tag.setLongIfPresent("Status", status);

		tag.setLongIfPresent("Severity", severity);
	}

	@Override
	public String getTagName() {
		return "Reminders";
	}

	/**
	 * A stored 0 counts as custom here even though it matches everything.
	 */
	@Override
	public boolean hasCustomFilter() {
		return status != null || severity != null;
	}

	@Override
	protected boolean matchesRecord(Reminder record, Patient patient) {
		if (!super.matchesRecord(record, patient))
			return false;

		if (!matchesSeverity(record))
			return false;

		if (!matchesStatus(record))
			return false;

		return true;
	}
}
