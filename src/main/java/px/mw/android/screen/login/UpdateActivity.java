/*
 * Runs the start-up update sequence as a chain of background tasks before handing over to login.
 * onCreateImpl starts a cache reset, whose completion triggers a version check with the server. A
 * VersionCheckedReply with status 1 starts a wait on the returned ClientConfiguration.
 * taskCompletedImpl moves from each step to the next by task tag. A successful download is
 * installed through an ACTION_VIEW intent on the APK file. Any other reply falls back to login,
 * but in the dev environment a dialog is offered first when the build is over a day old. Going to
 * login clears login caches and finishes the task's activities.
 */
package px.mw.android.screen.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import px.mw.android.BuildTime;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.AppFacade;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.AppVersionInfo;
import app.clinical.ApiClient;
import app.clinical.BackgroundTaskFragment;
import app.clinical.Callable;
import app.clinical.CheckVersionMessage;
import app.clinical.DateTime;
import app.clinical.ClientConfiguration;
import app.clinical.ReplyMessage;
import app.clinical.ServerResponse;
import app.clinical.SessionManager;
import app.clinical.VersionCheckedReply;

public class UpdateActivity extends OfflineAwareActivity {
    // Time stamp (milliseconds) against which the age of the installed version is measured
    private static final long SHOW_WARNING_IF_OLDER_THAN = BuildTime.MILLIS;

    public static boolean showOutdatedVersionDialogIfNeeded() {
        // 86400000 ms is one day, so the dialog appears only in the dev environment once the build
        // timestamp is at least 24 hours old; for example, a build made 25 hours ago triggers it.
        if (AppState.isDevEnvironment() && DateTime.millisBetween(DateTime.fromMillis(SHOW_WARNING_IF_OLDER_THAN), DateTime.now()) >= 86400000L) {
            String title = "OFFICE MODE";
            String message = "You are using a version of the app that is over 1 day old. You should download the latest version.";
            String positiveButtonText = "Continue";
            long timeout = 5;
            ViewUtils.showDialog(TAG_DIALOG_OLD_OFFICE_VERSION, title, message, positiveButtonText, "Download New Version", timeout, null );
            // Returning true tells the caller that the dialog now decides the next step, which is
            // handled in dialogDismissedImpl.
            return true;
        }
        return false;
    }

    @Override
    protected boolean allowLockout() {
        return false;
    }

    private void checkSoftVersion() {
        BackgroundTaskFragment.runTask(
                new Callable() {
                    @Override
                    public Object run() {
                        // The resulting ServerResponse is passed to handleVersionCheck by
                        // taskCompletedImpl.
                        return ApiClient.sendMessage(new CheckVersionMessage(), true);
                    }
                },
                getString(R.string.pxsupdateactivity_checking_for_updates),
                TASK_CHECK_APP_SOFT_VERSION,
                this
        );
    }

    private void continueToLogin() {
        AppFacade.clearCachesForLogin();
        // finishAffinity closes this activity and those below it in the current task that share
        // its affinity.
        finishAffinity();
    }

    private void handleVersionCheck(ServerResponse sr) {
        int statusCode = sr.getStatus();
        ReplyMessage reply = sr.getPayload();
        if(statusCode == 1 && reply instanceof VersionCheckedReply) {
            VersionCheckedReply vcr = (VersionCheckedReply)reply;

            AppLogger.logInfo("Wating for APK download to complete");

            final ClientConfiguration download = vcr.getConfiguration();
            BackgroundTaskFragment.runTask(
                    new Callable() {
                        @Override
                        public Boolean run() {
                            // The Boolean result is cast in taskCompletedImpl and passed to
                            // handleApkDownloadResult.
                            return download.isValid();
                        }
                    },
                    getString(R.string.pxversionutilandroid_downloading_updates),
                    TASK_WAIT_FOR_APK_DOWNLOAD,
                    this
            );
        } else {
            //Proceed even if there was an error with version check
            if(!showOutdatedVersionDialogIfNeeded()) {
                continueToLogin();
            }
        }
    }

    private void handleApkDownloadResult(boolean success) {
        if(success) {
            // The installer is started only while getIsAlive reports true. Either way the activity
            // finishes afterwards.
            if(getIsAlive()) {
                AppLogger.logInfo("Installing downloaded APK");
                installApk();
            } else {
                AppLogger.logInfo("Not installing downloaded APK as the app is not alive");
            }
            finish();
        } else {
            AppLogger.reportMessage("An error occured downloading the update");
            // On failure the user is told and sent to login, unless the activity is no longer
            // alive, in which case it only finishes.
            if(getIsAlive()) { //We are alive, continue
                AppLogger.showMessage(getString(R.string.pxsupdateactivity_error_downloading_updates), Toast.LENGTH_LONG);
                continueToLogin();
            } else { //App is not alive, abort
                finish();
            }
        }
    }

    private void installApk() {
        Uri packageUri = Uri.fromFile(AppVersionInfo.getApkFile());
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // This MIME type marks the file as an Android package, so the system hands it to a package
        // installer.
        installIntent.setDataAndType(packageUri, "application/vnd.android.package-archive");
        startActivityNewInstanceMaintainingBackStack(installIntent);
    }

    public static void openDownloadPage(BaseActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://apps.example/android/"));
        // The page opens in another app and this activity finishes, so the login hand-over does
        // not run from here.
        activity.startActivity(intent);
        activity.finish();
    }

    private void reinitCaches() {
        BackgroundTaskFragment.runTask(
                new Callable() {
                    @Override
                    public Object run() {
                        // The null result is not used. Only the tag matters in taskCompletedImpl.
                        SessionManager.clearCaches(true, true);
                        return null;
                    }
                },
                getString(R.string.pxsupdateactivity_reinniting),
                TASK_UPDATE_REINIT_CACHES,
                this
        );
    }

    @Override
    public boolean dialogDismissedImpl(String tag, int button) {
        if (tag.equals(TAG_DIALOG_OLD_OFFICE_VERSION)) {
            // The positive button continues to login. Any other button opens the download page.
            if (button == AlertDialog.BUTTON_POSITIVE) {
                continueToLogin();
            } else {
                openDownloadPage(this);
            }
            return true;
        } else {
            return super.dialogDismissedImpl(tag, button);
        }

    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        PxApplication.markSuppressRestart();
        setApplicationContext();

        // The chain is started only on first creation. After recreation the cache reset is not
        // started again here.
        if(savedInstanceState == null) {
            reinitCaches();
        }
    }

    @Override
    public boolean taskCompletedImpl(Object result, String tag) {
        if(tag.equals(TASK_UPDATE_REINIT_CACHES)) {
            checkSoftVersion(); //Need to check version prior to going to the login screen
        } else if(tag.equals(TASK_CHECK_APP_SOFT_VERSION)) {
            handleVersionCheck((ServerResponse)result);
        } else if(tag.equals(TASK_WAIT_FOR_APK_DOWNLOAD)) {
            handleApkDownloadResult((Boolean)result);
        } else {
            // Unknown tags return false, and the three known tags return true.
            return false;
        }
        return true;
    }

    @Override
    protected boolean shouldAddToolbar() {
        return false;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxsupdateactivity;
    }

    private static final String TAG_DIALOG_OLD_OFFICE_VERSION = "px.mw.android.PxSUpdateActivity.OldOfficeVersion";

    private static final String TASK_UPDATE_REINIT_CACHES = "px.mw.android.update_reinit_caches";
    private static final String TASK_CHECK_APP_SOFT_VERSION = "px.mw.android.update_check_soft_version";
    private static final String TASK_WAIT_FOR_APK_DOWNLOAD = "px.mw.android.update_wait_for_apk_download";
}
