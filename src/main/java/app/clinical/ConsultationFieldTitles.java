/*
 * Supplies the titles of two consultation fields through the DurationFormat methods, so the
 * argument picks a field rather than giving a length of time.
 */
package app.clinical;

public final class ConsultationFieldTitles extends DurationFormat {

  protected ConsultationFieldTitles() {
  }

  @Override
  public String formatShort(long duration) {
    // A value of 1 gives the 'Assessment' title. Every other value, including 0 and negatives,
    // gives 'Diagnosis'.
    if (duration == 1) {
      return Localizer.translateInContext("A", "Consultation field title: Abbreviation of 'Assessment'");
    }
    return Localizer.translateInContext("D", "Consultation field title: Abbreviation of 'Diagnosis'");
  }

  @Override
  public String formatLong(long duration) {
    if (duration == 1) {
      return Localizer.translateInContext("Assessment", "Consultation field title");
    }
    return Localizer.translateInContext("Diagnosis", "Consultation field title");
  }

  @Override
  public short getCode() {
    return 3;
  }
}
