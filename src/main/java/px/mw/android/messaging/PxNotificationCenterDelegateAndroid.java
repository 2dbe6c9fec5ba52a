/*
 * Bridges NotificationDispatcher to Android notifications. addItem posts a notification whose tag
 * is encoded from id and parameters, plus a group summary on Android 7.0 and later. Taps and
 * dismissals come back as broadcasts to this receiver, and onReceive forwards them and dispatches
 * by action. reportIssues removes a posted pair by rebuilding the same tags, setSeverity vibrates
 * with a pattern per level, and clear either stops the app or shows the lockout screen.
 */
package px.mw.android.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Random;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.login.PxSLockoutActivity;
import px.mw.android.util.AppContextHelper;

import app.clinical.AppFacade;
import app.clinical.AppState;
import app.clinical.IssueSink;
import app.clinical.Logger;
import app.clinical.NotificationDispatcher;
import app.clinical.SmartList;

public final class PxNotificationCenterDelegateAndroid extends BroadcastReceiver implements IssueSink {

    /**
     * These actions and extra keys are written by createBroadcastIntent and read back in
     * onReceive, so both sides must use the same strings.
     */
    private static final String ACTION_CLICK_NOTIFICATION =
            "px.mw.android.ACTION_CLICK_NOTIFICATION";
    private static final String ACTION_DISMISS_NOTIFICATION =
            "px.mw.android.ACTION_DISMISS_NOTIFICATION";
    private static final String KEY_NOTIFICATION_ID =
            "px.mw.android.NOTIFICATION_ID";
    private static final String KEY_NOTIFICATION_PARAMS =
            "px.mw.android.NOTIFICATION_PARMS";

    /**
     * Builds one high-priority, expandable notification and posts it under the given tag;
     * onlyUseForSummary marks it as the summary of the group named after notificationId.
     */
    private void postNotification(String tag, int notificationId, String message, int resourceId, PendingIntent clickIntent, PendingIntent dismissIntent, boolean onlyUseForSummary) {
        PxApplication app = PxApplication.getInstance();
        Context context = app.getApplicationContext();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(clickIntent);
        notificationBuilder.setContentText(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        // A negative resourceId means no icon was chosen, so a default one is picked by
        // environment.
        if (resourceId < 0) {
            if (AppState.isAirmidEnvironment()) {
                resourceId = R.drawable.statusbar_phoenix;
            } else {
                resourceId = R.mipmap.ic_launcher;
            }
        }

        notificationBuilder.setSmallIcon(resourceId);
        notificationBuilder.setDeleteIntent(dismissIntent);

        //This will make the notification show on screen instead of going directly to the drawer
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        //Group all messages for a particular notification id together
        String key = "" + notificationId;
        // For example, id 7 puts the notification in group "7", where the summary posted by
        // addItem also goes.
        notificationBuilder.setGroup(key);

        if (onlyUseForSummary) {
            notificationBuilder.setGroupSummary(true);
        }

        // Only API levels above Lollipop, that is 22 and later, get the accent colour.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(context.getResources().getColor(R.color.app_primary));
        }

        // From Android 8.0 a notification needs a channel; the default channel id comes from
        // string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = AppContextHelper.getStringById(R.string.notification_channel_id_default);
            notificationBuilder.setChannelId(channelId);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tag plus id -1 identifies the notification, so posting again with the same tag replaces
        // it, and reportIssues cancels it with the same pair.
        notificationManager.notify(tag, -1, notificationBuilder.build());
    }

    /**
     * The intent targets this receiver explicitly. A random request code keeps each PendingIntent
     * distinct, so click and dismiss intents, or two notifications, do not share extras.
     */
    private PendingIntent createBroadcastIntent(String action, int notificationId, SmartList<String> parameters) {
        Context ctx = AppContextHelper.getAppContext();
        Intent i = new Intent(ctx, PxNotificationCenterDelegateAndroid.class);
        i.putExtra(KEY_NOTIFICATION_ID, notificationId);
        i.putStringArrayListExtra(KEY_NOTIFICATION_PARAMS, parameters);
        i.setAction(action);

        return PendingIntent.getBroadcast(ctx, new Random().nextInt(), i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createClickIntent(int notificationId, SmartList<String> parameters) {
        return createBroadcastIntent(ACTION_CLICK_NOTIFICATION, notificationId, parameters);
    }

    private PendingIntent createDismissIntent(int notificationId, SmartList<String> parameters) {
        return createBroadcastIntent(ACTION_DISMISS_NOTIFICATION, notificationId, parameters);
    }

    /**
     * Removes the item and its group summary by rebuilding both tags the way addItem does, with
     * severity in the place of the notification id.
     */
    @Override
    public void reportIssues(int severity, SmartList<String> params) {
        PxApplication app = PxApplication.getInstance();
        Context context = app.getApplicationContext();
        String key = NotificationDispatcher.encodeNotification(severity, params);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(key, -1);
        notificationManager.cancel(severity + "\u00c2\u00acSUMMARY", -1);
    }

    /**
     * Without a signed-in user the app is stopped. Otherwise the lockout screen is started unless
     * the current activity is alive and already the lockout screen.
     */
    @Override
    public void clear() {
        if (AppState.getUserSession().getCurrentUser() == null) {
            AppFacade.stop();
        } else {
            BaseActivity ctx = PxApplication.getCurrentActivity();

            if (!ctx.getIsAlive() || !(ctx instanceof PxSLockoutActivity)) {
                ctx.startActivityReusingExisingInstanceWindingBackStack(PxSLockoutActivity.class);
            }
        }
    }

    @Override
    public void setSeverity(IssueSink.IssueLevel type) {
        long[] pattern;

        // Patterns alternate off and on durations in milliseconds: a warning is two 250 ms pulses,
        // an error two 500 ms pulses with a 250 ms gap.
        switch (type) {
            case WARNING:
                pattern = new long[]{0, 250, 250, 250};
                break;
            case ERROR:
                pattern = new long[]{0, 500, 250, 500};
                break;
            default:
                Logger.logWarning("Unsupported type " + type);
                pattern = null;
                break;
        }

        PxApplication app = PxApplication.getInstance();
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // A repeat index of -1 plays the pattern once.
        v.vibrate(pattern, -1);
    }

    /**
     * The summary reuses the item's click and dismiss intents, so tapping or swiping the summary
     * reports the same id and parameters as the item.
     */
    @Override
    public void addItem(int notificationId, SmartList<String> params, String message, int resourceId) {
        PendingIntent clickIntent = createClickIntent(notificationId, params);
        PendingIntent dismissIntent = createDismissIntent(notificationId, params);

        String tag = NotificationDispatcher.encodeNotification(notificationId, params);

        postNotification(tag, notificationId, message, resourceId, clickIntent, dismissIntent, false);

        // Group summaries are only posted on Android 7.0 (API 24) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Post a summary notification that groups the individual notifications
            String summaryTag = notificationId + "\u00c2\u00acSUMMARY";
            PxApplication app = PxApplication.getInstance();
            Context context = app.getApplicationContext();
            String summaryText = context.getString(R.string.pxnotifications_delegate_summary_message);
            postNotification(summaryTag, notificationId, summaryText, resourceId, clickIntent, dismissIntent, true);
        }
    }

    /**
     * Every broadcast that carries an id is forwarded first; clicks then go to handleNotification
     * and dismissals to handleMessageAction.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, -1);

        // -1 is the default when the extra is absent, so such broadcasts are dropped.
        if (notificationId == -1) {
            Logger.log("Received a notification without a notification id. Going to ignore.");
            return;
        }

        ArrayList<String> rawParams = intent.getStringArrayListExtra(KEY_NOTIFICATION_PARAMS);

        // A missing parameter list is only logged; processing goes on with that list passed to
        // SmartList.
        if (rawParams == null) {
            Logger.log("Action: " + action);
            Logger.log("Notification id: " + notificationId);
        }

        SmartList<String> params = new SmartList<String>(rawParams);

        NotificationDispatcher.forwardNotification(notificationId, params);

        if (action.equals(ACTION_CLICK_NOTIFICATION)) {
            NotificationDispatcher.handleNotification(notificationId, params);
        } else if (action.equals(ACTION_DISMISS_NOTIFICATION)) {
            NotificationDispatcher.handleMessageAction(notificationId, params);
        } else {
            Logger.logWarning("Unknown action " + action);
        }
    }

}
