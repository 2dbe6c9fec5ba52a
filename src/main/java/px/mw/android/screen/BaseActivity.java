/*
 * A shared base for the app's activities, covering the lifecycle, the toolbar and drawer,
 * fragments, dialogs, background-task callbacks, permission and activity-result routing,
 * fingerprint setup and the inactivity lockout. onCreate is final and runs a fixed sequence: an
 * app-restart check, a role-database check, content and toolbar construction, then the subclass
 * hooks onCreateBuildSpecific and onCreateImpl. Results from launched activities and permission
 * requests are routed by request code to stored callbacks, the power-management helper or the
 * pending permission runnables. Process-wide static flags coordinate one-off job rescheduling and
 * the unwinding of the back stack to the root screen across every instance.
 */
package px.mw.android.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.jobService.PxJobScheduler;
import android.screen.arch.PxAbstractActivityCallback;
import android.screen.arch.ScreenHost;
import px.mw.android.screen.login.ChangePasswordActivity;
import px.mw.android.screen.login.PxSLockoutActivity;
import px.mw.android.screen.util.PermissionUtils;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.ExpandableGroup;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.DebugEventLog;
import px.mw.android.util.FingerprintHandler;
import px.mw.android.util.FingerprintListener;
import px.mw.android.util.PowerManagementHelper;

import app.clinical.ActionRegistry;
import app.clinical.ActivityViewHost;
import app.clinical.ApiClient;
import app.clinical.AppLogger;
import app.clinical.InteractionLogger;
import app.clinical.AppState;
import app.clinical.BackgroundTask2;
import app.clinical.BackgroundTaskFragment;
import app.clinical.BaseDialogFragment;
import app.clinical.CommandQueue;
import app.clinical.ConfirmationDialogFragment;
import app.clinical.ConnectivityListener;
import app.clinical.ConsultationLinkState;
import app.clinical.DatabaseEntry;
import app.clinical.DatabaseService;
import app.clinical.DialogDismissListener;
import app.clinical.DialogQueue;
import app.clinical.DrawerToggle;
import app.clinical.ErrorDialogFragment;
import app.clinical.FilterChangeListener;
import app.clinical.FingerprintAuth2;
import app.clinical.GroupedListAdapter;
import app.clinical.ListItem;
import app.clinical.LogonManager2;
import app.clinical.Logger;
import app.clinical.LookupConstants;
import app.clinical.Marker;
import app.clinical.Dialogs;
import app.clinical.MultiValueMap;
import app.clinical.ProgressDialogFragment;
import app.clinical.QueuedDialog;
import app.clinical.ResultListener;
import app.clinical.SessionManager;
import app.clinical.SmartList;
import app.clinical.Storable;
import app.clinical.StorableListener;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

/**
 * For handling common activity actions (e.g. common dialogs) and other things that are better to be
 * done in a base activity rather than per activity.
 */
public abstract class BaseActivity extends AppCompatActivity implements ResultListener, Marker, LookupConstants, DialogDismissListener, ConnectivityListener, StorableListener, FingerprintListener, ActivityViewHost, Toolbar.OnMenuItemClickListener {
    public static final String PACKAGE_NAME = "px.mw.android";

    /**
     * Request codes below are reserved for results this class routes itself in onActivityResult
     * and onRequestPermissionsResult; subclasses should avoid reusing them for their own
     * callbacks.
     */
    public static final int REQUEST_CODE_POWER_MANAGEMENT_PERMISSIONS = 65001;

    public static final int REQUEST_CODE_GENERIC_PERMISSIONS = 65006;

    /**
     * Launches made with no request code are given this code by the three-argument
     * startActivityForResult override, so every launch goes through the result path.
     */
    public static final int REQUEST_CODE_TPP_GENERIC = 65007;
    public static final int REQUEST_CODE_UPDATE_APP = 65010;

    public static final String KEY_PREFIX = "px.mw.android.";
    private static final String BUNDLE_ACTIVITY_CALLBACKS = KEY_PREFIX + "BUNDLE_ACTIVITY_CALLBACKS";
    private static final String BUNDLE_REQUEST_PERMISSION_SUCCESS_RUNNABLE = KEY_PREFIX + "BUNDLE_REQUEST_PERMISSION_SUCCESS_RUNNABLE";
    private static final String BUNDLE_REQUEST_PERMISSION_FAIL_RUNNABLE = KEY_PREFIX + "BUNDLE_REQUEST_PERMISSION_FAIL_RUNNABLE";

    public static final String TPP_START_ACTIVITY_FLAG = "TPP_START_ACTIVITY_FLAG";
    public static final int RESULT_CODE_PROTOCOL_LAUNCHER_CLOSED = 65009;

    /**
     * Pending success and failure actions for the single generic permission request; both are
     * saved in the instance-state bundle so a recreated activity can still run them when the
     * result arrives.
     */
    private Runnable requestPermissionsSuccessRunnable = null;
    private Runnable requestPermissionsFailRunnable = null;
    /**
     * Live callback tasks keyed by their request code; they are added in startCallbackTask,
     * removed once they report completion, and reattached to the new instance after recreation.
     */
    private MultiValueMap<Integer, PxAbstractActivityCallback> activityCallbacks = new MultiValueMap<>();
    private boolean isRootScreen = false;

    /**
     * True only between onResume and onPause.
     */
    private boolean isAlive = false;
    private View contentView = null;
    private Menu menu = null;

    private DrawerLayout drawerLayout = null;
    private DrawerToggle drawerToggle = null;
    private FingerprintHandler fingerprintHandler = null;
    private byte[] fingerprintEncryptedData = null;
    /**
     * The menu item whose click is being handled; further clicks are dropped until a delayed task
     * clears this.
     */
    private MenuItem currentlyHandlingMenuOption = null;
    /**
     * Set when the activity finishes or launches another activity, and cleared again in onResume
     * or when a launch throws.
     */
    private boolean buttonsDisabled = false;

    /**
     * is this the base activity in the activity stack (i.e. a base screen)
     */
    private boolean isBaseActivity = false;
    public static final String SAVE_STATE_BASE_SCREEN = KEY_PREFIX + "IsBaseScreen";

    private static final String DIALOG_CLOSE_APP_CONFIRMATION = KEY_PREFIX + "dialog_close_app_confirmation";

    public static final String DIALOG_TAG_UPDATE_MESSAGE_PLAYSTORE_APP = KEY_PREFIX + "update_message_playstore_app";
    public static final String DIALOG_TAG_SYSTEM_EXIT = KEY_PREFIX + "system_exit";

    public static final String SLOW_TASK_PROGRESS_DIALOG = KEY_PREFIX + "slow_task_progress";
    /**
     * Static, so job rescheduling in onCreate happens once per process rather than once per
     * activity.
     */
    private static boolean doneOneOffStartupInitialisation = false;
    /**
     * Set false in onPostResume when queued dialogs are resumed and true once closeDialogs runs;
     * onDestroy logs a warning if it is still false.
     */
    private boolean closedDialogs = true;

    /**
     * Static, so the request to return to the root survives the finishing activity and is seen by
     * each activity that starts next in the stack.
     */
    private static boolean returningToRootScreen = false;
    /**
     * The snackbar currently shown and its queue entry; the next touch-down hands both to
     * sleepThenDismissSnackbar, and replacing a fragment forgets them.
     */
    private Snackbar snackbar = null;
    private QueuedDialog snackbarParms = null;

    /**
     * Both public add and remove methods route here; the view is looked up from the whole window,
     * so componentId may belong to any fragment on screen.
     */
    private void addOrRemoveDataChangeListener(int componentId, FilterChangeListener filterChangeListener, boolean add) {
        View v = findView(componentId);
        ViewUtils.setDataChangeListener(componentId, filterChangeListener, add, v);
    }

    /**
     * Undoes startCallbackTask: drops the callback's request code from the map and detaches it so
     * it no longer points at this activity.
     */
    private void callbackTaskFinished(PxAbstractActivityCallback callback) {
        int requestCode = callback.getRequestCode();
        activityCallbacks.removeIntKey(requestCode);
        callback.setActivity(null);
    }

    /**
     * Delegates to the application so it can detect that the process was restarted and react
     * before this activity builds its UI.
     */
    private void checkIfAppTerminatedAndRestartIfNeccessary() {
        PxApplication.getInstance().onActivityChanged(this);
    }

    // in case this activity is created before the role DB is inited
    private boolean checkIfRoleDbInitedAndRestartIfNeccessary() {
        // Database id 2 must be present before subclasses build their screens; when it is not and
        // the activity needs it, the app is sent back to its launcher in a new cleared task.
        if (!DatabaseService.getInstance().hasDatabaseId(2)) {
            final boolean requiresDbInited = activityRequiresRoleDbToBeInited();
            if (requiresDbInited) {
                final String reason = "Restarting app because trying to create the " + this.getClass().getSimpleName() + " activity " +
                        " before the role DB has been inited.";

                if (AppState.isCoderMode()) {
                    // The restart reason is reported remotely only in coder mode;
                    // otherwise it is just a debug log line.
                    AppLogger.reportMessage(reason);
                } else {
                    AppLogger.logInfo(reason);
                }

                // Restart first, then finish this activity; the true result makes onCreate return
                // before building any content.
                startLauncherActivityNewTaskClearTop();

                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to true; subclasses that can run before the role database exists override it to
     * skip the restart in onCreate.
     */
    protected boolean activityRequiresRoleDbToBeInited() {
        return true;
    }

    private void closeDialogs() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Check to see that the instance state wasn't saved before removing the fragments.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // Only BaseDialogFragment instances that shouldDismissDialog accepts (added, attached
            // error, confirmation or progress dialogs) are removed; other dialogs are kept.
            // dismissNow runs the removal synchronously.
            if (fragment instanceof BaseDialogFragment && shouldDismissDialog(fragment)) {
                BaseDialogFragment dialog = (BaseDialogFragment) fragment;
                dialog.dismissNow();
            }
        }
        closedDialogs = true;
    }

    /**
     * Called when a background task starts; items stay disabled until the menu is rebuilt through
     * invalidateOptionsMenu, which dismissProgressDialogAndInvalidateMenu does when the task
     * completes.
     */
    private void disableMenu() {
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(false);
        }
    }

    /**
     * Returns an empty string instead of null for an untitled item.
     */
    public static String getMenuItemTitle(MenuItem menuItem) {
        final CharSequence menuTitle = menuItem.getTitle();
        return (menuTitle != null) ? menuTitle.toString() : "";
    }

    public String getStringText(int resourceId) {
        return getText(resourceId).toString();
    }

    /**
     * Exactly 1 picks the singular string; any other count, including 0 or 2, picks the plural
     * string with the count passed as its format argument, so 3 yields the plural resource
     * formatted with 3.
     */
    public String getStringPluraliseIfNecessary(int singularResourceId, int pluralResourceId, long optionalNumericParameter) {
        if (optionalNumericParameter == 1) {
            return getString(singularResourceId);
        } else {
            return getString(pluralResourceId, optionalNumericParameter);
        }
    }

    /**
     * @return {@code true} if screenshots should be enabled
     */
    private boolean getScreenshotsEnabled() {
        // Screenshots are disabled only in the patient app; onCreate turns a false result into
        // FLAG_SECURE on the window.
        return !AppState.isPatientApp();
    }

    /**
     * Progress dialogs for slow tasks are tagged with this prefix plus the task tag, so
     * taskStarted and dismissProgressDialogAndInvalidateMenu find the same dialog for a given
     * task.
     */
    public static String getSlowTaskProgressDialogTag(String identifier) {
        return SLOW_TASK_PROGRESS_DIALOG + identifier;
    }

    /**
     * Opens the store app through a market URI; if no activity handles that scheme, the same
     * listing is opened as a web URL instead.
     */
    private void goToAppStore() {
        final String packageName = this.getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Only screen-hosting activities are notified; plain activities have nothing to do when they
     * become the root again.
     */
    private void onReturnedToAsRoot() {
        if (this instanceof ScreenHost) {
            ((ScreenHost) this).getScreen().onReturnedToRoot();
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved callback map replaces the empty one from field initialisation, and each
            // callback is pointed at this new instance because the activity that started it no
            // longer exists.
            activityCallbacks = (MultiValueMap<Integer, PxAbstractActivityCallback>) AppContextHelper.getBundleValue(BUNDLE_ACTIVITY_CALLBACKS, savedInstanceState);
            for (PxAbstractActivityCallback activityCallback : activityCallbacks.valueList()) {
                activityCallback.setActivity(this);
            }
            requestPermissionsSuccessRunnable = (Runnable) AppContextHelper.getBundleValue(BUNDLE_REQUEST_PERMISSION_SUCCESS_RUNNABLE, savedInstanceState);
            requestPermissionsFailRunnable = (Runnable) AppContextHelper.getBundleValue(BUNDLE_REQUEST_PERMISSION_FAIL_RUNNABLE, savedInstanceState);

            // When a saved bundle exists its value overrides the one onCreate read from the
            // launching intent.
            isBaseActivity = savedInstanceState.getBoolean(BaseActivity.SAVE_STATE_BASE_SCREEN, false);
        }
    }

    /**
     * The fragment tag doubles as a running-task marker: if a fragment with that tag is already
     * attached the new task is not added. commitAllowingStateLoss lets a task be added even after
     * the activity's state has been saved.
     */
    public static void runSlowTaskIfNotAlreadyRunning(final BackgroundTaskFragment slowTask, final android.app.FragmentManager fragmentManager, String existingTaskCheckTag) {
        if (fragmentManager.findFragmentByTag(existingTaskCheckTag) == null) {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(slowTask, existingTaskCheckTag);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            Logger.log("Not running task because it's already running");
        }
    }

    public static void runSlowTaskIfNotAlreadyRunningMk2(final BackgroundTask2 slowTask, final FragmentManager fragmentManager, String existingTaskCheckTag) {
        BackgroundTask2.executeWithManager(slowTask, fragmentManager, existingTaskCheckTag);

    }

    /**
     * Runs in onStart for subclasses that opt in. It needs a username and a stored meta file,
     * preferring the file from getXMetaFile and falling back to the one from getMetaFile;
     * otherwise listening is turned off and nothing else happens.
     */
    private void setupFingerprintListener() {
        if (!shouldListenForFingerprint()) {
            setListeningForFingerprint(false);
            return;
        }

        try {
            String username = getUsernameForFingerprint();

            if (StringUtils.isBlank(username)) {
                setListeningForFingerprint(false);
                return;
            }

            File metaFile = FingerprintHandler.getXMetaFile(username);
            if (!metaFile.exists()) {
                metaFile = FingerprintHandler.getMetaFile(username);
                if (!metaFile.exists()) {
                    setListeningForFingerprint(false);
                    return;
                }
            }

            // The meta file holds an int length followed by that many IV bytes, then an int length
            // followed by that many encrypted bytes; the encrypted part is kept for subclasses
            // through getFingerprintEncryptedData.
            byte[] iv;
            try (final FileInputStream inputStream = new FileInputStream(metaFile);
                 final DataInputStream dataInputStream = new DataInputStream(inputStream)) {

                iv = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(iv);

                fingerprintEncryptedData = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(fingerprintEncryptedData);
            }

            // The AES key lives in the Android keystore; the cipher is initialised for decryption
            // with the stored IV and handed to the handler so a successful fingerprint scan
            // authorises it.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = ((KeyStore.SecretKeyEntry) keyStore.getEntry("px.mw.androidFINGERPRINT_AUTHENTICATION_KEY", null)).getSecretKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            fingerprintHandler = new FingerprintHandler(this);
            fingerprintHandler.startListening(cipher, this);
            setListeningForFingerprint(true);

        } catch (Exception e) {
            // On API 23 and above an invalidated key, as happens when enrolled fingerprints
            // change, gets a dedicated message; any other failure is logged and reported through
            // hadFingerprintFailure with a timeout of -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException) {
                showFingerprintKeyInvalidationError(e);
            } else {
                Logger.logError(e);
                hadFingerprintFailure(getString(R.string.pxspatloginactivity_fingerprint_authentication_general_error), -1);
            }
        }
    }

    /**
     * Logout replaces the lockout screen when there is neither a local user file nor fingerprint
     * sign-in enabled.
     */
    private boolean shouldLogoutInsteadOfLockout() {
        return !LogonManager2.hasLocalUserFile() &&
                !FingerprintAuth2.isEnabled();
    }

    private void showFingerprintKeyInvalidationError(Exception e) {
        AppLogger.logInfo("Detected invalidated fingerprint (Exception: " + e + ") so telling user to set up fingerprints again.");
        Dialogs.showLegacyDefault(getString(R.string.pxspatloginactivity_fingerprint_authentication_general_error) + getString(R.string.pxspatloginactivity_fingerprint_error_invalidated_fingerprint));
    }


    /**
     * Only a touch-down while a snackbar is tracked starts this. The fields are cleared at once so
     * later touches do nothing, the queue entry is suspended, and 3000 ms later the snackbar is
     * dismissed and its queue entry completed, unless it already vanished or was dismissed
     * elsewhere.
     */
    private void sleepThenDismissSnackbar(final MotionEvent event) {
        if (snackbar != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            final Snackbar shownSnackbar = this.snackbar;
            final QueuedDialog parms = this.snackbarParms;
            this.snackbar = null;
            this.snackbarParms = null;
            parms.setSuspended(true);
            ThreadUtils.executeAfterDelay(new Runnable() {
                @Override
                public void run() {
                    if (shownSnackbar.isShown() && !parms.isDismissed()) {
                        parms.setDismissed(true);
                        DialogQueue.completeDialog(parms);
                        shownSnackbar.dismiss();
                    }
                }
            }, 3000);
        }
    }

    public void addDataChangeListener(int componentId, FilterChangeListener filterChangeListener) {
        addOrRemoveDataChangeListener(componentId, filterChangeListener, true);
    }

    /**
     * Adds without a transition animation and without a back-stack entry, tagging the fragment
     * with its own tag so findFragmentByTag can locate it.
     */
    public void addFragment(int containerResourceId, PxBaseFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.add(containerResourceId, fragment, fragment.getFragmentTag());
        fragmentTransaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before the base class attaches it; onCreate calls the same
        // wrapper on the activity itself.
        PxApplication.wrapContext(newBase);
        super.attachBaseContext(newBase);
    }

    /**
     * This gets invoked immediately when the hardware return button is pressed.
     *
     * @return true if it should swallow the hardware return event.
     */
    protected boolean backPressed(boolean allowPersonalisedBackBehaviour) {
        // The keyboard is closed first; an open drawer then consumes the press, so a first back
        // press closes the drawer and only a second one leaves the screen.
        InteractionLogger.logMessage("Back");
        closeKeyboardIfShowing();
        boolean drawerActive = closeDrawer();
        if (drawerActive) {
            return true;
        }

        if (allowPersonalisedBackBehaviour) {
            // maintain default back button behaviour.
            super.onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    public boolean closeDrawer() {
        // drawerToggle is only set alongside drawerLayout in onCreate for DrawerHost activities,
        // so a non-null toggle means the layout exists.
        if (drawerToggle != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    protected void closeKeyboardIfShowing() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View view = this.getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected View createContentView() {
        // With a toolbar, the subclass layout is placed inside the content holder of the shared
        // toolbar layout and the outer layout is returned; setupToolbar relies on that outer
        // layout for its toolbar id.
        View contentView = getLayoutInflater().inflate(getLayoutResourceId(), null);
        if (shouldAddToolbar()) {
            View toolbarLayout = getLayoutInflater().inflate(R.layout.pxtoolbarlayout, null);
            ViewGroup contentViewHolder = (ViewGroup) toolbarLayout.findViewById(R.id.pxtoolbarlayout_content);
            contentViewHolder.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return toolbarLayout;
        }

        return contentView;
    }

    protected abstract void onCreateBuildSpecific();

    @Override
    public boolean dialogDismissed(String dialogTag, int result) {
        boolean dismissed = false;
        if (dialogTag.equals("px.mw.core.handler_authenticate_user.dialog_clock_synch")) {
            dismissed = true;
        } else if (dialogTag.equals("px.mw.core.message_util.generic_dialog")) {
            dismissed = true;
        } else if (dialogTag.equals("px.mw.core.MESSAGE_IDENTIFIER_CLOSE_SCREEN")) {
            // Always finish on close screen dialogs
            finish();
            dismissed = true;
        } else if (dialogTag.equals(DIALOG_TAG_SYSTEM_EXIT)) {
            PxSSystemExitActivity.exitToRoot(this);
            dismissed = true;
        } else if (dialogTag.equals(DIALOG_CLOSE_APP_CONFIRMATION)) {
            // Finish only when closing the app is confirmed
            if (result == DialogInterface.BUTTON_POSITIVE) {
                finish();
            }
            dismissed = true;
        } else if (dialogDismissedImpl(dialogTag, result)) {
            dismissed = true;
        } else if (dialogTag.equals(DIALOG_TAG_UPDATE_MESSAGE_PLAYSTORE_APP)) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                goToAppStore();
            }
            dismissed = true;
        }
        if (!dismissed) {
            AppLogger.reportMessage("Unhandled dialog tag '" + dialogTag + "', response " + result + " in " + getClass());
        }
        return dismissed;
    }

    /**
     * Override this if the activity needs to handle certain dialog dismissals.
     */
    public boolean dialogDismissedImpl(String dialogTag, int result) {
        return false;
    }

    /**
     * The menu is rebuilt so items disabled by taskStarted come back, then the progress dialog for
     * the task tag is dismissed.
     */
    public void dismissProgressDialogAndInvalidateMenu(String taskTag) {
        invalidateOptionsMenu();
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewUtils.dismissProgressDialog(fragmentManager, getSlowTaskProgressDialogTag(taskTag));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes past the snackbar handler and the debug log before normal dispatch;
        // neither can consume the event.
        sleepThenDismissSnackbar(ev);
        DebugEventLog.logTouch(ev, this);
        return super.dispatchTouchEvent(ev);
    }

    protected <T extends PxBaseFragment> T findFragment(@IdRes final int resourceId) {
        return (T) getSupportFragmentManager().findFragmentById(resourceId);
    }

    /**
     * The fragment manager's tag is tried first; dialogs are then matched on their own dialog tag,
     * which can differ from the fragment tag. Returns null when neither matches.
     */
    public Fragment findFragmentByTag(final String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            return fragment;
        }

        // Fall back to looking the dialogs up by their dialog tag
        ArrayList<BaseDialogFragment> dialogFragments = BaseDialogFragment.getDialogsFor(fragmentManager);
        for (int i = 0; i < SmartList.sizeOf(dialogFragments); i++) {
            BaseDialogFragment dialog = dialogFragments.get(i);
            if (tag.equals(dialog.getDialogTag())) {
                return dialog;
            }
        }

        return null;
    }

    @Override
    public <Z extends View> Z findView(int resourceId) {
        // Searches from the decor view, so views in the toolbar and drawer are found as well as
        // those in the content.
        return findView(getWindow().getDecorView(), resourceId);
    }

    public static <Z extends View> Z findView(View startingPoint, int resourceId) {
        return startingPoint.findViewById(resourceId);
    }

    @Override
    public void finish() {
        setButtonsDisabled(true);
        super.finish();
    }

    public View getContentView() {
        return contentView;
    }

    protected byte[] getFingerprintEncryptedData() {
        return fingerprintEncryptedData;
    }

    protected int getHomeButtonDrawableId() {
        // -1 means no home indicator: a base screen shows none, while any other screen gets a back
        // arrow.
        return isBaseActivity ? -1 : R.drawable.ic_arrow_back_black_24dp;
    }

    public boolean getIsAlive() {
        return isAlive;
    }

    public abstract int getLayoutResourceId();

    public PatientRecordFragment getPatientRecordFragment() {
        return null;
    }

    @Override
    public <T extends BaseActivity> T getPxActivity() {
        return (T) this;
    }

    public ScreenListener getCurrentSearchableFragment() {
        return null;
    }

    /**
     * The drawer toggle is expected to be the first image button child of the toolbar; if none is
     * found the whole toolbar is returned and a warning logged.
     */
    public View getOpenDrawerButton() {
        Toolbar toolbar = findView(R.id.pxtoolbarlayout_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View potentialDrawerSwitch = toolbar.getChildAt(i);
            if (potentialDrawerSwitch instanceof AppCompatImageButton) {
                return potentialDrawerSwitch;
            }
        }
        Logger.logWarning("Failed to find open drawer button in toolbar, going to use whole toolbar instead.");
        return toolbar;
    }

    public int getScreenWidthDpi() {
        return getResources().getConfiguration().screenWidthDp;
    }

    public QueuedDialog getSnackbarParms() {
        return snackbarParms;
    }

    protected String getUsernameForFingerprint() {
        return AppState.getUsername();
    }

    /**
     * Screen hosts give the hosted fragment's view when a fragment exists; otherwise the
     * activity's own content view is used.
     */
    public View getViewFromActivityOrFragment() {
        if (this instanceof ScreenHost) {
            Fragment fragment = ((ScreenHost) this).getFragment();
            if (fragment != null) {
                return fragment.getView();
            }
        }
        return contentView;
    }

    public int getDefaultFragmentContainer() {
        return -1;
    }

    /**
     * With a drawer the toggle handles the home press and opens or closes the drawer; without one
     * the home button acts as back.
     */
    protected void onHomeButtonPressed(MenuItem homeButtonMenuItem) {
        if (drawerToggle != null) {
            drawerToggle.onOptionsItemSelected(homeButtonMenuItem);
        } else {
            onBackPressed();
        }
    }

    /**
     * All connectivity changes only rebuild the menu, through the filtered invalidateOptionsMenu
     * below.
     */
    @Override
    public final void gonePermanentlyOffline() {
        invalidateOptionsMenu();
    }

    @Override
    public final void goneOffline() {
        invalidateOptionsMenu();
    }

    @Override
    public final void goneOnline() {
        invalidateOptionsMenu();
    }

    /**
     * called when a consultation link retrieves a patient.
     */
    public boolean handleRetrievePatCompleted(ConsultationLinkState linkState) {

        // The patient is taken from the link state once; the result only says whether one was
        // found, and taskCompleted uses it to detect a failed resync.
        boolean found = (linkState.finishAndGetPatient() != null);

        return found;
    }

    protected void hideKeyboard() {
        ViewUtils.hideKeyboard(this);
    }

    @Override
    public void invalidateOptionsMenu() {
        invalidateOptionsMenu(false);
    }

    /**
     * Posting a second time from the UI thread through a new Handler on that thread's looper
     * defers the runnable to a later message, after work already queued, such as a just-committed
     * fragment transaction.
     */
    public void invokeLater(Runnable runnable) {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                handler.post(runnable);
            }
        });
    }

    public boolean isButtonsDisabled() {
        return buttonsDisabled;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isReturningToRootScreen() {
        return returningToRootScreen;
    }

    /**
     * Screen hosts ask their screen; other activities use the flag set through setRootScreen.
     */
    public boolean isRootScreen() {
        if (this instanceof ScreenHost) {
            return ((ScreenHost) this).getScreen().isRootScreen();
        }
        return isRootScreen;
    }

    /**
     * Called on each resume. It does nothing when the subclass disallows lockout or when entity 48
     * has no database entry.
     */
    public void lockoutIfNecessary() {
        if (!allowLockout()) {
            return;
        }

        if (DatabaseEntry.getForEntity(48) == null) {
            return;
        }

        if (SessionManager.isLocked()) {
            Logger.log("Application locked, launching lock out activity");
            // An already locked session sends the user to logout or lockout with clear-top,
            // winding back to an existing instance if there is one.
            if (shouldLogoutInsteadOfLockout()) {
                startActivityReusingExisingInstanceWindingBackStack(PxApplication.getInstance().getLogoutActivityClass());
            } else {
                startActivityReusingExisingInstanceWindingBackStack(PxSLockoutActivity.class);
            }
        } else {
            // The session start is a System.nanoTime value reset on every user interaction, so
            // this measures inactivity. For example 330,000,000,000 ns gives 330,000 ms and, with
            // integer division, 5 minutes; with a lockout time of 5 the session is locked, while
            // 299,999 ms gives only 4 minutes and nothing happens.
            long startTimeNanoSeconds = PxApplication.getSessionStartTime();
            long elapsedTimeMilliSeconds = (System.nanoTime() - startTimeNanoSeconds) / 1000000L;
            long elapsedTimeMinutes = elapsedTimeMilliSeconds / 60000L;
            long lockoutTimeMinutes = AppState.getLockoutTime();
            if (elapsedTimeMinutes >= lockoutTimeMinutes) {
                SessionManager.lock();
                if (shouldLogoutInsteadOfLockout()) {
                    Logger.log("User has logged in with NHS Login, but doesn't have a fingerprint set up. Logging out instead of locking out.");
                    ActionRegistry.INSTANCE.logout();
                } else {
                    // Unlike the already-locked path, this keeps the back stack and pushes a new
                    // lockout screen on top.
                    startActivityNewInstanceMaintainingBackStack(PxSLockoutActivity.class);
                }
            }
        }
    }

    /**
     * Subclasses return false to stop this activity from being locked out.
     */
    protected boolean allowLockout() {
        return true;
    }

    /**
     * Locks the session, then reuses lockoutIfNecessary, which now takes its already-locked branch
     * and launches logout or lockout.
     */
    public void lockoutNow() {
        if (!allowLockout()) {
            return;
        }
        SessionManager.lock();
        lockoutIfNecessary();
    }

    protected void logActivityLifecycleEvent(String event) {
        CharSequence title = getTitle();
        DebugEventLog.logActivity(getClass().getSimpleName(), event, title != null ? title.toString() : null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A closed protocol launcher returns its command queue in the result intent; the queue's
        // callback runs on a background thread rather than the UI thread.
        if (resultCode == BaseActivity.RESULT_CODE_PROTOCOL_LAUNCHER_CLOSED) {
            final CommandQueue queue = (CommandQueue) AppContextHelper.getIntentValue("px.mw.android.PxSProtocolActivity.PROTOCOLQUEUE", data);
            ThreadUtils.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    queue.runCallback();
                }
            });
        } else if (activityCallbacks.containsIntKey(requestCode)) {
            // A callback that reports completion is removed and detached; one returning false
            // stays registered for later results.
            PxAbstractActivityCallback callback = activityCallbacks.getByIntKey(requestCode);
            if (callback.onActivityResult(resultCode, data)) {
                callbackTaskFinished(callback);
            }
        } else if (requestCode == BaseActivity.REQUEST_CODE_UPDATE_APP) {
            // An update flow that returns RESULT_FIRST_USER falls back to opening the store
            // listing.
            if (resultCode == RESULT_FIRST_USER) {
                PxApplication.openPlayStoreListing();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back allows the default behaviour, so after closing any drawer it continues to
        // the base class back handling.
        backPressed(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Final so subclasses customise creation only through onCreateBuildSpecific and onCreateImpl,
     * which run last after the content and toolbar exist.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        checkIfAppTerminatedAndRestartIfNeccessary();

        if (!doneOneOffStartupInitialisation) {
            doneOneOffStartupInitialisation = true;
            PxJobScheduler.getInstance().rescheduleAll();
        }

        PxApplication.getInstance().startChinaPushInMainActivity();

        PxApplication.wrapContext(this);
        super.onCreate(savedInstanceState);
        logActivityLifecycleEvent("onCreate");

        final Intent intent = getIntent();
        // The intent decides whether this is a base screen; restoreInstanceState overrides it from
        // a saved bundle when one exists.
        isBaseActivity = intent.getBooleanExtra(SAVE_STATE_BASE_SCREEN, false);
        restoreInstanceState(savedInstanceState);
        // In the patient app the window gets FLAG_SECURE, which blocks screenshots and the
        // recents preview for this activity.
        if (!getScreenshotsEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Returning here skips content creation and both subclass hooks, since the activity is
        // already finishing.
        if (checkIfRoleDbInitedAndRestartIfNeccessary()) {
            return;
        }

        contentView = createContentView();
        // The content sits inside a container that rejects touches while the window is obscured.
        RelativeLayout contentContainer = new SecureRelativeLayout(this);
        contentContainer.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (this instanceof DrawerHost) {
            // DrawerHost activities supply the drawer layout id; the toggle is registered as its
            // listener and removed again in onDestroy.
            drawerLayout = (DrawerLayout) findView(((DrawerHost) this).getDrawerResourceId());
            drawerToggle = new DrawerToggle(this, drawerLayout, R.string.pxpatactivity_drawer_open, R.string.pxpatactivity_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }

        if (shouldAddToolbar()) {
            setupToolbar();
        }

        onCreateBuildSpecific();
        onCreateImpl(savedInstanceState);
    }

    protected boolean shouldAddToolbar() {
        return true;
    }

    public abstract void onCreateImpl(Bundle savedInstanceState);

    @Override
    protected void onDestroy() {
        logActivityLifecycleEvent("onDestroy");

        if (drawerToggle != null) {
            DrawerLayout drawerLayout = findView(R.id.pxdrawerlayout);
            drawerLayout.removeDrawerListener(drawerToggle);
        }

        if (!closedDialogs) {
            Logger.logWarning("Destroying an activity but I haven't closed dialogs it's showing yet. We should test this on Android version " + android.os.Build.VERSION.SDK_INT);
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Clicks within one second of a handled click are discarded and still reported as handled,
        // which stops double taps from running two actions.
        if (currentlyHandlingMenuOption != null) {
            String title = StringUtils.nullToEmpty(currentlyHandlingMenuOption.getTitle());
            Logger.log("Discarding menu click: " + StringUtils.nullToEmpty(item.getTitle()) + " as we're currently handling another: " + title);
            return true;
        }

        currentlyHandlingMenuOption = item;

        try {
            return onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        } finally {
            // The guard is cleared after a 1000 ms delay on the main thread, in a finally block so
            // it resets even if handling throws.
            AppContextHelper.postDelayedOnMainThread(1000, new Runnable() {
                @Override
                public void run() {
                    currentlyHandlingMenuOption = null;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomeButtonPressed(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared before the base call so getIsAlive is false as soon as the activity begins
        // pausing.
        isAlive = false;
        hideKeyboard();
        logActivityLifecycleEvent("onPause");
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
            populateDrawer();
            // Drawer activities always show the home indicator so the toggle can open the drawer,
            // whatever setupToolbar chose; the drawer starts unlocked and closed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // resume any queued dialogs
        closedDialogs = false;
        DialogQueue.refreshQueues();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // The latest menu is kept so disableMenu can reach its items; before the first prepare it
        // is null and disableMenu does nothing.
        menu = m;
        return super.onPrepareOptionsMenu(m);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Power-management codes go to the helper, stored callbacks are matched next, and the
        // generic code runs the success action only if every permission was granted, otherwise the
        // failure action.
        if (requestCode == BaseActivity.REQUEST_CODE_POWER_MANAGEMENT_PERMISSIONS) {
            PowerManagementHelper.handlePermissionResult(this, grantResults);
        } else if (activityCallbacks.containsIntKey(requestCode)) {
            PxAbstractActivityCallback callback = activityCallbacks.getByIntKey(requestCode);
            if (callback.onPermissionResult(permissions, grantResults)) {
                callbackTaskFinished(callback);
            }

        } else if (requestCode == BaseActivity.REQUEST_CODE_GENERIC_PERMISSIONS) {
            if (PermissionUtils.allGranted(grantResults)) {
                requestPermissionsSuccessRunnable.run();
            } else {
                requestPermissionsFailRunnable.run();
            }
            // Both slots are cleared after either action runs so
            // requestPermissionsThenPerformRunnable will accept a new request.
            requestPermissionsSuccessRunnable = null;
            requestPermissionsFailRunnable = null;
        }
    }

    @Override
    protected void onRestart() {
        logActivityLifecycleEvent("onRestart");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Component values are cleared after the framework restores view state.
        ViewUtils.clearComponents(contentView);
    }

    @Override
    protected void onResume() {
        logActivityLifecycleEvent("onResume");
        super.onResume();
        // Each resume makes this activity the current one for the application and re-enables
        // buttons disabled by finish or a launch, then checks whether the session should lock.
        setApplicationContext();
        isAlive = true;
        setButtonsDisabled(false);
        lockoutIfNecessary();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Dialogs are closed before the base call, while the fragment manager has not yet recorded
        // saved state, so closeDialogs is not skipped by its isStateSaved check.
        closeDialogs();
        super.onSaveInstanceState(outState);
        // Null values are not written, so restoreInstanceState may read back null for absent
        // runnables.
        AppContextHelper.putObjectInBundleIfNotNull(BUNDLE_ACTIVITY_CALLBACKS, activityCallbacks, outState);
        AppContextHelper.putObjectInBundleIfNotNull(BUNDLE_REQUEST_PERMISSION_SUCCESS_RUNNABLE, requestPermissionsSuccessRunnable, outState);
        AppContextHelper.putObjectInBundleIfNotNull(BUNDLE_REQUEST_PERMISSION_FAIL_RUNNABLE, requestPermissionsFailRunnable, outState);

        outState.putBoolean(SAVE_STATE_BASE_SCREEN, isBaseActivity);
    }

    @Override
    protected void onStart() {
        logActivityLifecycleEvent("onStart");
        super.onStart();
        // While unwinding to the root, each non-root activity finishes as soon as it starts and
        // skips the rest of onStart; the root clears the flag and carries on normally.
        if (returningToRootScreen) {
            if (returnToRootScreen()) {
                return;
            }
        }
        setApplicationContext();
        setupFingerprintListener();
        if (shouldLogActivityAsScreenInKeyPresses()) {
            DebugEventLog.logScreen(null, this, true, "");
        }
        refresh();
    }

    @Override
    protected void onStop() {
        logActivityLifecycleEvent("onStop");
        // Fingerprint listening and closable dialogs last only while the activity is visible.
        stopFingerprintListener();
        closeDialogs();
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        InteractionLogger.getInstance().logMemoryUsage();
        // Memory details are only logged in coder mode.
        if (AppState.isCoderMode()) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            StringBuilder sb = new StringBuilder();
            sb.append("MEMORY EVENT: Level ").append(level).append(". ")
                    .append("Total: ").append(memoryInfo.totalMem)
                    .append(", Available: ").append(memoryInfo.availMem)
                    .append(", Low memory threshold: ").append(memoryInfo.threshold)
                    .append(". Low memory now: ").append(memoryInfo.lowMemory);
            Logger.log(sb.toString());
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the inactivity clock that lockoutIfNecessary measures against.
        PxApplication.setSessionStartTime(System.nanoTime());
    }

    @Override
    protected void onUserLeaveHint() {
        logActivityLifecycleEvent("onUserLeaveHint");
        super.onUserLeaveHint();
    }

    /**
     * Rebuilds the drawer list from the host's grouped items each time it is called.
     */
    protected void populateDrawer() {
        if (this instanceof DrawerHost) {
            DrawerHost drawerHost = (DrawerHost) this;
            SmartList<ExpandableGroup<ListItem>> groupedItems = drawerHost.getDrawerItems();
            ExpandableListView expandableListView = findView(drawerHost.getDrawerContentResourceId());
            ExpandableListAdapter adapter = new GroupedListAdapter(groupedItems);
            expandableListView.setAdapter(adapter);
        }
    }

    /**
     * Every component in the window is updated from the root view, including the toolbar.
     */
    public void refresh() {
        final View view = getWindow().getDecorView();
        final View rootView = view.getRootView();
        ViewUtils.updateComponents(rootView);
    }

    public void removeDataChangeListener(int componentId, FilterChangeListener filterChangeListener) {
        addOrRemoveDataChangeListener(componentId, filterChangeListener, false);
    }

    public void replaceFragment(int containerResourceId, android.app.Fragment fragment) {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerResourceId, fragment);
        fragmentTransaction.commit();
    }

    public void replaceFragmentUsingDefaultContainer(PxBaseFragment fragment) {
        replaceFragmentUsingDefaultContainer(fragment, true);
    }

    public void replaceFragmentUsingDefaultContainer(PxBaseFragment fragment, boolean addToBackStack) {
        replaceFragment(getDefaultFragmentContainer(), fragment, addToBackStack);
    }

    /**
     * Only drawer activities are repopulated; others return without doing anything.
     */
    public void repopulateDrawer() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
            populateDrawer();
        }
    }

    /**
     * Only one generic permission request can be pending, because both runnables share one slot
     * and request code. A second request while one is pending logs the caller's permission list
     * and neither of its runnables ever runs.
     */
    public void requestPermissionsThenPerformRunnable(SmartList<String> permissions, Runnable performRunnable, Runnable failRunnable) {
        // Only one generic permission request can be pending, because both runnables share one
        // slot and request code. A second request while one is pending logs the caller's
        // permission list and neither of its runnables ever runs.
        if (this.requestPermissionsSuccessRunnable != null) {
            Logger.log("Second lot of permissions being requested: ");

            SmartList.dumpVector(permissions);

            Logger.logWarning("Trying to request permissions but I'm already processing a request permissions request.");
            return;
        }


        this.requestPermissionsSuccessRunnable = performRunnable;
        this.requestPermissionsFailRunnable = failRunnable;

        PermissionUtils.requestPermissions(this, permissions, REQUEST_CODE_GENERIC_PERMISSIONS);

    }

    /**
     * Returns true when this activity is finishing to unwind the stack and false when it is itself
     * the root, in which case its screen is told it was returned to.
     */
    public boolean returnToRootScreen() {
        if (isRootScreen()) {
            onReturnedToAsRoot();
            returningToRootScreen = false;
            return false;
        } else {
            returningToRootScreen = true;
            finish();
            return true;
        }
    }

    protected void setApplicationContext() {
        AppContextHelper.setAppContext(this.getApplicationContext());
        PxApplication.setCurrentActivity(this);
    }

    public void setButtonsDisabled(boolean disabled) {
        buttonsDisabled = disabled;
    }

    public void setRootScreen(boolean rootScreen) {
        isRootScreen = rootScreen;
    }

    public void setSnackbar(Snackbar snackbar, QueuedDialog parms) {
        this.snackbar = snackbar;
        this.snackbarParms = parms;
    }

    /**
     * Only attached error, confirmation and progress dialogs are closed on stop; subclasses can
     * widen or narrow this.
     */
    protected boolean shouldDismissDialog(Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() &&
                (fragment instanceof ErrorDialogFragment || fragment instanceof ConfirmationDialogFragment || fragment instanceof ProgressDialogFragment);
    }

    protected boolean shouldListenForFingerprint() {
        return false;
    }

    public boolean shouldLogActivityAsScreenInKeyPresses() {
        return true;
    }

    public boolean shouldShowUpdateDialog() {
        return true;
    }

    /**
     * Empty hook that subclasses override to reflect whether fingerprint listening is active.
     */
    protected void setListeningForFingerprint(boolean listeningForFingerprint) {
    }

    protected void setupToolbar() {
        Toolbar toolBar = findView(R.id.pxtoolbarlayout_toolbar);
        setSupportActionBar(toolBar);

        toolBar.setOnMenuItemClickListener(this);
        getSupportActionBar().setHomeButtonEnabled(true);

        // -1 removes the up indicator entirely; any other id is loaded, tinted white and shown as
        // the home indicator.
        int homeButtonDrawableRid = getHomeButtonDrawableId();
        if (homeButtonDrawableRid == -1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(null);
        } else {
            Drawable backArrow=getResources().getDrawable(homeButtonDrawableRid);
            backArrow.setTint(getResources().getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }
    }

    public void showOnlineOfflineStatus() {

        // Status 0 shows online or offline text depending on the API client; statuses 1 and 9 open
        // the password-change screen with different intents; any other status shows its error
        // message as a long toast when that message is not blank.
        final int permanentStatus = AppState.getPermanentOfflineStatus();
        if (permanentStatus == 0) {
            final String offline = getString(R.string.offline);
            String status = ApiClient.isOnlineAndReady() ? getString(R.string.online) : offline;
            ViewUtils.showMessageText(status);

        } else if (permanentStatus == 1) {
            Intent loggedOnAuthProblemIntent = ChangePasswordActivity.getIntentPasswordResolution();
            startActivityNewInstanceMaintainingBackStack(loggedOnAuthProblemIntent);

        } else if (permanentStatus == 9) {
            Intent loggedOnAuthProblemIntent = ChangePasswordActivity.getIntentPasswordExpiry();
            startActivityNewInstanceMaintainingBackStack(loggedOnAuthProblemIntent);

        } else {
            final String message = AppState.getErrorMessage(permanentStatus);
            if (!StringUtils.isBlank(message)) {
                ViewUtils.showLongToast(message);
            }
        }
    }

    /**
     * true shows the view; false hides it with GONE when isGone is set, removing it from layout,
     * or INVISIBLE otherwise, keeping its space.
     */
    public void showOrHideView(@IdRes int id, boolean showOrHide, boolean isGone) {
        View view = findViewById(id);
        if (showOrHide) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (isGone) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void startActivityForResultNewInstanceMaintainingBackStack(Intent intent, int requestCode) {
        intent.putExtra(TPP_START_ACTIVITY_FLAG, true);
        startActivityForResult(intent, requestCode);
    }

    @SuppressLint("restrictedApi")
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        // A request code of -1 means no result is wanted, yet it is replaced with the generic code
        // so the call still goes through onActivityResult; for example startActivity with code -1
        // arrives back as 65007.
        final int resultCode = requestCode == -1 ? REQUEST_CODE_TPP_GENERIC : requestCode;

        // Buttons are disabled during the launch; if it throws, they are re-enabled before the
        // exception propagates so the screen stays usable.
        this.setButtonsDisabled(true);
        intent.removeExtra(TPP_START_ACTIVITY_FLAG);
        try {
            super.startActivityForResult(intent, resultCode, options);
        } catch (RuntimeException e) {
            this.setButtonsDisabled(false);
            throw e;
        }
    }

    public void startActivityNewInstanceMaintainingBackStack(Class<? extends Activity> activityClass) {
        startActivity(activityClass, false);
    }

    public void startActivityNewTaskClearTop(Intent intent) {
        // NEW_TASK with CLEAR_TASK empties the whole task before the target starts; the later
        // clear-top flag adds nothing further.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent, true);
    }

    public void startActivityNewTaskClearTop(Class<? extends Activity> activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivityNewTaskClearTop(intent);
    }

    public void startActivityReusingExisingInstanceWindingBackStack(Class<? extends Activity> activityClass) {
        startActivity(activityClass, true);
    }

    /**
     * The callback is registered under its request code and attached before it starts, so a result
     * or permission response arriving later finds it in the map.
     */
    public final void startCallbackTask(PxAbstractActivityCallback callback) {
        int requestCode = callback.getRequestCode();
        activityCallbacks.putWithIntKey(requestCode, callback);
        callback.setActivity(this);
        callback.startSelection();
    }

    public void startLauncherActivityNewTaskClearTop() {
        Context context = getBaseContext();
        PackageManager packageManager = context.getPackageManager();
        // Uses the package's own launcher intent, so the restart lands on whatever activity the
        // manifest marks as launcher.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        Logger.log("Calling PxAbstractActivity.startLauncherActivityNewTaskClearTop");
        startActivityNewTaskClearTop(intent);
    }

    /**
     * Every start goes through startActivityForResult with the generic code, so buttons are
     * disabled and results are routed even for plain launches; clear-top brings an existing
     * instance forward and finishes the activities above it.
     */
    private void startActivity(Intent intent, boolean clearTop) {
        if (clearTop) {
            int flags = intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            intent.setFlags(flags);
        }
        intent.putExtra(TPP_START_ACTIVITY_FLAG, true);
        startActivityForResult(intent, REQUEST_CODE_TPP_GENERIC);
    }

    private void startActivity(Class<? extends Activity> activityClass, boolean clearTop) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent, clearTop);
    }

    /**
     * Only stops when a handler was created in setupFingerprintListener; otherwise listening was
     * never started.
     */
    public void stopFingerprintListener() {
        if (fingerprintHandler != null) {
            fingerprintHandler.stopListening();
            setListeningForFingerprint(false);
        }
    }

    @Override
    public void storablesUpdated(SmartList<? extends Storable> storables) {
        invalidateOptionsMenu();
    }

    @Override
    public void taskCompleted(final Object result, final String taskTag) {
        // The progress dialog is dismissed and the menu rebuilt for every task, before the tag is
        // looked at.
        dismissProgressDialogAndInvalidateMenu(taskTag);

        if (taskTag.equalsIgnoreCase("px.mw.android.patient_record_retrieve_patient")) {
            final ConsultationLinkState linkState = (ConsultationLinkState) result;
            handleRetrievePatCompleted(linkState);

        } else if (taskTag.equalsIgnoreCase("px.mw.android.patient_record_resync_patient")) {
            final ConsultationLinkState linkState = (ConsultationLinkState) result;

            // A resync that finds no patient shows an error tagged for system exit, which
            // dialogDismissed turns into exitToRoot when closed.
            if (!handleRetrievePatCompleted(linkState)) {
                String statusMessage = getString(R.string.pxabstractactivity_resync_failed);
                ViewUtils.showErrorMessage(statusMessage, DIALOG_TAG_SYSTEM_EXIT);
            }
        } else if (taskTag.equalsIgnoreCase("SavePatientAndFinishActivity")) {

        } else if (taskTag.equals("px.mw.android.perform_search_task")) {

        } else if (taskTag.equals("px.mw.android.background_task")) {
        } else if (taskCompletedImpl(result, taskTag)) {
            // no op.
        } else {
            Logger.logWarning("Unexpected tag " + taskTag + " on " + getClass());
        }
    }

    /**
     * Override this if the activity needs to handle certain tasks being completed.
     *
     * @return whether performed complete action.
     */
    public boolean taskCompletedImpl(final Object result, final String taskTag) {
        return false;
    }

    @Override
    public void taskStarted(final String progressDialogMessage, final String taskTag) {
        // The menu is disabled even when no progress message is given; only a non-null message
        // shows a dialog, tagged through getSlowTaskProgressDialogTag.
        disableMenu();

        if (progressDialogMessage != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            final String dialogTag = getSlowTaskProgressDialogTag(taskTag);
            ViewUtils.showProgressDialog(fragmentManager, dialogTag, progressDialogMessage);
        }
    }

    // Only invalidates while the search text field isn't visible, unless forced
    public void invalidateOptionsMenu(boolean forced) {
        // The menu is rebuilt when forced, when the search text field is absent, or when it is not
        // visible; while it is visible, unforced requests are ignored.
        final View searchSrcTextView = findViewById(androidx.preference.R.id.search_src_text);
        if (forced || searchSrcTextView == null || searchSrcTextView.getVisibility() != View.VISIBLE) {
            super.invalidateOptionsMenu();
        }
    }

    /**
     * same as {@link #startActivityNewInstanceMaintainingBackStack(Class)}, but with an already-constructed {@link Intent}
     */
    public void startActivityNewInstanceMaintainingBackStack(Intent activity) {
        startActivity(activity, false);
    }

    /**
     * same as {@link #startActivityReusingExisingInstanceWindingBackStack(Class)}, but with an already-constructed {@link Intent}
     */
    public void startActivityReusingExisingInstanceWindingBackStack(Intent activity) {
        startActivity(activity, true);
    }

    /**
     * Uses the platform fragment manager and adds no transition or fragment tag, unlike the public
     * PxBaseFragment overloads.
     */
    private void replaceFragment(int containerViewId, BaseFragment fragment, boolean addToBackStack) {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }


    /**
     * replace the view with the required fragment
     */
    public void replaceFragment(int containerViewId, PxBaseFragment fragment) {
        replaceFragment(containerViewId, fragment, true);
    }

    public void replaceFragment(int containerViewId, PxBaseFragment fragment, boolean addToBackStack) {
        replaceFragment(containerViewId, fragment, addToBackStack, null);
    }

    /**
     * @param state a state that will be passed to this screen for it to set up its own transitional state.
     */
    public void replaceFragment(int containerViewId, PxBaseFragment fragment, boolean addToBackStack, Bundle state) {
        replaceFragment(containerViewId, fragment, addToBackStack, false, state);
    }

    /**
     * @param resetBackStack if true, will clear the back stack before adding the final fragment entry.
     */
    public void replaceFragment(int containerViewId, final PxBaseFragment fragment, boolean addToBackStack, boolean resetBackStack, final Bundle state) {
        // The tracked snackbar is forgotten so a touch on the new fragment does not dismiss a
        // message from the old one.
        snackbar = null;
        snackbarParms = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(containerViewId, fragment, fragment.getFragmentTag());
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        // popBackStack only queues a pop; n queued pops clear the n existing entries before this
        // transaction's commit runs, so with addToBackStack the new fragment becomes the single
        // entry.
        if (resetBackStack)  {
           int n = fragmentManager.getBackStackEntryCount();
           for (int i = 0; i < n; i++) {
               fragmentManager.popBackStack();
           }
        }

        fragmentTransaction.commit();


        // Restored state is delivered through invokeLater so the committed replacement has run
        // before the fragment sets itself up.
        if (state != null) {
            invokeLater(new Runnable() {
                @Override
                public void run() {
                    fragment.onStateRestored(state);
                }
            });
        }
    }







    /**
     * Used as the outermost container in onCreate so every content view gets its touch filter.
     */
    class SecureRelativeLayout extends RelativeLayout {
        public SecureRelativeLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onFilterTouchEventForSecurity(MotionEvent event) {
            // Touches the system flags as passing through an obscured window are rejected before
            // they reach any child view.
            if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                // Block input if window is covered by another window
                return false;
            } else {
                return super.onFilterTouchEventForSecurity(event);
            }
        }
    }






    /**
     * Empty default; subclasses that listen for fingerprints override both callbacks to act on the
     * result.
     */
    @Override
    public void hadFingerprintFailure(String error, int timeoutSeconds) {
    }

    @Override
    public void hadFingerprintSuccess(FingerprintManagerCompat.AuthenticationResult result) {
    }

    @Override
    // always send notifications back on the UI thread.
    public boolean mustNotifyOnUiThread() {
        return true;
    }
    /**
     * Subclasses save the current patient; the flag says whether the activity should finish once
     * saving is done.
     */
    public abstract void savePatient(boolean finishAfterSave);
}
