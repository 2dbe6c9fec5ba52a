/*
 * Runs when calendar permission is refused: shows a titled error dialog naming the app. The dialog
 * gets a DismissCallbackRunnable, which passes false to the stored callback once the user
 * dismisses it, so submitReminders always reports an outcome.
 */
package px.mw.android.util;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.Consumer;
import app.clinical.Dialogs;

class PermissionDeniedRunnable implements Runnable
{
    final Consumer callback;

    PermissionDeniedRunnable(CalendarReminders ownerService, Consumer callback)
    { this.callback = callback; }

    @Override
    public void run()
    {
        Dialogs.showLegacyTitledDialog(
                AppContextHelper.getStringById(R.string.pxerrordialog_error_title),
                AppContextHelper.getFormattedString(R.string.error_no_calendar_permission,
                        AppContextHelper.getStringById(com.umeng.umzid.R.string.app_name)),
                "px.mw.core.message_util.generic_dialog",
                new DismissCallbackRunnable(this));
    }
}
