/*
 * Maps a numeric booking failure code to text for the user. A few known codes get fixed translated
 * messages. Code 5 and codes above 1000 fall back to the caller's default. Any other code is
 * logged as a warning and yields an empty string.
 */
package app.clinical;

public class BookingErrorMessages {

   public static String messageForCode(long code, String defaultMessage) {
      if (code == 5L) {
         return defaultMessage;
      } else if (code == 53L) {
         return Localizer.translateSimple("The appointment has not been booked because you have reached the limit of pending appointments.");
      } else if (code == 7L) {
         return Localizer.translateSimple("The appointment has not been booked because you have reached the limit of future appointments.");
      } else if (code == 1115L //
            ||
            code == 1103L) {
         return Localizer.translateSimple("Someone else has already booked this appointment.");
      } else if (code > 1000) {
         return defaultMessage;
      } else {
         Logger.logWarning("Unexpected code: " + code);
         return "";
      }
   }
}
