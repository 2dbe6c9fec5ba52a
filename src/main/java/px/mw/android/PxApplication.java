package px.mw.android;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import androidx.core.os.LocaleListCompat;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Locale;

import px.and.utils.UsernameStore;
import px.mw.android.jobService.ConnectedSyncJob;
import px.mw.android.jobService.DailyMaintenanceJob;
import px.mw.android.jobService.PxJob;
import px.mw.android.messaging.PxMessageCallbackAdapter;
import px.mw.android.messaging.PxNetworkStatusAndroid;
import px.mw.android.messaging.PxNotificationCenterDelegateAndroid;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxSProtocolLauncher;
import px.mw.android.screen.PxSSystemExitActivity;
import px.mw.android.screen.login.UpdateActivity;
import px.mw.android.screen.util.PxErrorDialogService;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.umeng.push.PxAndroidChinaMessagingService;
import px.mw.android.util.AndroidFileHelper;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.CalendarReminders;
import px.mw.android.util.DebugEventLog;
import px.mw.android.util.DiagnosticsLogger;
import px.mw.android.util.ElapsedRealtimeClock;
import px.mw.android.util.HtmlTextFactory;
import px.mw.android.util.LogWriter;
import px.mw.android.util.MainThreadRunner;
import px.mw.android.util.PxOnlineStatusBroadcastReceiver;
import px.mw.android.util.ReferenceTextProvider;
import px.mw.android.util.TranslationLanguageSource;
import px.mw.android.util.WifiOnlyPreference;
import android.screen.arch.MenuPresenter;

import app.clinical.ApiClient;
import app.clinical.AppLogger;
import app.clinical.InteractionLogger;
import app.clinical.AppState;
import app.clinical.AppVersionInfo;
import app.clinical.ArrayUtils;
import app.clinical.BackgroundTaskUtilAndroid;
import app.clinical.BackgroundTasks;
import app.clinical.CalculatorFactoryProvider;
import app.clinical.CharKeyedCodec;
import app.clinical.CommandQueue;
import app.clinical.CommandQueue2;
import app.clinical.DatabaseService;
import app.clinical.DateTime;
import app.clinical.Dialogs;
import app.clinical.DisabledFlag;
import app.clinical.EncryptedDatabaseStore;
import app.clinical.EscalationScreenFactory;
import app.clinical.FactoryHolder;
import app.clinical.FactoryProvider;
import app.clinical.FileStore;
import app.clinical.FileStore2;
import app.clinical.FileUtils2;
import app.clinical.FitnessDataSettings;
import app.clinical.JobQueueProcessor;
import app.clinical.KeyStoreTrustManager;
import app.clinical.Localization;
import app.clinical.Logger;
import app.clinical.NotificationDispatcher;
import app.clinical.PlatformHelper;
import app.clinical.PlatformUtil;
import app.clinical.ReferenceDbUpdater;
import app.clinical.RegionalPostcodeRules;
import app.clinical.ReminderManager;
import app.clinical.Session;
import app.clinical.SessionHolder;
import app.clinical.SessionManager;
import app.clinical.SmartList;
import app.clinical.TextProvider;
import app.clinical.ThreadUtils;
import app.clinical.TimeLabels;
import app.clinical.TlsSupport;
import app.clinical.ViewSettings;

/**
 * The Android platform of the app. It installs the Android implementations into the core at start,
 * holds the current activity and answers the core's questions about the device and the build.
 * Subclasses name the launcher and logout screens and register what their variant needs.
 */
public abstract class PxApplication extends Application implements ViewSettings {

    /**
     * The build time, as the login screen and the diagnostics show it.
     */
    private static final long BUILD_TIME_MILLIS = BuildTime.MILLIS;

    private static final long BYTES_PER_MB = 1024L * 1024L;

    private static PxApplication instance = null;
    private static BaseActivity currentActivity = null;

    /**
     * nanoTime of the last user interaction; the lockout compares the idle time against it.
     */
    private static long sessionStartTime = System.nanoTime();

    /**
     * Set once the launcher has run in this process. Until then any other first screen means the
     * process was restarted under it, and the app is started again from the launcher.
     */
    private static boolean suppressRestart = false;

    private static boolean workManagerStarted = false;

    /**
     * Logs an uncaught exception locally, queued to be sent later, before the previous handler
     * ends the process.
     */
    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            AppLogger.logThrowableWithFlags(throwable, false, "Uncaught exception in thread " + thread.getName(), false);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    public static PxApplication getInstance() {
        return instance;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(BaseActivity activity) {
        currentActivity = activity;
    }

    public static long getSessionStartTime() {
        return sessionStartTime;
    }

    public static void setSessionStartTime(long nanoTime) {
        sessionStartTime = nanoTime;
    }

    public static void markSuppressRestart() {
        suppressRestart = true;
    }

    /**
     * An absent resource (-1, as a view's unset attribute reads) gives null.
     */
    public static String getStringById(int resourceId) {
        return resourceId == -1 ? null : instance.getString(resourceId);
    }

    public static String getFormattedString(int resourceId, Object... formatArgs) {
        return instance.getString(resourceId, formatArgs);
    }

    /**
     * Puts the app's language into the context's resources, so Android texts match the core's.
     */
    public static void wrapContext(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(SessionManager.getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Installs the app's handler on top of the current default one. Umeng installs its own, so it
     * calls this again after it has been configured; a handler already on top is kept.
     */
    public static void installCrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    /**
     * Shows the message as an error; dismissing it exits the app to the root.
     */
    public static void exitWithMessage(String message, int exitCode) {
        Logger.log("Exiting with code " + exitCode + ": " + message);
        ViewUtils.showErrorMessage(message, BaseActivity.DIALOG_TAG_SYSTEM_EXIT);
    }

    /**
     * Opens this app's store page, in the store app or else in the browser.
     */
    public static void openPlayStoreListing() {
        String packageName = instance.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            instance.startActivity(intent);
        }
    }

    @Override
    public void onCreate() {
        // The clock delegate must be in place before the first "now" is created.
        DateTime.setDelegate(new ElapsedRealtimeClock());
        super.onCreate();
        instance = this;
        AppContextHelper.setAppContext(this);

        AppLogger.setLogSink(new DiagnosticsLogger());
        InteractionLogger.setInstance(new DebugEventLog());
        ThreadUtils.setUiThreadChecker(new MainThreadRunner());
        app.clinical.MainThreadRunner.setInstance(new app.clinical.MainThreadRunner());
        installCrashHandler();

        FileStore2.setInstance(new AndroidFileHelper());
        FileUtils2.setFileStore(new FileStore());
        SessionHolder.setSession(new CharKeyedCodec());
        DatabaseService.setInstance(new EncryptedDatabaseStore());

        TlsSupport.setInstance(new KeyStoreTrustManager(FileStore2.getInstance().openStream("truststore", ".bks"), ""));
        FactoryHolder.setFactory(new EscalationScreenFactory());
        FactoryProvider.setFactory(new CalculatorFactoryProvider());
        ApiClient.setReplyHandler(new PxNetworkStatusAndroid());
        AppVersionInfo versionInfo = new AppVersionInfo();
        versionInfo.recordVersion();
        ApiClient.setSoftwareUpdateHandler(versionInfo);
        AppState.registerDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        AppContextHelper.logDeviceInfo(this);
        JobQueueProcessor.setJobHooks(new PxMessageCallbackAdapter());

        ArrayUtils.setCodec(new HtmlTextFactory());
        BackgroundTasks.setBackend(new BackgroundTaskUtilAndroid());
        Dialogs.setDialogService(new PxErrorDialogService());
        CommandQueue2.setHandler(new MenuPresenter());
        Session.setRecordHandler(new LogWriter());
        NotificationDispatcher.setHandler(new PxNotificationCenterDelegateAndroid());
        createNotificationChannels();
        ReminderManager.setInstance(new CalendarReminders());
        ReferenceDbUpdater.setReferenceDb(new ReferenceTextProvider());
        FitnessDataSettings.setSettings(new WifiOnlyPreference());
        TimeLabels.setDelegate(new RegionalPostcodeRules());
        PlatformUtil.setFeatureChecker(new DisabledFlag());
        PlatformHelper.setInstance(new TranslationLanguageSource());
        SessionManager.setPlatform(this);
        selectLanguage();

        // WorkManager's own initializer is not in this app's manifest, so it starts here, once per
        // process.
        if (!workManagerStarted) {
            WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
            workManagerStarted = true;
        }

        IntentFilter onlineStatusFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        onlineStatusFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(new PxOnlineStatusBroadcastReceiver(), onlineStatusFilter);

        if (AppState.isChinaEnvironment()) {
            PxAndroidChinaMessagingService.doOnStartup();
        }

        registerSyncHandler();
        checkLowStorage();
        SessionManager.init();
        onInitComplete();
    }

    /**
     * Creates the channels the app posts its notifications on (PxNotificationCenterDelegateAndroid,
     * ProgressNotification): from Android O a notification on a channel that does not exist is dropped.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_channel_id_default),
                    getString(R.string.notification_channel_name_default), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_channel_id_progressindicator),
                    getString(R.string.notification_channel_name_progressindicator), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The first device language with a usable translation becomes the app's language.
     */
    private void selectLanguage() {
        LocaleListCompat locales = LocaleListCompat.getDefault();
        SmartList<String> deviceLanguages = new SmartList<>();
        for (int i = 0; i < locales.size(); i++) {
            deviceLanguages.add(locales.get(i).getLanguage());
        }
        final String language = SessionManager.selectLanguage(deviceLanguages);
        Localization.languageProvider = new TextProvider() {
            @Override
            public String text() {
                return language;
            }
        };
    }

    protected abstract Class<? extends BaseActivity> getMainActivityClass();

    public abstract Class<? extends android.app.Activity> getLogoutActivityClass();

    /**
     * Called last in onCreate, once the core is wired and initialised.
     */
    public abstract void onInitComplete();

    protected abstract void registerSyncHandler();

    protected abstract void checkLowStorage();

    /**
     * Locks the session when the screen goes off.
     */
    protected void registerScreenOffReceiver() {
        BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseActivity activity = getCurrentActivity();
                if (activity != null) {
                    activity.lockoutNow();
                }
            }
        };
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Called by every activity as it is created. A new process whose first screen is not the
     * launcher has lost its session, so the app starts again from the launcher.
     */
    public void onActivityChanged(BaseActivity activity) {
        if (!suppressRestart && !getMainActivityClass().isInstance(activity)) {
            Logger.log("Process started on " + activity.getClass().getSimpleName() + ", relaunching the app");
            activity.finish();
            relaunchApp(false);
        }
    }

    /**
     * An activity that cannot rebuild its state is closed and the app started again from the
     * launcher.
     */
    public void restartActivity(BaseActivity activity) {
        Logger.log("Restarting the app from " + activity.getClass().getSimpleName());
        activity.finish();
        relaunchApp(false);
    }

    /**
     * Starts the launcher in a new task; with exitProcess the current process ends too.
     */
    public void relaunchApp(boolean exitProcess) {
        Intent intent = new Intent(this, getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (exitProcess) {
            Runtime.getRuntime().exit(0);
        }
    }

    public void startChinaPushInMainActivity() {
        if (AppState.isChinaEnvironment()) {
            PxAndroidChinaMessagingService.doStartupInMainActivity();
        }
    }

    /**
     * The jobs PxJobScheduler keeps scheduled with WorkManager.
     */
    public ArrayList<PxJob> getJobServices() {
        ArrayList<PxJob> jobs = new ArrayList<>();
        jobs.add(new ConnectedSyncJob());
        jobs.add(new DailyMaintenanceJob());
        return jobs;
    }

    public boolean isOnWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    private StatFs getDataStats() {
        return new StatFs(getFilesDir().getPath());
    }

    // ViewSettings: the device and build facts the core asks the platform for.

    /** Screen width in pixels. */
    @Override
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    @Override
    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Available memory in MB. */
    @Override
    public int getMaxItems() {
        return (int) (getMemoryInfo().availMem / BYTES_PER_MB);
    }

    /** Total memory in MB. */
    @Override
    public int getDefaultIndex() {
        return (int) (getMemoryInfo().totalMem / BYTES_PER_MB);
    }

    /** Storage space of the app's data partition in MB. */
    @Override
    public int getRowCount() {
        return (int) (getDataStats().getTotalBytes() / BYTES_PER_MB);
    }

    /** Free storage space of the app's data partition in MB. */
    @Override
    public int getSelectedIndex() {
        return (int) (getDataStats().getAvailableBytes() / BYTES_PER_MB);
    }

    /** Device manufacturer. */
    @Override
    public String getHeaderText() {
        return Build.MANUFACTURER;
    }

    /** Device brand. */
    @Override
    public String getSortKey() {
        return Build.BRAND;
    }

    /** Device model. */
    @Override
    public String getEmptyText() {
        return Build.MODEL;
    }

    /** OS version. */
    @Override
    public String getSubtitle() {
        return Build.VERSION.RELEASE;
    }

    /** SDK level. */
    @Override
    public int getPadding() {
        return Build.VERSION.SDK_INT;
    }

    /** App version code. */
    @Override
    public int getColumnCount() {
        return AppVersionInfo.getVersionCode();
    }

    /** App build time. */
    @Override
    public DateTime getStyle() {
        return DateTime.ofMillis(BUILD_TIME_MILLIS);
    }

    /** The app's name, as the user sees it. */
    @Override
    public String getFooterText() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /** The app id sent to the server. */
    @Override
    public String getPlaceholder() {
        return getPackageName();
    }

    @Override
    public String getTitle() {
        return AppVersionInfo.getVersionLabel();
    }

    /** The device summary logged at start. */
    @Override
    public String getDescription() {
        return AppState.getDeviceName();
    }

    @Override
    public Locale getLocale() {
        return Locale.forLanguageTag(Localization.getLanguage());
    }

    /**
     * True when a downloaded update of this app is waiting to be installed.
     */
    @Override
    public boolean isEditable() {
        return AppVersionInfo.getApkFile().exists()
                && AppVersionInfo.getArchivePackageName(AppVersionInfo.getApkFile()).equals(getPackageName());
    }

    /**
     * Runs the queue's protocol in its own activity; its result goes back to the current one.
     */
    @Override
    public void setFilter(CommandQueue queue) {
        BaseActivity activity = getCurrentActivity();
        Intent intent = new Intent(activity, PxSProtocolLauncher.class);
        AppContextHelper.putObjectInIntent("px.mw.android.PxSProtocolActivity.PROTOCOLQUEUE", queue, intent);
        activity.startActivityForResult(intent, BaseActivity.REQUEST_CODE_TPP_GENERIC);
    }

    /**
     * Clearing the caches starts a new idle period.
     */
    @Override
    public void reset() {
        setSessionStartTime(System.nanoTime());
    }

    @Override
    public void refresh() {
        BaseActivity activity = getCurrentActivity();
        if (activity != null) {
            activity.refresh();
        }
    }

    /**
     * Update on the critical update dialog: the update's download is awaited and handed on to the
     * installer.
     */
    @Override
    public void setExpanded(boolean expanded) {
        startActivity(new Intent(this, UpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void setSearchText(String s) {
        // Android has no app-wide search text.
    }

    @Override
    public void setUsername(String username) {
        UsernameStore.saveUsername(this, username);
    }

    @Override
    public void exitApp() {
        PxSSystemExitActivity.exitToRoot(getCurrentActivity());
    }
}
