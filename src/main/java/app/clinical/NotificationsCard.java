/*
 * A home-screen card showing up to two clinical tasks whose seen flag is false. createLayout
 * builds two fixed NotificationItemView rows. refreshRows filters and date-sorts the tasks, takes
 * the first two, fills the rows, and hides the whole card when there are none. init registers for
 * entity updates on two entity codes and uninit removes them; every update reruns refreshRows on
 * the UI thread.
 */
package app.clinical;

import java.util.ArrayList;

public final class NotificationsCard extends AbstractCompoundWidget
  implements StorableListener
{
  private LayoutContainer notificationRows = null;

  public NotificationsCard(Screen screen){
    super(screen);
    initLayout();
  }

  private void refreshRows(){
    final SmartList<Dated> tasks = SmartList.filterEquals(ClinicalTask.getAllTasks(), Boolean.FALSE, Dated.SEEN_FILTER);
    tasks.sortAndMaybeReverse(Dated.DATE_ORDER, true);
    // Only two rows exist, so this count must match the loop in createLayout.
    final SmartList<Dated> latest = tasks.head(2);
    if (latest.isEmpty()){
      setVisible(false);
    }
    else{
      setVisible(true);
      final ArrayList rows = notificationRows.getChildren();
      for (int i = 0; i < rows.size(); ++i){
        final NotificationItemView row = (NotificationItemView)rows.get(i);
        // getOrNull gives the second row null when only one task is left.
        row.setNotification(latest.getOrNull(i));
      }
    }
  }

  @Override
  protected ActionContainer createLayout(Screen screen){
    final LayoutContainer card = HomeScreen.buildHeaderCard(screen, "New Notifications", "pat_notifications");
    notificationRows = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    // Exactly two rows are built, one for each task that head(2) can return.
    for(int i = 0; i < 2; ++i){
      final NotificationItemView notificationItem = new NotificationItemView(screen);
      notificationRows.addChild(notificationItem);
    }
    card.addChild(notificationRows);
    return card;
  }

  @Override
  public void init(){
    super.init();
    refreshRows();
    DatabaseService.getInstance().addEntityListener(this, 5);
    DatabaseService.getInstance().addEntityListener(this, 37);
  }

  @Override
  public void uninit(){
    super.uninit();
    DatabaseService.getInstance().removeEntityListener(this, 5);
    DatabaseService.getInstance().removeEntityListener(this, 37);
  }

  @Override
  public void storablesUpdated(SmartList<? extends Storable> updated){
    refreshRows();
  }

  @Override
  public boolean mustNotifyOnUiThread(){
    return true;
  }
}
