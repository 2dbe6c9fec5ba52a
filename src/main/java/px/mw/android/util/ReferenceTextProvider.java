package px.mw.android.util;

import android.content.Context;

import java.io.InputStream;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.ProgressNotification;

import app.clinical.BaseDelegate;
import app.clinical.FileUtils;
import app.clinical.ProgressCallback;
import app.clinical.StringUtils;

/**
 * Provides the bundled reference data and its version, using a shared progress notification.
 */
public class ReferenceTextProvider extends BaseDelegate {

    // We keep the ProgressNotification, so that repeat calls will get the same notification.
    private static final Object lock = new Object();
    /**
     * Shared by all instances and every key, so all callers update one notification.
     */
    private static ProgressNotification cachedNotificationWidget;

    @Override
    public ProgressCallback getFile(String key) {
        synchronized (lock) {
            // Synchronized, in case multiple threads call getFile at once.
            if (cachedNotificationWidget == null) {
                Context applicationContext = PxApplication.getInstance().getApplicationContext();
                // The notification name embeds the short app name.
                String name = applicationContext.getString(R.string.reference_download_notification_name, applicationContext.getString(R.string.app_name_short));
                cachedNotificationWidget = new ProgressNotification(name);
            }

            return cachedNotificationWidget;
        }
    }

    @Override
    public int getLength() {
        InputStream versionStream = AppContextHelper.openRawResource(R.raw.referenceversion);

        // The raw resource must hold only a decimal integer once trimmed. Anything else makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(StringUtils.trim(FileUtils.readAllBytes(versionStream)));
    }

    @Override
    public InputStream openStream() {
        // The stream is returned open, and the caller is responsible for closing it.
        return AppContextHelper.openRawResource(R.raw.reference);
    }
}
