/*
 * Wraps a StaffRole as a cached item sent to the server as a SaveRole message, whose reply
 * SaveRoleReply handles.
 */
package app.clinical;

public class StaffRoleDetail extends CachedDataSummary
{
   private StaffRole role = null;
   
   public StaffRoleDetail(StaffRole role)
   {
      this.role = role;
   }

   @Override
   public ReplyMessage createReplyHandler()
   {
      return new SaveRoleReply();
   }

   @Override
   public String getPatientId()
   {
      // Returns the translated "Staff Member" label in place of a patient id.
      return Localizer.translateSimple("Staff Member");
   }

   @Override
   public XmlTag buildXml()
   {
      // Sends only the unique id, the archived date and the enabled flag.
      XmlTag message = new XmlTag("SaveRole");
      message.setAttribute("UniqueId", this.role.getUniqueId());
      
      message.setDateTimeAttr("ArchivedDate", this.role.getArchivedDate());      
      message.setYesFlag("Enabled", this.role.isEnabled());
      return message;
   }

   @Override
   public BaseEntity getCachedItem()
   {
      return role;
   }

   @Override
   public boolean isNew()
   {
      return false;
   }

}
