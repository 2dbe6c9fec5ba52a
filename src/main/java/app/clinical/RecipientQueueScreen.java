/*
 * Lists future, editable appointment events in start order, held in the queue set. hideFabButton
 * rebuilds the set from the cache and then subscribes to entity updates, and showFabButton
 * unsubscribes. updateQueue merges each update batch into the set, and the list is then redrawn
 * without a rebuild.
 */
package app.clinical;

public class RecipientQueueScreen extends SearchableListScreen<AppointmentListController> implements StorableListener
{
  // instance fields
  private ExtendedHashSet<AppointmentEvent> queue = null;
  
  // constructors
  
  public RecipientQueueScreen()
  {
    super();
    setTitleFormatted("Recipient Queue");
    setRootScreen(true);
  }
  
  // methods
  
  private void updateQueue(SmartList<? extends Storable> p)
  {  
    AppointmentEvent t = null;
    Storable g;
    // Items that are not AppointmentEvent are skipped. An event that has started or is no longer
    // editable is dropped from the queue.
    for (int i = 0; i < p.size(); i++)
    {
      g = p.get(i);
      if (g instanceof AppointmentEvent)
      {
        t = (AppointmentEvent)g;
        if (t.getStart().isFuture() && t.isEditable())
        {
          // need to explicitly update the element just in case the status changes
          queue.remove(t);
          queue.add(t);
        }
        else
        {
          queue.remove(t);
        }          
      }
    }
  }
  
  private ExtendedHashSet<AppointmentEvent> getQueueItems(boolean fullSearch)
  {
    // The set is built once and reused. A full search discards it and refills it from every cached
    // item.
    if (queue == null || fullSearch)
    { 
      queue = new ExtendedHashSet<AppointmentEvent>();      
      updateQueue(StorableCache.getMjItems());
    }
    return queue;
  }
  
  public static void open()
  {
    ScreenRouter.openScreen(new RecipientQueueScreen());
  }

  private void refreshQueue(boolean p)
  { 
    SmartList<AppointmentEvent> al = getQueueItems(p).toAl();
    al.sortBy(AppointmentEvent.startKey);
    getListAdapter().setItems(al);
  }
  
  
  // overrides
  
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    refreshQueue(true);
    // Subscribing after the rebuild means queue already exists when storablesUpdated first calls
    // updateQueue.
    DatabaseService.getInstance().addEntityListener(this, 33);    
  }
  
  @Override
  protected AppointmentListController createAdapter()
  {
    return new AppointmentListController(this);
  }
  
  @Override
  public void showFabButton()
  {
    super.showFabButton();
    DatabaseService.getInstance().removeEntityListener(this, 33); 
  }
  
  @Override
  public void storablesUpdated(SmartList<? extends Storable> items)
  {
    updateQueue(items);
    refreshQueue(false);
  }

  @Override
  public Object fetchRefreshData()
  {
    // A non-zero result from the download task counts as failure. null is returned either way, so
    // onRefreshResult has nothing to act on.
    if (new AppointmentDownloadTask().run() != 0)
    {
      Dialogs.showLegacyShort("There was an error refreshing the screen. Please check you are online and try again.");
    }        
    return null;
  }

  @Override
  public void onRefreshResult(Object result)
  {
    // empty 
  }
    
  @Override
  public boolean handleUnknownAction(String p)
  {
    return false;
  }
  
  @Override
  public ViewItem createLayout()
  {
    return super.createLayout();
  }  
  
  @Override
  public boolean getRefreshable()
  {
    return true;
  }
  
  @Override
  public boolean mustNotifyOnUiThread()
  {
    return true;
  }

}
