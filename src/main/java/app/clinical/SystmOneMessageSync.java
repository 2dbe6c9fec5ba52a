/*
 * A refresh table for FlashMessage entities fetched for the current staff member, allowed only
 * outside the patient app. Incoming messages become notifications before they are saved.
 * filterRefreshables always yields an empty list, and mergeRefreshables keeps only the first list.
 */
package app.clinical;

public final class SystmOneMessageSync extends IndexedRefreshTable<FlashMessage>
{
  @Override
  public int saveAndNotify(SmartList<FlashMessage> existingEntities, DateTime since)
  {
    // Notifications are sent before saving, and the save receives null restrictions.
    sendNotifications(existingEntities);

    SmartList<FlashMessage> restrictions = null;
    return saveRefreshables(restrictions, since);
  }

  @Override
  public void sendNotifications(SmartList<FlashMessage> refreshables)
  {
    // Expired messages are skipped. Each remaining message text is HTML-encoded before it becomes
    // a notification, and all of them are saved in one call, even when none remain.
    if (CollectionUtils.isNullOrEmpty(refreshables))
    {
      return; // nothing to do
    }

    int itemCount = refreshables.size();
    SmartList<Notification2> notifications = new SmartList<>();
    for (int i = 0; i < itemCount; i++)
    {
      FlashMessage message = refreshables.get(i);
      if (message.isExpired())
      {
        continue;
      }

      Notification2 notification = Notification2.createNew();
      String messageText = message.getMessage();
      messageText = HtmlEntities.encodeHtml(messageText);
      notification.setMessage(messageText);
      notifications.add(notification);
    }

    DatabaseService.getInstance().saveEntities(notifications);
  }

  @Override
  public int getTableId()
  {
    return 49;
  }

  @Override
  public EntityRequest getDataSource()
  {
    String staffId = AppState.getCurrentStaffMember().getUserUniqueId();
    return new StaffLinkRequest(staffId);
  }

  @Override
  public boolean isPermitted()
  {
    // Only runs in the clinical app.
    return AppState.isPatientApp() == false;
  }

  @Override
  public String getProgressMessage()
  {
    return Localizer.translateSimple("Checking for SystmOne messages");
  }

  @Override
  public SmartList<FlashMessage> filterRefreshables(SmartList<FlashMessage> existingEntities, boolean replaceAll)
  {
    return new SmartList<>();
  }

  @Override
  public SmartList<FlashMessage> mergeRefreshables(SmartList<FlashMessage> first, SmartList<FlashMessage> second)
  {
    return first;
  }

  @Override
  public int getTaskId()
  {
    return 235;
  }

  public SystmOneMessageSync()
  {
  }

  public SystmOneMessageSync(boolean enabled)
  {
    setEnabled(enabled);
  }
}
