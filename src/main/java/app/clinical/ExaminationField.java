/*
 * Supplies the translated short and long titles for the Examination consultation field under code
 * 11; both formats ignore the duration argument.
 */
package app.clinical;

public final class ExaminationField extends DurationFormat {
  protected ExaminationField() {}

  @Override
  public String formatShort(final long durationSeconds) {
    return Localizer.translateInContext("E", "Consultation field title (A&E): Abbreviation of 'Examination'");
  }

  @Override
  public String formatLong(final long durationSeconds) {
    return Localizer.translateInContext("Examination", "Consultation field title (A&E)");
  }

  @Override
  public short getCode() {
    return 11;
  }
}
