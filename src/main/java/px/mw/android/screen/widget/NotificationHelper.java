/*
 * Static helpers that build and post system notifications. createBuilder sets the channel, text,
 * icon, color, cancel behaviour, progress and tap intent. buildNotification turns that builder
 * into a Notification, and postNotification hands it to the NotificationManager under an id.
 * showNotification and showNotificationFromResources chain these steps with the app icon and
 * primary color, while nextId hands out ids from a shared counter.
 */
package px.mw.android.screen.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

import px.mw.android.aihealth.patient.chnlive.production.R;

public final class NotificationHelper
{
    // ---- properties ----
    private static final AtomicInteger idGenerator = new AtomicInteger (1000);

    // ---- public methods ----
    public static int nextId ()
    {
        return idGenerator.incrementAndGet ();
    }

    public static Notification buildNotification (Context context, String title, String description,
                                                 int smallIconResId, int colorId, boolean indeterminate,
                                                 PendingIntent contentIntent, boolean autoCancel)
    {
        Notification.Builder builder = createBuilder (context, title, description, smallIconResId, colorId, indeterminate,
                contentIntent, autoCancel);
        return builder.build ();
    }

    public static Notification.Builder createBuilder (Context context, String title, String description,
                                                      int smallIconResId, int colorId, boolean indeterminate,
                                                      PendingIntent contentIntent, boolean autoCancel)
    {
        Notification.Builder builder = new Notification.Builder (context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Android O on, the notification goes on the app's default channel, which
            // PxApplication creates at start.
            builder.setChannelId (context.getString (R.string.notification_channel_id_default));
        }
        builder.setContentTitle (title);
        builder.setContentText (description);
        builder.setSmallIcon (smallIconResId);
        // setColor runs only on API levels above LOLLIPOP, that is 22 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor (context.getResources ().getColor (colorId));
        }
        if (autoCancel)
        {
            builder.setAutoCancel (true);
        }
        else
        {
            // A notification that doesn't cancel on tap is also made ongoing, so the user can't
            // swipe it away either.
            builder.setAutoCancel (false);
            builder.setOngoing (true);
        }

        if (indeterminate)
        {
            // Max and progress of 0 with indeterminate set show an animated bar with no fixed
            // value.
            builder.setProgress (0, 0, true);
        }

        // Without an intent, tapping the notification opens nothing.
        if (contentIntent != null)
        {
            builder.setContentIntent (contentIntent);
        }

        return builder;
    }

    public static void postNotification (Context context, Notification theNotification, int notificationId)
    {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        mNotifyMgr.notify (notificationId, theNotification);
    }

    public static void showNotificationFromResources (Context context, int titleResId, int textResId,
                                                      int notificationId,
                                                      boolean autoCancel)
    {
        String notificationTitle = context.getString (titleResId);
        String notificationText = context.getString (textResId);
        showNotification (context, notificationTitle, notificationText, notificationId, autoCancel);
    }

    public static void showNotification (Context context, String title, String description,
                                         int notificationId,
                                         boolean autoCancel)
    {
        // Uses a fixed status-bar icon and the app's primary color, with no progress bar and no
        // tap intent.
        Notification notification = buildNotification (context, title, description, R.drawable.statusbar_phoenix,
                R.color.app_primary, false, null, autoCancel);
        postNotification (context, notification, notificationId);
    }
}
