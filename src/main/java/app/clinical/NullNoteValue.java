package app.clinical;

/**
 * Observation that holds only summary text. Its display and note text are empty, it is never
 * valid, and it is never the same as any other observation, itself included.
 */
public class NullNoteValue implements Observation
{
   private String text = "";

   public NullNoteValue(String value)
   {
      text = value;
   }

   /**
    * The summary is taken from the entity view's name.
    */
   public NullNoteValue(EntityView entityView)
   {
      text = entityView.getName();
   }

   /**
    * Not supported for this value; logs an invalid call.
    * @param newValue ignored
    */
   public void setValue(float newValue)
   {
      Logger.logInvalidMethod();
   }

   public String getDisplayText()
   {
      return "";
   }

   public String getSummary()
   {
      return text;
   }

   public String getNoteText()
   {
      return "";
   }

   public void reset()
   {
   }

   public boolean isValid()
   {
      return false;
   }

   /**
    * The value as a float.
    * @return the value, or zero if not available
    */
   public float getValue()
   {
      return 0;
   }

   public String getFormattedValue()
   {
      return null;
   }

   /**
    * Returns false for every argument.
    */
   public boolean sameAs(Observation ov)
   {
      return false;
   }
}
