/*
 * Holds a code with float min and max bounds and the id of an ended event, read from and written
 * to four XML attributes. Missing attributes read as an empty string or 0, so an absent range
 * reads as min 0, max 0.
 */
package app.clinical;

public class PatientNumericBounds extends AbstractEventLink
{
   private String code = "";
   private float min = 0;
   private float max = 0;

   private String eventEndedId = "";
   
   @Override
   public void readFields(XmlTag xmlTag)
   {
      // Only these four attributes are read; readFields does not call the base class's readFields.
      this.code = xmlTag.getAttribute("Code", "");
      this.min = xmlTag.getFloatOr("Min", 0);
      this.max = xmlTag.getFloatOr("Max", 0); 
      this.eventEndedId = xmlTag.getAttribute("EventEndedId", "");
   }

   /**
    * Writes exactly the four attributes readFields reads.
    */
   @Override
   public void writeFields(XmlTag parent, boolean forServer)
   {
      parent.setAttribute("Code", this.code);
      parent.setFloat("Min", this.min); 
      parent.setFloat("Max", this.max);  
      parent.setAttribute("EventEndedId", this.eventEndedId); 
   }

   @Override
   public PatientNumericBounds newEmptyInstance()
   {
      return new PatientNumericBounds();
   }

   public String getEventEndedId()
   {
      return eventEndedId;
   }

   public float getMaxValue()
   {
      return this.max;
   }

   public float getMinValue()
   {
      return this.min;
   }

   public String getCode()
   {
      return code;
   }
   
   @Override
   public String getTagName()
   {
      return "PatientNumericBounds";
   }
}
