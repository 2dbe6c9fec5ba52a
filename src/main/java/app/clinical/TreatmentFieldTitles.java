/*
 * Supplies the localized title for code 14: "T" in short form and "Treatment" in long form. Each
 * form ignores its argument and passes a translator context note.
 */
package app.clinical;

final public class TreatmentFieldTitles extends DurationFormat
{
	protected TreatmentFieldTitles()
	{
	}
	@Override
	public String formatShort(long cont)
	{
   		return Localizer.translateInContext("T","Consultation field title (A&E): Abbreviation of 'Treatment'");	 
	}
	@Override
	public String formatLong(long code)
	{
		return Localizer.translateInContext("Treatment","Consultation field title (A&E)");	 
	}
	@Override
	public short getCode()
	{
		return 14;
	}
}
