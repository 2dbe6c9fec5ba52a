package app.clinical;

public final class ConsultationFieldLabels extends DurationFormat {

  protected ConsultationFieldLabels() {
  }

  /**
   * A value of 1 gives the SOAP title Subjective, as it gives Objective and Assessment for the
   * other fields. Every other value yields History.
   */
  @Override
  public String formatShort(long value) {
    if (value == 1) {
      return Localizer.translateInContext("S", "Consultation field title: Abbreviation of 'Subjective'");
    }
    return Localizer.translateInContext("H", "Consultation field title: Abbreviation of 'History'");
  }

  @Override
  public String formatLong(long value) {
    if (value == 1) {
      return Localizer.translateInContext("Subjective", "Consultation field title");
    }
    return Localizer.translateInContext("History", "Consultation field title");
  }

  @Override
  public short getCode() {
    return 1;
  }
}
