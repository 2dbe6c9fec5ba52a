/*
 * Field titles for the presenting complaint, with code 9: the same translated short and long text
 * comes back whatever index is passed.
 */
package app.clinical;

public final class PresentingComplaintTitles extends DurationFormat
{
   protected PresentingComplaintTitles()
   {
   }

   @Override
   public String formatShort(long index)
   {
      // The first argument is the text shown and the second is the translator's context.
      return Localizer.translateInContext("C", "Consultation field title (A&E) for Presenting Complaint: Abbreviation of 'c/o'");
   }

   @Override
   public String formatLong(long index)
   {
      return Localizer.translateInContext("c/o", "Consultation field title (A&E) for Presenting Complaint");
   }

   @Override
   public short getCode()
   {
      return 9;
   }
}
