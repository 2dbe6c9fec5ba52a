/*
 * Holds a start and end time as a persisted entity. readFields and writeFields map the times to
 * the DtStart and DtEnd attributes, applyData and getData pass whole records through processXml
 * and toRecord, and getQuery wraps the entity in a send request.
 */
package app.clinical;

public class TravelTime extends BaseEntity
{
   private DateTime startTime = null;
   private DateTime endTime = null;

   @Override
   public void readFields(XmlTag p_xml)
   {
      startTime = p_xml.getDateTimeAttrLegacy("DtStart");
      endTime = p_xml.getDateTimeAttrLegacy("DtEnd");
   }

   @Override
   public void writeFields(XmlTag p_xml, boolean p_writeId)
   {
      p_xml.setDateTimeAttr("DtStart", startTime);
      // The start time is always written, but DtEnd only when an end time is present.
      p_xml.setDateTimeIfPresent("DtEnd", endTime);
   }

   @Override
   public SmartList<String> getSearchFields()
   {
      // The unique identifier is the only searchable field.
      String uniqueId = getIdText();
      SmartList<String> searchFields = new SmartList<String>();
      searchFields.add(uniqueId);
      return searchFields;
   }

   @Override
   public void applyData(XmlTag p_data)
   {
      processXml(p_data);
   }

   @Override
   public XmlTag getData()
   {
      return toRecord(false);
   }

   @Override
   public CachedDataSummary getQuery()
   {
      return new SendTravelTimeRequest(this);
   }

   public DateTime getEndTime()
   {
      return endTime;
   }

   public DateTime getStartTime()
   {
      return startTime;
   }

   public String getIdText()
   {
      return getUniqueId();
   }

   @Override
   public ClinicalEntity newEmptyInstance()
   {
      return new TravelTime();
   }

   @Override
   public String getTagName()
   {
      return "TravelTime";
   }

   @Override
   public int getRevision()
   {
      return 58;
   }

}
