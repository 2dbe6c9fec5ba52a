/*
 * Consultation field title for code 15, giving the localized full title or its one-letter
 * abbreviation; the duration argument is ignored.
 */
package app.clinical;

public final class TcmAnalysisField extends DurationFormat {

   protected TcmAnalysisField() {}
   @Override public String formatLong (final long duration) { return Localizer.translateInContext("TCM Analysis", "Consultation field title");              }
   @Override public short getCode() { return 15; }
   @Override public String formatShort(final long duration) { return Localizer.translateInContext("A", "Consultation field title: Abbreviation of 'TCM Analysis'"); }
}
