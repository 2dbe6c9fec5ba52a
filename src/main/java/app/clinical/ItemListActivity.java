/*
 * A notifications screen that loads all Notification2 items and picks each item's view type from
 * the item's own type value. Each item is shown through a PatientRecordScreen built for its type.
 * Clearing goes through Notification2.clearNotifications.
 */
package app.clinical;

/** Screen to view your 'inbox' / 'feed' / information */
public class ItemListActivity extends NotificationsScreen
{
  /** Launches this activity */
  public static void launch()
  {
    ScreenRouter.openScreen(new ItemListActivity());
  }

  @Override
  protected NotificationAdapter createAdapter()
  {
    return new ItemListTypeResolver(this);
  }

  @Override
  protected ViewItem createItemLayout(int itemType)
  {
    return new PatientRecordScreen(this, itemType);
  }

  @Override
  protected void clearNotifications()
  {
    Notification2.clearNotifications();
  }

  @Override
  protected SmartList<Dated> getNotifications()
  {
    return new SmartList<Dated>(Notification2.loadAll());
  }

  /**
   * The cast holds because createItemLayout builds a PatientRecordScreen for every item type.
   */
  @Override
  protected void bindNotification(ViewItem screenItem, Dated notification)
  {
    ((PatientRecordScreen) screenItem).showRecord(notification);
  }

  @Override
  protected boolean isNotificationVisible(Dated notification)
  {
    // Only Notification2 items that are not deleted are shown. Any other Dated is hidden.
    boolean visible = true;
    if (notification instanceof Notification2)
    {
      Notification2 item = (Notification2) notification;
      visible = !item.isDeleted();
    }
    else
    {
      visible = false;
    }

    return visible;
  }

  @Override protected MenuEntry createUnreadToolbarButton()
  {
    return null;
  }

  protected static class ItemListTypeResolver extends NotificationAdapter
  {
    public ItemListTypeResolver(Screen parent)
    {
      super(parent);
    }

    @Override
    public int getItemViewType(Dated model)
    {
      int itemType;
      // A model that is not a Notification2 is logged and falls back to the adapter's default
      // type.
      if (model instanceof Notification2)
      {
        Notification2 item = (Notification2) model;
        itemType = item.getType();
      }
      else
      {
        Logger.logWarning("Unsupported type of item " + ObjectUtils.toSafeString(model));
        itemType = super.getItemViewType(model);
      }

      return itemType;
    }

    @Override public int[] getItemTypes()
    {
      return Notification2.getTypeValues();
    }
  }
}
