/*
 * Duration-format entry with code 10 whose short and long forms are fixed, translated titles for
 * the History consultation field; the numeric value passed in is ignored.
 */
package app.clinical;

public final class HistoryTitles extends DurationFormat {
    protected HistoryTitles() {
    }

    public short getCode() {
        return 10;
    }

    public String formatShort(long value) {
        return Localizer.translateInContext("H", "Consultation field title (A&E): Abbreviation of 'History'");
    }

    public String formatLong(long value) {
        return Localizer.translateInContext("History", "Consultation field title (A&E)");
    }
}
