/*
 * A menu item that opens the MessagesScreen and shows a badge counting the foreground patient's
 * active tasks that have unseen updates.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * The command for navigating to the messages screen.
 */
public class MessagesScreen2 extends ScreenMenuItem {
    /**
     * Constructor.
     */
    public MessagesScreen2() {
        super(true);
        setName("Messages");
    }

    @Override
    public int getBadgeCount() {
        // A task counts when its updates with seen state outnumber its update count. For example,
        // 5 such updates against a count of 3 adds one to the total.
        ArrayList<ClinicalTask> messageTasks = (ArrayList<ClinicalTask>) Session.getForegroundPatient().getActiveTasks(false);
        int messageNotifications = 0;

        int size = messageTasks.size();
        for (int i = 0; i < size; i++) {
            ClinicalTask task = messageTasks.get(i);

            int updateCount = task.getUpdateCount();

            if (task.getUpdatesWithSeen().size() > updateCount) {
                messageNotifications++;
            }
        }

        // With no counted tasks the badge count is -1 rather than 0.
        if (messageNotifications == 0) {
            return -1;
        }
        return messageNotifications;
    }

    @Override
    public Screen createScreen() {
        return new MessagesScreen();
    }

    @Override
    public String getIdentifier() {
        return "pat_messages";
    }

    @Override
    public int getActionType() {
        return 35;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public boolean hasBadge() {
        return true;
    }
}
