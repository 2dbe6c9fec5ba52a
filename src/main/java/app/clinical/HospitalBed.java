/*
 * Persistent hospital bed record that reads and writes its deletion time, name and type UID as XML
 * attributes. It is selectable only while observation mode is enabled.
 */
package app.clinical;

public class HospitalBed extends BaseRecord implements ResultHandler {
   private DateTime deletedTime;
   private String name;
   private String pcTypeUid;

   public HospitalBed() {
      this.deletedTime = null;
      this.name = "";
      this.pcTypeUid = "";
   }

   public void readFields(XmlTag tag) {
      this.deletedTime = tag.getDateTimeAttrLegacy("deleted");
      this.name = tag.getAttributeValue("HospitalBedName");
      this.pcTypeUid = tag.getAttributeValue("HospitalBedPcTypeUid");
   }

   public void writeFields(XmlTag tag, boolean full) {
      tag.setDateTimeAttr("deleted", this.deletedTime);
      tag.setAttribute("HospitalBedName", this.name);
      tag.setAttribute("HospitalBedPcTypeUid", this.pcTypeUid);
   }

   public String getName() {
      return this.name;
   }

   public boolean isSelectable() {
      return ObsMode.isObsEnabled();
   }

   public ClinicalEntity newEmptyInstance() {
      return new HospitalBed();
   }

   /**
    * True once the current time is after the stored deletion time.
    */
   public boolean hasPendingChanges() {
      return DateTime.now().isAfter(this.deletedTime);
   }

   /**
    * Registers the bed's type UID as a key for the reference scanner to ignore.
    */
   public void handleResult(EntityReferenceScanner scanner) {
      scanner.addIgnoredKey(this.pcTypeUid);
   }

   public boolean isOnline() {
      return false;
   }

   public boolean isSynchronised() {
      return false;
   }

   public String getStatusText() {
      return "Hospital Bed";
   }

   public int getValue() {
      return 208;
   }

   public String getTagName() {
      return "HospitalBed";
   }

   public int getRevision() {
      return 81;
   }
}
