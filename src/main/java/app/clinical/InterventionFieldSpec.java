/*
 * Supplies a consultation field title for code 8, translated as "Intervention" in long form and
 * "I" in short form; the value passed in is ignored.
 */
package app.clinical;

public final class InterventionFieldSpec extends DurationFormat {

    @Override
    public short getCode() {
        return 8;
    }


    @Override
    public String formatLong(long value) {
        return Localizer.translateInContext(
                "Intervention",
                "Consultation field title");
    }


    @Override
    public String formatShort(long value) {
        return Localizer.translateInContext(
                "I",
                "Consultation field title: " + "Abbreviation of 'Intervention'");
    }
}
