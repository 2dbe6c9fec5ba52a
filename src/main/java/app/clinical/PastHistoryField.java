/*
 * Supplies the localised short and long titles of one consultation field, identified by code 6.
 */
package app.clinical;

/**
 * Provides the titles of the Past History consultation field.
 */

public final class PastHistoryField extends DurationFormat
{
    protected PastHistoryField()
    {
    }

    @Override
    public String formatShort(long index)
    {
        // The index is ignored; the second argument gives translators context.
        return Localizer.translateInContext("PH", "Consultation field title: Abbreviation of 'Past History'");
    }

    @Override
    public String formatLong(long index)
    {
        return Localizer.translateInContext("Past History", "Consultation field title");
    }

    @Override
    public short getCode()
    {
        return 6;
    }
}
