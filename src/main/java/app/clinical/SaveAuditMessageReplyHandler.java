/*
 * Handles the server's reply to saving an audit entry. The reply is valid only when its UniqueId
 * matches the entry's, and reading it deletes the local entry.
 */
package app.clinical;

public final class SaveAuditMessageReplyHandler implements ReplyMessage
{
   private AuditMessage auditEntry = null;
   
   public SaveAuditMessageReplyHandler(AuditMessage auditEntry)
   {
      this.auditEntry = auditEntry;
   }

   @Override
   public boolean isValid(XmlTag replyHandler)
   {
      String serverId = replyHandler.getAttributeValue("UniqueId");
      String clientId = auditEntry.getUniqueId();
      
      // A mismatch returns false and is logged with both ids.
      boolean valid = clientId.equals(serverId);
      if(clientId.equals(serverId) == false)
         AppLogger.logInfo("ID received from server ["+serverId+"] is different to ID on client ["+clientId+"]");

      return valid;
   }

   @Override
   public void readXml(XmlTag reply) throws BookingException
   {
      DatabaseService.getInstance().deleteStorable(auditEntry);
   }

   @Override
   public String getTagName()
   {
      return "SaveAuditMessageReply";
   }
}
