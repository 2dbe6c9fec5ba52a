/*
 * Asks for a reason when the preference is clicked, then handles the answer from the notes dialog.
 * An OK with a blank reason shows a message and asks again. An OK with text logs the reason and
 * shows a sent notice. Any other button does nothing. Results come back through onResult, matched
 * by the tag used to open the dialog.
 */
package px.mw.android.screen.prefs;

import android.app.Activity;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AppContextHelper;

import app.clinical.AppLogger;
import app.clinical.Dialogs;
import app.clinical.Logger;
import app.clinical.NotesDialogFragment;
import app.clinical.ProgressListener;
import app.clinical.StringUtils;

/**
 * A preference that asks the user for a reason before sending the logs.
 */
public final class PxPreferenceSendLogs extends PxAbstractAndroidClickablePreference implements ProgressListener
{
    public static void handleReasonResult(int buttonResult, String reason, ProgressListener progressListener)
    {
        if(buttonResult == Activity.RESULT_OK)
        {
            if(StringUtils.isEmpty(reason))
            {
                String messageText = AppContextHelper.getStringById(R.string.pxpatpreferencesendlogs_empty_reason);
                Dialogs.showLegacyText(messageText);
                // Reopening the dialog keeps asking until the user enters a reason or leaves with
                // a non-OK button.
                requestSendLogsReason(progressListener);
            }
            else
            {
                AppLogger.reportMessage("Sending logs/feedback. Reason: " + reason);
                String messageText = AppContextHelper.getStringById(R.string.pxsutilitiesactivity_logs_sent);
                Dialogs.showLegacyDefaultKeyed(messageText);
            }
        }
    }

    public static void requestSendLogsReason(ProgressListener progressListener)
    {
        NotesDialogFragment.showSimple("px.mw.android.send_logs_reason", progressListener, R.string.settings_activity_send_logs_reason);
    }

    @Override
    public boolean isCancelled()
    {
        return true;
    }

    @Override
    public void onResult(String tag, int buttonResult, String reason)
    {
        // The tag must match the one passed in requestSendLogsReason; any other tag only produces
        // a warning.
        if(tag.equals("px.mw.android.send_logs_reason"))
        {
            handleReasonResult(buttonResult, reason, this);
        }
        else
        {
            Logger.logWarning("Invalid tag: " + tag);
        }
    }

    @Override
    protected void onClick()
    {
        requestSendLogsReason(this);
    }
}
