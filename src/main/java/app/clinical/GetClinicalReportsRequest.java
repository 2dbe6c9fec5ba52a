/*
 * Requests clinical reports for a set of unique ids and stores what the reply returns. writeFields
 * sends the ids as one comma-separated attribute. readXml records the status and, only when it is
 * 101, saves the reply's joins, definitions, versions and reports to the local database, in that
 * order. Until a reply is read, status is -1 and isSucceeded returns false.
 */
package app.clinical;

public final class GetClinicalReportsRequest extends MessageRequestBase
{
   private boolean succeeded = false;
   private int status = -1;
   private SmartList<String> uniqueIds = null;
   
   public GetClinicalReportsRequest(SmartList<String> uniqueIds)
   {
      this.uniqueIds = uniqueIds;
   }

   @Override
   public String getTagName()
   {
      return "GetClinicalReports";
   }

   @Override
   protected void writeFields(XmlTag request)
   {
      // Ids a and b are sent as "a,b".
      request.setAttribute("UniqueIds", SmartList.join(uniqueIds, ","));
   }

   public int getStatus()
   {
      return this.status;
   }
   
   public boolean isSucceeded()
   {
      return succeeded;
   }

   @Override
   public void readXml(XmlTag reply)
   {
      // Any status other than 101 leaves succeeded false and saves nothing.
      this.status = reply.getInt("Status");
      succeeded = this.status == 101;
      if(succeeded == false)
         return;

      saveJoins(reply.getChildrenNamed("ReportJoin"));
      saveDefinitions(reply.getChildrenNamed("ReportDefinition"));
      saveVersions(reply.getChildrenNamed("ReportVersion"));
      saveReports(reply.getChildrenNamed("Report"));
   }

   @Override
   public boolean isValid(XmlTag reply)
   {
      return true;
   }

   @Override
   public boolean isNew()
   {
      return false;
   }

   /**
    * Each ReportJoin gets its UniqueId attribute set before readFields fills the rest, and each is
    * saved one at a time. The other three savers follow the same pattern for their own types.
    */
   private void saveJoins(SmartList<XmlTag> xmlEntries)
   {
      for(int idx =0; idx < xmlEntries.size(); idx++)
      {
         XmlTag xmlEntry = xmlEntries.get(idx);
         String uniqueId = xmlEntry.getAttributeValue("UniqueId");
         ReportJoin storable = new ReportJoin();
         storable.setUniqueId(uniqueId);
         storable.readFields(xmlEntry);
         DatabaseService.getInstance().saveStorable(storable);
      }
   }
   
   private void saveDefinitions(SmartList<XmlTag> xmlEntries)
   {
      for(int idx =0; idx < xmlEntries.size(); idx++)
      {
         XmlTag xmlEntry = xmlEntries.get(idx);
         String uniqueId = xmlEntry.getAttributeValue("UniqueId");
         ReportDefinition storable = new ReportDefinition();
         storable.setUniqueId(uniqueId);
         storable.readFields(xmlEntry);
         DatabaseService.getInstance().saveStorable(storable);
      }
   }
   
   private void saveVersions(SmartList<XmlTag> xmlEntries)
   {
      for(int idx =0; idx < xmlEntries.size(); idx++)
      {
         XmlTag xmlEntry = xmlEntries.get(idx);
         String uniqueId = xmlEntry.getAttributeValue("UniqueId");
         ReportVersionRecord storable = new ReportVersionRecord();
         storable.setUniqueId(uniqueId);
         storable.readFields(xmlEntry);
         DatabaseService.getInstance().saveStorable(storable);
      }
   }
   
   private void saveReports(SmartList<XmlTag> xmlEntries)
   {
      for(int idx =0; idx < xmlEntries.size(); idx++)
      {
         XmlTag xmlEntry = xmlEntries.get(idx);
         String uniqueId = xmlEntry.getAttributeValue("UniqueId");
         Report storable = new Report();
         storable.setUniqueId(uniqueId);
         storable.readFields(xmlEntry);
         DatabaseService.getInstance().saveStorable(storable);
      }
   }
}
