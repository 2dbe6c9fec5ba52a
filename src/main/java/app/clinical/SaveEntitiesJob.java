/*
 * Queued save job for one or more entities. buildXml adds each entity's record as a child of a
 * SaveRefreshable tag and also updates the local store. The response handler gets the same list.
 */
package app.clinical;

public class SaveEntitiesJob<T extends BaseEntity & PatientSession>
  extends SummaryBlock
{
  private SmartList<T> entities = null;
  
  public SaveEntitiesJob(T entity)
  {
    this(SmartList.singleton(entity));
  }
  
  public SaveEntitiesJob(SmartList entities)
  {
    this.entities = entities;
  }
  
  @Override
  public boolean isSaveRequired()
  {
    return true;
  }
  
  @Override
  public ResponseHandler createResponseHandler()
  {
    return new RefreshableSaveHandler(this.entities);
  }
  
  @Override
  public String getSummaryText()
  {
    // The summary text comes from the first entity only, cast to a refreshable screen.
    return ((RefreshableScreen)this.entities.first()).getStatusText();
  }
  
  @Override
  public XmlTag buildXml()
  {
    XmlTag root = new XmlTag("SaveRefreshable");
    for (int idx = 0; idx < this.entities.size(); idx++)
    {
      T entity = this.entities.get(idx);
      XmlTag action = entity.toRecord(true);
      root.addChild(action);
    }
    // The local store is updated while the XML is built, not after a reply arrives.
    RecordService.getInstance().updateStorables(this.entities);
    return root;
  }
  
  @Override
  public <E extends BaseEntity> E getEntity()
  {
    int count = this.entities.size();
    // More or fewer than one entity only logs a warning, and the first entity is still returned.
    if (count != 1) {
      Logger.logWarning("Using PxJobQueueRunnable to save a single entity, but I actually have " + count);
    }
    return (E)this.entities.first();
  }
}
