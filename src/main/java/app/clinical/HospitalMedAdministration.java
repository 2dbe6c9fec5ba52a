/*
 * Holds one administration record: scheduled time, amount, administration type, self-administered
 * flag, batch number, expiry and the id of its schedule. It reads these from XML attributes and
 * writes them back under the tag name HospitalMedAdmin.
 */
package app.clinical;

public final class HospitalMedAdministration extends AbstractEventLink {
   private DateTime scheduledDate = null;
   /**
    * Amount and type start at -1, and the other fields at null or empty, until readFields fills
    * them.
    */
   private double amountAdministered = -1.0D;
   private long adminType = -1L;
   private boolean selfAdmin = false;
   private String batchNumber = null;
   private DateTime expiryDate = null;
   private String scheduleUniqueId = "";

   static {
      StringUtils.rgbColor(0, 128, 0);
      StringUtils.rgbColor(128, 0, 0);
      StringUtils.rgbColor(255, 150, 0);
   }

   public HospitalMedAdministration() {
   }

   @Override
   public void readFields(XmlTag tag) {
      // Each field is overwritten from the tag, so reading a tag replaces every value held before.
      this.scheduledDate = tag.getDateTimeAttrLegacy("DtScheduledAdministration");
      this.amountAdministered = tag.getDouble("AmountAdministered");
      this.adminType = tag.getLong("AdminType");
      this.selfAdmin = tag.getBooleanAttr("SelfAdmin");
      this.batchNumber = tag.getAttributeValue("BatchNumber");
      this.expiryDate = tag.getDateTimeLegacy("DExpiry");
      this.scheduleUniqueId = tag.getAttributeValue("ScheduleUniqueId");
   }

   @Override
   public void writeFields(XmlTag tag, boolean forBackup) {
      tag.setDateTimeAttr("DtScheduledAdministration", this.scheduledDate);
      tag.setDouble("AmountAdministered", this.amountAdministered);
      tag.setLong("AdminType", this.adminType);
      // The flag is written through setYesFlag and read back through getBooleanAttr.
      tag.setYesFlag("SelfAdmin", this.selfAdmin);
      tag.setAttribute("BatchNumber", this.batchNumber);
      tag.setDateTimeAttr("DExpiry", this.expiryDate);
      tag.setAttribute("ScheduleUniqueId", this.scheduleUniqueId);
   }

   @Override
   public ClinicalEntity newEmptyInstance() {
      // The empty instance carries only the default field values.
      return new HospitalMedAdministration();
   }

   @Override
   public String getTagName() {
      return "HospitalMedAdmin";
   }
}
