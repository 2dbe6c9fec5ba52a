/*
 * Supplies the localized "Medication" consultation field title, a long form and a one-letter
 * abbreviation, under the fixed format code 7.
 */
package app.clinical;

/**
 * <p>Responsible for displaying a medication field label</p>
 */
public final class MedicationField extends DurationFormat {
    protected MedicationField() {
    }

    /**
     * Both format methods ignore hours and return a fixed translated label.
     */
    @Override
    public String formatShort(long hours) {
        String medicationLabelShort = Localizer.translateInContext("M", "Consultation field title: Abbreviation of 'Medication'");

		return(medicationLabelShort);
	}

    @Override
    public String formatLong(long hours) {
        String medicationLabelLong = Localizer.translateInContext("Medication", "Consultation field title");

        return(medicationLabelLong);
    }

    @Override
    public short getCode() {
        return((short)7);
    }
}
