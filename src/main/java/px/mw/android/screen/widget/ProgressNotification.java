/*
 * Shows a task's progress as one system notification that is updated in place. The constructor
 * prepares a Notification.Builder on the progress-indicator channel and keeps it. Updates change
 * that builder and repost it under a single id from NotificationHelper.nextId, so the shade shows
 * one entry that changes. A value of 0 for progress or max switches the bar to indeterminate.
 * dismiss turns the entry into a red, high-priority failure notice, and show resets the progress
 * and removes the notification.
 */
package px.mw.android.screen.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AppContextHelper;

import app.clinical.ProgressCallback;

public final class ProgressNotification implements ProgressCallback
{
    /**
     * Taken once per instance, so every post from this object replaces the same notification.
     */
    private int notificationId = NotificationHelper.nextId ();
    private int progress = 0;
    private int secondaryProgress = 0;
    private boolean indeterminate = true;
    private int smallIconRes = R.drawable.misc_genericdownload;
    private int colorRes = R.color.app_primary;

    private NotificationManager notificationManager = null;
    private Notification.Builder builder = null;

    public ProgressNotification (String title)
    {

        Context context = PxApplication.getInstance ().getApplicationContext ();
        builder = new Notification.Builder (context);
        builder.setSmallIcon (smallIconRes);
        builder.setAutoCancel (false);

        builder.setContentTitle (title);

        // Starts as an indeterminate bar, since progress and max are both 0.
        builder.setProgress (progress, secondaryProgress, indeterminate);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor (context.getResources ().getColor (colorRes));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = AppContextHelper.getStringById (R.string.notification_channel_id_progressindicator);
            builder.setChannelId(channelId);
        }

        notificationManager = (NotificationManager) context.getSystemService (
                Context.NOTIFICATION_SERVICE);
    }

    private void postNotification ()
    {
        notificationManager.notify (notificationId, builder.build ());
    }

    @Override
    public void showMessage (String message)
    {
        builder.setContentText (message);
        postNotification ();
    }

    @Override
    public void setProgress (long progress)
    {
        // The cast keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap.
        this.progress = (int)progress;
        // A progress of 0 switches the bar to indeterminate, and setIndeterminate also clears the
        // stored max.
        if (this.progress == 0)
        {
            setIndeterminate ();
        }
        else
        {
            indeterminate = false;
            builder.setProgress (this.progress, this.progress - this.secondaryProgress, false);
        }

        postNotification ();
    }

    @Override
    public void setMax (long max)
    {
        this.secondaryProgress = (int)max;
        // A max of 0 likewise switches to indeterminate and clears the stored progress too.
        if (secondaryProgress == 0)
        {
            setIndeterminate ();
        }
        else
        {
            indeterminate = false;
            builder.setProgress (this.progress, this.progress - this.secondaryProgress, false);
        }

        postNotification ();
    }

    @Override
    public void cancel ()
    {
        // Re-applies the icon and color stored in the fields, which dismiss leaves unchanged, so
        // its error icon and red color are replaced before reposting.
        setIconAndColor (smallIconRes, colorRes);
        postNotification ();
    }

    @Override
    public void dismiss ()
    {
        // The bar is cleared before the failure text, error icon and red color are set. High
        // priority with the default sound and vibration alerts the user, and the entry is no
        // longer ongoing.
        resetProgress ();
        builder.setSmallIcon (R.drawable.statusbar_error);
        Context context = PxApplication.getInstance ().getApplicationContext ();
        builder.setContentText (context.getResources ()
                .getText (R.string.pxandroidnotificationprogressindicator_faileddesc));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor (context.getResources ().getColor (R.color.red));
        }

        builder.setPriority (Notification.PRIORITY_HIGH);
        builder.setDefaults (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        builder.setOngoing (false);
        postNotification ();
    }

    /**
     * Changes only the fields and builder without posting; dismiss and show call it before their
     * own steps.
     */
    public void resetProgress ()
    {
        progress = 0;
        secondaryProgress = 0;
        indeterminate = false;
        builder.setProgress (0, 0 - 0, false);
    }

    /**
     * Changes only the fields and builder; setProgress and setMax post afterwards.
     */
    public void setIndeterminate ()
    {
        progress = 0;
        secondaryProgress = 0;
        indeterminate = true;
        builder.setProgress (0, 0 - 0, indeterminate);
    }

    public void setIconAndColor (int smallIconRes, int colorRes)
    {
        this.smallIconRes = smallIconRes;
        this.colorRes = colorRes;

        builder.setSmallIcon (smallIconRes);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            Context context = PxApplication.getInstance ().getApplicationContext ();
            builder.setColor (context.getResources ().getColor (colorRes));
        }
        postNotification ();
    }

    @Override
    public void show ()
    {
        resetProgress ();
        // Removes the notification from the shade; the builder stays, so a later update posts it
        // again under the same id.
        notificationManager.cancel (notificationId);
    }
}
