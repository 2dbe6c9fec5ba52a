/*
 * Supplies the A&E consultation field title for investigations, ignoring the value: localized "I"
 * in short form, "Investigation" in long form, and code 13.
 */
package app.clinical;

public final class AeInvestigationTitle extends DurationFormat {
    protected AeInvestigationTitle() {
        super();
    }

    @Override
    public String formatShort(long value) {
        return Localizer.translateInContext("I", "Consultation field title (A&E): Abbreviation of 'Investigation'");
    }

    @Override
    public String formatLong(long value) {
        return Localizer.translateInContext("Investigation", "Consultation field title (A&E)");
    }

    @Override
    public short getCode() {
        return 13;
    }
}
