/*
 * Runs the startup sequence. onCreateImpl clears caches, sets a countdown of pending startup steps
 * and runs a version check in the background. The check's result goes either straight to
 * finishStartupStep, or through an outdated-version dialog or an activity result to
 * startAfterUpdateCheck, whose dialog completes the step when it stops. When the countdown reaches
 * zero, the splash is held until at least one second has passed since creation, and the reference
 * database update starts.
 */
package px.mw.android.pat.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.login.UpdateActivity;

import app.clinical.ApiClient;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.BackgroundCall;
import app.clinical.BackgroundTaskFragment;
import app.clinical.CheckVersionMessage;
import app.clinical.SessionManager;
import app.clinical.Logger;
import app.clinical.Startable;
import app.clinical.UpdateAvailableScreen;

public final class PxSPatLauncherActivity extends BaseActivity {
    // the number of tasks we should be waiting for
    private static Integer initialTaskCount = 1;
    /**
     * Atomic, so decrements from separate callbacks cannot be lost. It is null until onCreateImpl
     * runs, so finishStartupStep must not be reached earlier.
     */
    private AtomicInteger pendingTaskCount = null;
    private long startTimeMillis = -1;

    /**
     * Shows the critical update dialog. Its onStart clears the session's expanded flag, and its
     * onStop counts as one completed startup step.
     */
    private void startAfterUpdateCheck() {
        final Startable onFinish = new Startable() {
            @Override
            public void onStart() {
                SessionManager.setExpanded(false);
            }

            @Override
            public void onStop() {
                finishStartupStep();
            }
        };
        UpdateAvailableScreen.showCriticalUpdateDialog(onFinish);
    }

    /**
     * Called when one of the startup steps completes.
     */
    private void finishStartupStep() {
        // Only the call that brings the count to exactly zero completes startup. Any later call
        // drives the count negative and does nothing more.
        if (pendingTaskCount.decrementAndGet() == 0) {
            // all the async stuff we're waiting for are now complete
            ensureMinimumSplashTime();
            SessionManager.updateReferenceDatabase();
        }
    }

    /**
     * Sleeps so that at least a second has passed since the activity was created.
     */
    private void ensureMinimumSplashTime() {
        final long mindTheGapMillis = 1000L;
        final long timeElapsedSinceStart = System.currentTimeMillis() - startTimeMillis;
        if (timeElapsedSinceStart < mindTheGapMillis) {
            try {
                Thread.sleep(mindTheGapMillis - timeElapsedSinceStart);
            } catch (final InterruptedException ie) {
                AppLogger.logThrowable(ie);
            }
        }
    }

    @Override
    public boolean dialogDismissedImpl(final String tag,
                                       final int id) {
        if (tag.equals("px.mw.android.PxSUpdateActivity.OldOfficeVersion")) {
            if (id == DialogInterface.BUTTON_POSITIVE) {
                finishStartupStep();
            } else {
                UpdateActivity.openDownloadPage(this);
            }
            return true;
        } else {
            return super.dialogDismissedImpl(tag, id);
        }
    }

    @Override
    protected boolean activityRequiresRoleDbToBeInited() {
        return false;
    }

    @Override
    public boolean allowLockout() {
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    @Nullable final Intent data) {
        // For request 65010, result 1 opens the store listing and result 0 takes the update-check
        // path. Other result codes do nothing. Other requests go to the base class.
        switch (requestCode) {
            case 65010:
                if (resultCode == 1) {
                    PxApplication.openPlayStoreListing();
                } else if (resultCode == 0) {
                    startAfterUpdateCheck();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatlauncheractivity;
    }

    @Override
    protected void onCreateBuildSpecific() {
    }

    @Override
    public void onCreateImpl(final Bundle savedInstanceState) {
        PxApplication.markSuppressRestart();
        SessionManager.clearCaches(true, true);
        // Reset on each create, so a recreated launcher waits for its own steps again.
        pendingTaskCount = new AtomicInteger(initialTaskCount);
        startTimeMillis = System.currentTimeMillis();

        // start async/slow startup tasks
        final BackgroundCall startupTask = new BackgroundCall() {
            @Override
            public Object run() {
                return ApiClient.send(new CheckVersionMessage());
            }
        };
        // The tag must match the one checked in taskCompletedImpl.
        BackgroundTaskFragment.runTask(startupTask, null, "px.mw.android.update_check_soft_version", this);
    }

    @Override
    public void savePatient(final boolean quitAfterSave) {
        Logger.logWarning("Not implemented");
    }

    @Override
    protected boolean shouldAddToolbar() {
        return false;
    }

    @Override
    public boolean taskCompletedImpl(final Object data,
                        final String tag) {
        if (tag.equals("px.mw.android.update_check_soft_version")) {
            if (AppState.getPermanentOfflineStatus() == 4) {
                startAfterUpdateCheck();
            } else if (!UpdateActivity.showOutdatedVersionDialogIfNeeded()) {
                finishStartupStep();
            }
            return true;
        }
        return false;
    }
}
