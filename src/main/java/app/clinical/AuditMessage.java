/*
 * Holds one audit record of a request and response exchange, tied to a patient id, and maps it to
 * and from XML tag attributes. readFields and writeFields must use the same attribute names,
 * including the lower-case "patientId", or saved records will not load back. applyData feeds new
 * XML through processXml, getData exports with toRecord(false), and getQuery wraps the instance in
 * a SaveAuditMessageTask.
 */
package app.clinical;

public final class AuditMessage extends BaseEntity {

   /**
    * Defaults to the construction time, but readFields replaces it with whatever the "Created"
    * attribute holds.
    */
   private DateTime created = DateTime.now();

   private String patientId = null;

   private String requestUid = null;

   private String requestMessage = null;

   private String responseUid = null;

   private String responseMessage = null;

   @Override
   public void readFields(XmlTag tag) {
      created = tag.getDateTimeAttrLegacy("Created");
      patientId = tag.getAttributeValue("patientId");
      requestUid = tag.getAttributeValue("RequestUid");
      requestMessage = tag.getAttributeValue("RequestMessage");
      responseUid = tag.getAttributeValue("ResponseUid");
      responseMessage = tag.getAttributeValue("ResponseMessage");
   }

   @Override
   public void writeFields(XmlTag tag, boolean exportable) {
      tag.setDateTimeAttr("Created", created);
      tag.setStringIfNotEmpty("patientId", patientId);
      tag.setStringIfNotEmpty("RequestUid", requestUid);
      tag.setStringIfNotEmpty("RequestMessage", requestMessage);
      tag.setStringIfNotEmpty("ResponseUid", responseUid);
      tag.setStringIfNotEmpty("ResponseMessage", responseMessage);
   }

   @Override
   public SmartList<String> getSearchFields() {
      // A new empty list with capacity zero, so audit messages offer no fields for searching.
      return new SmartList<String>(0);
   }

   @Override
   public void applyData(XmlTag newData) {
      processXml(newData);
   }

   @Override
   public XmlTag getData() {
      return toRecord(false);
   }

   @Override
   public CachedDataSummary getQuery() {
      return new SaveAuditMessageTask(this);
   }

   public DateTime getCreated() {
      return created;
   }

   @Override
   public ClinicalEntity newEmptyInstance() {
      return new AuditMessage();
   }

   @Override
   public String getTagName() {
      return "AuditMessage";
   }

   @Override
   public int getRevision() {
      return 63;
   }

}
