package app.clinical;

/**
 * The field (or column) type of the consultation 'chief complaint' field.
 */
public final class ChiefComplaintField extends DurationFormat {
	protected ChiefComplaintField() {
	}

	/**
	 * Both formats ignore value and return the localised field title.
	 */
	@Override
	public String formatShort(long value) {
		return Localizer.translateInContext("CC", "Consultation field title: Abbreviation of 'Chief Complaint'");
	}

	@Override
	public String formatLong(long value) {
		return Localizer.translateInContext("Chief Complaint", "Consultation field title");
	}

	@Override
	public short getCode() {
		return 5;
	}
}
