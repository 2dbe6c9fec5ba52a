package app.clinical;

/**
 * A referral entry stored under the "Referral" tag. Only the description is shown to the user; the
 * other fields are carried through read and write.
 */
public class Referral extends ClinicalEntry implements ItemDetail, LabelledCode
{
   private String description = "";
   private String primaryCtv3UniqueId = null;
   private DateTime endDate = null;
   private String recAt = null;
   private String servOff = null;
   private String urgency = null;
   private String source = null;
   private DateTime dateRef = null;
   private String primReas = null;
   private String outcome= null;
   private String refStatus = null;

   public DateTime getDateRef()
   {
      return dateRef;
   }

   /**
    * Loads the data for this item from its tag.
    */
   @Override
   public void readFields(XmlTag tag)
   {
      this.description = tag.getAttributeValue("Description");
      this.primaryCtv3UniqueId = tag.getAttributeValue("PrimaryCTV3UniqueId");
      // EndDate and DRef use different date readers. Changing one to match the other changes how
      // that attribute is parsed.
      this.endDate = tag.getDateTimeAttrLegacy("EndDate");
      this.recAt = tag.getAttributeValue("RecAt");
      this.servOff = tag.getAttributeValue("ServOff");
      this.urgency = tag.getAttributeValue("Urgency");
      this.source = tag.getAttributeValue("Source");
      this.dateRef = tag.getDateTimeLegacy("DRef");
      this.primReas = tag.getAttributeValue("PrimReas");
      this.outcome = tag.getAttributeValue("Outcome");
      this.refStatus = tag.getAttributeValue("RefStatus");
   }


   /**
    * Returns the list of details to display for this item.
    */
   @Override
   public SmartList<String> getItems(Patient style)
   {
      SmartList<String> details = new SmartList<String>();
      
      // Only the description is displayed. An empty description still gives one row.
      details.add(Localizer.formatObject("Incoming referral - {0}", this.description));

      
      return details;

   }

   /**
    * Writes the data for this entity back to an XmlTag.
    */
   @Override
   public void writeFields(XmlTag tag, boolean forEncryption)
   {

      tag.setAttribute("Description", this.description);
      
      // PrimaryCTV3UniqueId is skipped when empty. The other strings are skipped only when null,
      // so an empty value is still written for them.
      tag.setStringIfNotEmpty("PrimaryCTV3UniqueId", primaryCtv3UniqueId);
      tag.setDateTimeIfPresent("EndDate", this.endDate);
      tag.setStringIfNotNull("RecAt",this.recAt);
      tag.setStringIfNotNull("ServOff",this.servOff);
      tag.setStringIfNotNull("Urgency",this.urgency);
      tag.setStringIfNotNull("Source",this.source);
      tag.setDateTimeIfPresent("DRef", this.dateRef);
      tag.setStringIfNotNull("PrimReas", this.primReas);
      tag.setStringIfNotNull("Outcome", this.outcome);
      tag.setStringIfNotNull("RefStatus", this.refStatus);
   }

   /**
    * Contains the unique tag that will be used to tag this entity when it is converted to Xml.
    */
   @Override
   public String getTagName()
   {
      return "Referral";
   }

   @Override
   public String getTypeDescription()
   {
      return "Referral";
   }

   /**
    * The display name is the unique id, not the description.
    */
   @Override
   public String getDisplayName()
   {
      return this.getUniqueId();
   }

   /**
    * Returns the id of the icon used to display this entity.
    */
   @Override
   public short getIcon()
   {
      return 14;
   }

   /**
    * Should only entities that satisfy this method be displayed?
    * 
    * @return true if and only if this entity is to be displayed
    */
   @Override
   public boolean getShouldBeDisplayed()
   {
      return true;
   }
   
   @Override
   public SmartList<SmartList<String>> getNestedItems(Patient style) {
	   // There are no nested rows. This returns an empty list, never null.
	   return new SmartList<SmartList<String>>();
   }

public String getDescription() {
	return description;
}

/**
 * Returns the value of the code that represents this item, which is its description.
 */
@Override
public String getCodeValue() {
	// The code value and the alternate code both return the description, so they are always equal.
	return this.getDescription();
}

@Override
public ClinicalEntity newEmptyInstance() {

	return new Referral();
}

/**
 * Returns an alternative code for this item, which is its description.
 */
@Override
public String getAlternateCode() {
	return getDescription();
}

/**
 * Returns the unique id of the primary Read (CTV3) code of this referral.
 */
public String getPrimaryCtv3UniqueId() {
	return primaryCtv3UniqueId;
}

/**
 * Referrals have no short code, so callers get null.
 */
@Override
public String getShortCode() {
	return null;
}
}
