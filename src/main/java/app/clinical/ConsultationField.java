/*
 * Turns a numeric field value into a translated consultation field title, in short and long form,
 * each with a context note for translators. Value 1 gives the objective title. In the long form, 3
 * and 4 give the four-examinations title, and any other value gives the examination title.
 */
package app.clinical;

public class ConsultationField extends DurationFormat {
	
	protected ConsultationField(){}

	@Override
	public String formatShort(long value) {
		// -- O = Objective
		if (value == 1) return Localizer.translateInContext("O", "Consultation field title: Abbreviation of 'Objective'");
		// Every value other than 1, including 3 and 4, gets the same examination abbreviation.
		return Localizer.translateInContext("E", "Consultation field title: Abbreviation of 'Examination'");
	}
	
	@Override
	public String formatLong(long value) {
		if (value == 1L) {
			return Localizer.translateInContext("Objective", "Consultation field title");
		} else if (value == 3L || value == 4L) {
			return Localizer.translateInContext("Examination (Four Examinations)", "Consultation field title for TCM examinations");
		} else {
			return Localizer.translateInContext("Examination", "Consultation field title");
		}
	}

	@Override
	public short getCode() {
		return 2;
	}
}
