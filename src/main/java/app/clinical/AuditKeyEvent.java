/*
 * Stores one audit key event as an XML child tag plus its time in milliseconds, and writes both
 * back out in the same shape. readFields and writeFields mirror each other, and applyData and
 * getData route through them via processXml and toRecord. queryByType asks DatabaseService for
 * stored entries using 39, the same number getRevision returns, filtered by event type. Entries
 * are not cached by id and supply no query summary.
 */
package app.clinical;

/**
 * Record holding a single key event tag and the time at which it occurred.
 */
public class AuditKeyEvent extends BaseEntity
{
   //Fields
   private XmlTag event = null;
   /**
    * Stays -1 until readFields or the two-argument constructor sets it.
    */
   private long eventMillis = -1;

   public AuditKeyEvent()
   {
   }

   public static SmartList<AuditKeyEvent> queryByType(int eventType)
   {
      return DatabaseService.getInstance().queryEntities(
            39, eventType);
   }

   @Override
   public void readFields(XmlTag tag)
   {
      // The event is the tag's single child, resolved, and writeFields adds event.resolve() back
      // as that child.
      event = XmlTag.resolveOf(tag.getSingleChild());
      eventMillis = tag.getLong("EventMillis");
   }

   @Override
   public void writeFields(XmlTag tag, boolean isTransmit)
   {
      // event must be set by readFields or the two-argument constructor first, because the
      // no-argument constructor leaves it null.
      tag.addChildTag(event.resolve());
      tag.setLong("EventMillis", eventMillis);
   }

   @Override
   public SmartList<String> getSearchFields()
   {
      return new SmartList<String>();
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
   public ClinicalEntity newEmptyInstance()
   {
      return new AuditKeyEvent();
   }
   
   public AuditKeyEvent(XmlTag event, long eventMillis)
   {
      this.event = event;
      this.eventMillis = eventMillis;
   }
   
   @Override
   public boolean isCachedById()
   {
      return false;
   }
   
   @Override
   public CachedDataSummary getQuery()
   {
      return null;
   }

   @Override
   public String getTagName()
   {
      return "AuditKeyEvent";
   }
   
   @Override
   public int getRevision()
   {
      return 39;
   }
}
