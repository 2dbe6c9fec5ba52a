/*
 * Lists clinical tasks as notifications. getNotifications supplies every task,
 * isNotificationVisible filters them, and each row is a LinkedItemView bound to its entity. A
 * refresh runs TaskUpdateDownloader in fetchRefreshData with the listeners unregistered.
 * onRefreshResult then re-registers them and either redraws the list or shows an error.
 */
package app.clinical;

import java.util.ArrayList;

public class NotificationListScreen extends NotificationsScreen {

	public NotificationListScreen() {
	}

	public static void openAtNotification(Dated notification) {
		// Pops the current screen first, so the new list replaces it instead of stacking on it.
		ScreenRouter.popScreen();
		NotificationsScreen screen = new NotificationListScreen();
		screen.setNotificationToScrollTo(notification);
		ScreenRouter.push(screen);
	}

	public static void openWithFocus(boolean focusOnTasks) {
		ScreenRouter.popScreen();
		Screen screen = new NotificationListScreen();
		ScreenRouter.push(screen);

		// The asynchronous refresh is started only when focusOnTasks is true.
		if (focusOnTasks)
			screen.refreshAsync();
	}

	@Override
	protected void clearNotifications() {
		ArrayList<Dated> notifications = getNotifications();

		// finish is called on every task returned by getNotifications, visible or not.
		for (int i = 0; i < notifications.size(); i++) {
			Dated notification = notifications.get(i);
			notification.finish();
		}
	}

	@Override
	protected SmartList<Dated> getNotifications() {
		return ClinicalTask.getAllTasks();
	}

	@Override
	protected void bindNotification(ViewItem item, Dated linkedEntity) {
		LinkedItemView view = (LinkedItemView) item;
		view.bindLinkedItem(linkedEntity);
	}

	@Override
	public boolean getRefreshable() {
		return true;
	}

	@Override
	protected ViewItem createItemLayout(int itemType) {
		return new LinkedItemView(this);
	}

	@Override
	protected boolean isNotificationVisible(Dated notification) {
		// A Notification2 shows unless it is deleted. A ClinicalTask needs pending changes and a
		// type id known to ReplyCodes. Any other type stays hidden.
		if (notification instanceof Notification2) {
			Notification2 not2 = (Notification2) notification;
			return !not2.isDeleted();
		}
		if (notification instanceof ClinicalTask) {
			ClinicalTask task = (ClinicalTask) notification;
			if (!task.hasPendingChanges())
				return false;
			long taskTypeId = task.getTaskTypeId();
			return ReplyCodes.isKnownCode(taskTypeId);
		}
		return false;
	}

	@Override
	public Object fetchRefreshData() {
		// Listeners stay off while the download runs; onRefreshResult turns them back on.
		unregisterListeners();
		TaskUpdateDownloader task = new TaskUpdateDownloader(false);
		int numberWaiting = task.run();
		// Success means the downloader reported zero items waiting.
		return numberWaiting == 0;
	}

	@Override
	public void onRefreshResult(Object result) {
		registerListeners();

		boolean success = (Boolean) result;
		if (success) {
			refreshItems();
		} else {
			String title = "There was an error refreshing the screen. Please check you are online and try again.";
			Dialogs.showError(title);
		}
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// Runs ClinicalTask.notifyAllTasks each time this hook fires.
		ClinicalTask.notifyAllTasks();
	}

}
