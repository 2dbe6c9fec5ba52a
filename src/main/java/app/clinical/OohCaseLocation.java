/*
 * Patient location record stored as an "OohCasePatientLocation" XML tag with Created and notes
 * attributes and a nested Address child. createdKey sorts locations by creation time.
 */
package app.clinical;

public final class OohCaseLocation extends ClinicalEntity {

   private DateTime    created = null;
   private String   notes = null;
   private AddressDetails address = new AddressDetails();

   public static  final SortKeyComparator<OohCaseLocation> createdKey =
      new SortKeyComparator<OohCaseLocation>() {

      @Override
      public Comparable primaryKey(final OohCaseLocation  entry) {

         return(entry.getCreated());
      }
   };

   public DateTime    getCreated     (  ) { return (created);    }
   @Override public ClinicalEntity newEmptyInstance() { return(new OohCaseLocation()); }
   public AddressDetails getAddress(   ) { return(address); }

   @Override
   public String      getTagName()    { return "OohCasePatientLocation";      }

   @Override
   public void readFields(final XmlTag record) {

      created = record.getDateTimeAttrLegacy("Created");
   	notes    = record.getAttributeValue("notes");
   	// A fresh address replaces the old one before reading, so a tag without an Address child
   	// leaves an empty address instead of the previous one.
   	address  = new AddressDetails();
   	final XmlTag addresRecord = record.getSingleChildNamed("Address");
   	
   	if (addresRecord != null)
   		address.processXml(addresRecord);

   }


   @Override
   public void writeFields(final XmlTag record, boolean summary) {

   	XmlTag sendAddress = address.toRecord(summary);
   	
   	record.setDateTimeAttr("Created", created);
   	// notes is written only when not empty, while the address child is always added.
   	record.setStringIfNotEmpty("notes", notes);
   	record.addChildTag(sendAddress);
   }
}
