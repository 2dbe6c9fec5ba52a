/*
 * Record of one report version, holding the linked report's uid and a creation time, both read
 * from and written to XML attributes. findByUid looks it up by key 90. Related entities and
 * records come from findRelated with 91 and 92 against this record's unique id. Pending changes
 * are delegated to the linked report.
 */
package app.clinical;

public class ReportVersionRecord extends RefreshableScreen implements EntityListSource, ScrollPositioner
{
	@Override
	public boolean isOnline()
	{
		return false;
	}
	@Override
	public boolean isSynchronised()
	{
		return true;
	}
	@Override
	public String getStatusText()
	{
		return "ReportVersion";
	}
   
   private String uidReport = "";
   /**
    * Defaults to the moment of construction until readFields replaces it.
    */
   private DateTime dtCreated = DateTime.now();
   
   public static ReportVersionRecord findByUid(String uid)
   {
      DatabaseService ds = DatabaseService.getInstance();
      return (ReportVersionRecord)ds.findEntityByKey(90, uid);
   }
		   
   @Override
   public void readFields(XmlTag tag)
   {
      uidReport = tag.getAttributeValue("UidReport");
      dtCreated = tag.getDateTimeNow("DtCreated");
   }
   
   @Override
   public void writeFields(XmlTag tag, boolean isTransmit)
   {
      tag.setAttribute("UidReport", uidReport);
      tag.setDateTimeAttr("DtCreated", dtCreated);
   }
   
   @Override
   public SmartList<String> getSearchFields()
   {
	   // The unique id is the only searchable field.
	   return SmartList.singleton(getUniqueId());
   }
   
   @Override
   public void applyData(XmlTag xml) {
		processXml(xml);
	}
   
   @Override
   public XmlTag getData() {
  			return toRecord(false);
  		}
   
   @Override
   public SmartList getEntities()
   {
      return DatabaseService.getInstance().findRelated(91, getUniqueId());
   }
   
   @Override
   public SmartList getRecords()
   {
      return DatabaseService.getInstance().findRelated(92, getUniqueId());
   }
   
   @Override
   public boolean hasPendingChanges()
   {
      Report rpt = Report.findByUniqueId(uidReport);
      // False when the linked report cannot be found.
      return rpt != null && rpt.hasPendingChanges();
   }
   
   @Override
   public CachedDataSummary getQuery()
   {
	   return null;
   }

   @Override
   public String getTagName()
   {
      return "ReportVersion";
   }
   
   @Override
   public int getVisibleCount()
	{
	   return 3;
	}
   
   @Override
   public int getRevision()
   {
      return 90;
   }   
}
