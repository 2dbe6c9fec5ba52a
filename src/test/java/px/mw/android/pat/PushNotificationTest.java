package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import app.clinical.ConversationUpdateScreen;
import px.mw.android.pat.screen.arch.PxAppPatActivity;
import px.mw.android.util.PxAndroidMessagingService;

/**
 * Push notifications: a message pushed to the device is shown as a notification
 * on a channel the app created at its start, and pressing it opens the conversation.
 */
@Config(instrumentedPackages = "stubserver")
public class PushNotificationTest extends AppSession.AppTest {

    /** A pushed task notification that names only the task (its update's id is optional) swiped away marks the task seen. */
    @Test
    public void dismissedTaskNotificationMarksTheTaskSeen() throws Exception {
        AppSession.home();
        PxAndroidMessagingService.handleMessageData(Map.of("action", "1", "params", "6002", "body", "Your task has been updated"));
        AppSession.settle();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = null;
        for (Notification each : shadowOf(manager).getAllNotifications()) {
            if ("Your task has been updated".equals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification = each;
            }
        }
        assertNotNull(notification);
        notification.deleteIntent.send();
        // The task the notification named (parameter 0) is marked seen, which reaches the server.
        String seen = "(?s).*<Task [^>]*UniqueId=\"6002\">((?!</Task>).)*TaskStatus=\"Seen\".*";
        assertTrue("task not marked seen", AppSession.waitFor(() -> server.records("Task").matches(seen)));
    }

    @Test
    public void pushedMessageIsShownOnTheAppsChannel() throws Exception {
        Activity home = AppSession.home();
        // A new reply in the seeded conversation (task 6001, update 6101) of the patient's record.
        PxAndroidMessagingService.handleMessageData(Map.of("action", "7", "params", "6001;6101;1001", "body", "You have a new message"));
        AppSession.settle();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The message, and the summary that groups the messages.
        Notification notification = null;
        for (Notification each : shown) {
            if ("You have a new message".equals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification = each;
            }
        }
        assertNotNull(notification);
        assertNotNull("no channel " + notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()));

        notification.contentIntent.send();
        Activity conversation = AppSession.next(home);
        assertEquals(ConversationUpdateScreen.class, ((PxAppPatActivity) conversation).getScreen().getClass());
    }
}
