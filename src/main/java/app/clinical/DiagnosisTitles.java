package app.clinical;

public final class DiagnosisTitles extends DurationFormat {

	/**
	 * Both methods ignore their argument and return fixed titles. The second string gives
	 * translators the context.
	 */
	@Override
	public String formatShort(long value) {
		return Localizer.translateInContext("D", "Consultation field title (A&E): Abbreviation of 'Diagnosis'");
	}

	@Override
	public String formatLong(long value) {
		return Localizer.translateInContext("Diagnosis", "Consultation field title (A&E)");
	}

	@Override
	public short getCode() {
		return 12;
	}
}
