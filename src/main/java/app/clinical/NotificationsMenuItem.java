/*
 * A menu item named "Notifications" with action type 10. It opens a new NotificationListScreen
 * each time, and isEnabled always returns true.
 */
package app.clinical;

/**
 * The command for navigating to the notifications list.
 */
public class NotificationsMenuItem extends ScreenMenuItem {
    public NotificationsMenuItem() {
        super(true);
        setName("Notifications");
    }

    @Override
    public Screen createScreen() {
        return new NotificationListScreen();
    }

    @Override
    public int getActionType() {
        return 10;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
