/*
 * Hosts a developer screen of ad hoc diagnostics that are triggered by button values. onReceived
 * compares each value against resource strings or literal labels and dispatches to one routine per
 * test. The selected database type, the SQL text and the date values sit in fields exposed through
 * getters and setters, and runSqlQuery reads its inputs from those fields. Background results come
 * back through taskStarted, taskCompleted and taskCompletedImpl, which select their handling by
 * tag string. onActivityResult sends request code 101, the code chooseLogDirectory uses, to the
 * log-export handler. The memory, report and EAS tests start their own threads; the other tests
 * run on the calling thread.
 */
package px.mw.android.screen;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.FragmentHost;
import px.mw.android.screen.widget.PxRadioButtonGroup;
import px.mw.android.util.DiagnosticsLogger;

import app.clinical.AccessRight;
import app.clinical.ApiClient;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.BackgroundTaskFragment;
import app.clinical.Callable;
import app.clinical.CacheReferencedReportsJob;
import app.clinical.CoderTestScreen;
import app.clinical.DataConnectComponent;
import app.clinical.DatabaseConnections;
import app.clinical.DatabaseEntry;
import app.clinical.DatabaseQueries;
import app.clinical.DatabaseService;
import app.clinical.DateSelection;
import app.clinical.DateTime;
import app.clinical.DialogDismissListener;
import app.clinical.Dialogs;
import app.clinical.ErrorDialogFragment;
import app.clinical.FactoryProvider;
import app.clinical.FilterChangeListener;
import app.clinical.KeyValueItem;
import app.clinical.LocationData;
import app.clinical.LocationDataPoint;
import app.clinical.Logger;
import app.clinical.Notification2;
import app.clinical.NotificationDispatcher;
import app.clinical.ObservationUtilDates;
import app.clinical.Patient;
import app.clinical.PatientSearchCriteria;
import app.clinical.PacTestScreen;
import app.clinical.QueuedDialog;
import app.clinical.Report;
import app.clinical.ReportService;
import app.clinical.ResultContext;
import app.clinical.RetrieveGeospatialDataHandler;
import app.clinical.RetrieveGeospatialDataRequest;
import app.clinical.SearchIndex;
import app.clinical.SearchPatientReply;
import app.clinical.ServerResponse;
import app.clinical.Session;
import app.clinical.ShiftDetail;
import app.clinical.SmartList;
import app.clinical.SqlCipherDatabase;
import app.clinical.Team;
import app.clinical.TestScreen2;
import app.clinical.ValueListener;
import app.clinical.XmlTag;
import app.clinical.StringUtils;

/**
 * <p>
 * Test activity is for testing random functionality within the application. Use this to run code within the context of the application.
 * </p>
 */
public final class TestActivity extends BaseActivity implements ValueListener, FilterChangeListener, DialogDismissListener {
    /**
     * An empty string means no database type is chosen, and runSqlQuery refuses to run in that
     * case. Any other value is parsed as an integer, so a non-numeric value throws inside
     * runSqlQuery's try block and is only logged. The radio group built in onCreateImpl offers the
     * keys "0" to "3".
     */
    private String toggleDatabaseType = "";
    /**
     * Each date field starts at the moment this activity object is constructed, not when the
     * screen is shown.
     */
    private DateTime date = DateTime.currentDate();
    private DateTime time = DateTime.currentTime();
    private DateTime dateTime = DateTime.currentDateTime();
    private DateTime dateTest = DateTime.currentDate();
    private DateTime dateTimeTest = DateTime.currentDateTime();
    /**
     * runSqlQuery sends this statement unchanged to the selected database.
     */
    private String sqlText = "";

    /**
     * Each successful patient search indexes its patients here, and nothing in this class resets
     * the index.
     */
    private SearchIndex patientCollector = new SearchIndex();
    /**
     * searchPatients overwrites this with a fixed query before every search.
     */
    private String searchText = "";

    public DateTime getDate() {
        return date;
    }

    public DateTime getDateTest() {
        return dateTest;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public DateTime getDateTimeTest() {
        return dateTimeTest;
    }

    public String getSqlText() {
        return sqlText;
    }

    public DateTime getTime() {
        return time;
    }

    public String getToggleDatabaseType() {
        return toggleDatabaseType;
    }

    private void onSocketConnected(BluetoothSocket socket) throws IOException {
    }

    /**
     * Create a notification of type error.
     */
    private void createErrorNotification() {
        Notification2.saveUserError(getString(R.string.pxstestactivity_test_notification));
    }

    /**
     * Create a notification of type info.
     */
    private void createInfoNotification() {

        Notification2 notification = Notification2.createNew();
        notification.setMessage("<B>A Bold Title</B><BR><BR>Some text<BR><BR>Some more text<BR><BR>Some more text.");
        notification.setType(1);
        // Saving through the database service is the only step here; this routine displays nothing
        // itself.
        DatabaseService.getInstance().save(notification);
    }

    private void showEscalationTeam() {

        String tid = AppState.getUserProfile().getPreferenceText("EscalationBackstopTeam");
        // Precondition: the preference must name a stored entry of entity type 94, because the
        // result is cast to Team and its name is read without a null check.
        Team team = (Team) DatabaseService.getInstance().getById(94, tid);

        Dialogs.showLegacyDefault(team.getName());
    }

    /**
     * Indexes the patients in list order; an empty list indexes nothing.
     */
    private void addPatients(SmartList<Patient> patients) {
        int patientCount = patients.size();
        for (int i = 0; i < patientCount; i++) {
            Patient patient = patients.get(i);
            patientCollector.indexItem(patient);
        }
    }

    /**
     * Handles the result of selecting a local directory
     */
    private void handleDirectoryResult(int resultCode, Intent data) {
        // A cancelled or failed pick gives a code other than RESULT_OK and shows the failure
        // message. A successful pick with null data shows the no-directory message instead.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // The URI path is used directly as a file path, which assumes the picker returned
                // a file-system path.
                String directoryPath = uri.getPath();
                File file = new File(directoryPath);
                // If the chosen path is a file rather than a directory, its parent folder is used,
                // so picking any file inside a folder selects that folder for exportLogs.
                if (!file.isDirectory()) {
                    file = file.getParentFile();
                }
                DiagnosticsLogger.exportLogs(file);
            } else {
                ViewUtils.showErrorMessage("No directory selected.",
                        "px.mw.core.message_util.generic_dialog");
            }
        } else {
            ViewUtils.showErrorMessage("Failed to get log directory to decrypt.",
                    "px.mw.core.message_util.generic_dialog");
        }
    }

    private void runMawTest() {
        SmartList databases = new SmartList();
        DatabaseService.getInstance().collectDatabases(databases);
    }

    /**
     * Builds a root tag with 50,000 children, each with one attribute, and passes the string from
     * getPathOf to the factory parser. When preventInterning is false, every child shares the same
     * two literal strings. When it is true, each value gets its index appended: for i = 7 the
     * values are "ChildTagValue7" and "AttributeValue7", so no two children hold equal strings.
     */
    private void parseLongXml(boolean preventInterning) {
        XmlTag root = new XmlTag("RootTag");
        for (int i = 0; i < 50000; i++) {
            String childTagValue = "ChildTagValue";
            String childTagAttributeValue = "AttributeValue";
            if (preventInterning) {
                childTagValue += i;
                childTagAttributeValue += i;
            }
            XmlTag childTag = new XmlTag("ChildTag", childTagValue);
            childTag.setAttribute("Attribute", childTagAttributeValue);
            root.addChildTag(childTag);
        }
        String xml = root.getPathOf();
        FactoryProvider.getFactory().parse(xml);
    }

    private void runSqlQuery() {
        if (StringUtils.isEmpty(toggleDatabaseType)) {
            Dialogs.showLegacyDefault("You must select a database type");
            return;
        }
        SqlCipherDatabase wrapper = null;
        try {
            // The selected type is parsed, mapped to a database entry, and its connection is cast
            // to SqlCipherDatabase. If any of these steps fails, control goes to the catch block
            // and the error is only logged.
            wrapper = (SqlCipherDatabase) DatabaseConnections.getWrapper(DatabaseEntry.getByType(Integer.parseInt(toggleDatabaseType)));
            // Each row arrives as a SmartList of column values and is logged as one line, with a
            // tab before every value. For example, columns 5 and "abc" give "\t5\tabc". A null
            // column value makes toString throw, and that stops all later rows through the catch
            // block.
            ArrayList resultSet = wrapper.query(sqlText).readRows();
            for (int row = 0; row < resultSet.size(); row++) {
                SmartList obs = (SmartList) resultSet.get(row);
                String rowText = "";
                for (int col = 0; col < obs.size(); col++) {
                    rowText += "\t" + obs.get(col).toString();
                }
                AppLogger.logPlain(rowText);
            }
        } catch (Exception e) {
            AppLogger.logThrowable(e);
        } finally {
            // The finally block runs on both success and failure. If getWrapper or the cast
            // failed, wrapper is still null when it is passed to closeQuietly.
            DatabaseQueries.closeQuietly(wrapper);
        }
    }

    private void runLogTest() {
    }

    private void runOwcTest() {
    }

    /**
     * Searches the bonded devices for the first one whose name equals the literal and returns
     * silently if none matches. Otherwise it opens an RFCOMM socket for the UUID literal,
     * connects, and passes the socket to onSocketConnected. The outer catch logs any Throwable,
     * including a NullPointerException on a device where getDefaultAdapter returns null, or from a
     * bonded device whose name is null.
     */
    private void connectBluetoothDevice() {
        try {
            BluetoothDevice citizenCard = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            SmartList<BluetoothDevice> devices = new SmartList<BluetoothDevice>(adapter.getBondedDevices());
            for (BluetoothDevice device : devices) {
                if (device.getName().equals("HC-06")) {
                    citizenCard = device;
                    break;
                }
            }
            if (citizenCard == null) {
                return;
            }
            BluetoothSocket socket = citizenCard.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            try {
                AppLogger.logInfo("Connecting");
                socket.connect();
                AppLogger.logInfo("Connected");
                onSocketConnected(socket);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    AppLogger.logThrowable(e);
                }
            }
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }

    private void takeReadings() {
    }

    /**
     * Show a dialog with information about the current device.
     */
    private void showDeviceInfo() {
        reportDeviceInfo(this);
    }

    /**
     * Builds one comma-separated string of key=value pairs from a system property, Build fields,
     * the default locale and time zone, and the app's version and last-online time, and shows it
     * in a dialog tagged "TestDjaDialog". The API level appears twice, once as the string field
     * and once as the integer.
     */
    private static void reportDeviceInfo(Activity activity) {
        ViewUtils.showInfoMessage("osVersion=" + System.getProperty("os.version") + ", buildVersion="
                + Build.VERSION.INCREMENTAL + ", apiLevel=" + Build.VERSION.SDK + ", apiLevelInt="
                + Build.VERSION.SDK_INT + ", device=" + Build.DEVICE + ", manufacturer="
                + Build.MANUFACTURER + ", myDeviceModel=" + Build.MODEL + ", product=" + Build.PRODUCT + ", language="
                + Locale.getDefault().getDisplayLanguage() + ", locale=" + Locale.getDefault().getISO3Country()
                + ", timezone=" + TimeZone.getDefault().getID() + ", id=" + Build.ID + ", codeVersionId="
                + AppState.getSoftwareVersionId()
                + ", lastOnlineDateTime=" + AppState.getKeyStore().getLastOnlineDateTime().toString(), "TestDjaDialog"); //NON-NLS
    }

    private void sendGetName() {
    }

    private void sendSetName() {
    }

    /**
     * Starts threads that each fill a large list to put the application under memory pressure.
     */
    private void runMemoryPressureTest() {

        // One Runnable is shared by ten threads, but each run builds its own local list. Each list
        // appends up to 10,000,000 references to a single interned literal, so memory grows
        // through the list's backing array, not through copies of the string. Catching Throwable
        // means an OutOfMemoryError is logged and "Done" is still logged afterwards.
        Runnable memoryConsumer = new Runnable() {

            @Override
            public void run() {
                try {
                    ArrayList<String> allocations = new SmartList<String>();
                    for (int i = 0; i < 10000000; i++) {
                        allocations.add("TestingMemoryPressureTestingMemoryPressureTestingMemoryPressureTestingMemoryPressure");
                    }
                } catch (Throwable t) {
                    AppLogger.logThrowable(t);
                }
                AppLogger.logInfo("Done");
            }
        };

        // The threads are neither named nor joined, so this call returns at once while they keep
        // running.
        for (int i = 0; i < 10; i++) {
            new Thread(memoryConsumer).start();
        }
    }

    private void startPacTest() {
        PacTestScreen.launch();
    }

    /**
     * With notBlocking true, the overlay layout is added as its own application window: wrapped to
     * content, translucent, and non-focusable, so key input still reaches the windows behind it.
     * With notBlocking false, the same layout is shown as a long toast stretched to fill the
     * screen. In both cases, failures such as the window manager rejecting the view are logged.
     */
    private void showOverlayTest(boolean notBlocking) {
        try {
            if (notBlocking) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.START;
                // Because of the gravity set above, these offsets are measured in pixels from the
                // top-start corner.
                params.x = 250;
                params.y = 500;
                wm.addView(inflater.inflate(R.layout.pxsecureviewoverlaytest, null), params);
            } else {
                View toastLayout = getLayoutInflater().inflate(R.layout.pxsecureviewoverlaytest, null);
                Toast toast = new Toast(this);
                toast.setGravity(Gravity.FILL, 0, 0);
                toast.setView(toastLayout);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Throwable t) {
            AppLogger.logThrowable(t);
        }
    }

    /**
     * Runs every loaded report on the current patient.
     */
    private void runAaTest() {
        Logger.log("AA Test pressed");
        // The work runs on a separate thread named "Utility Job Processor", so the caller is not
        // blocked. On that thread the cache job runs first, then the current session patient is
        // read. If there is no patient, only a message is shown.
        Thread reportRunner = new Thread(new Runnable() {
            @Override
            public void run() {
                new CacheReferencedReportsJob().execute();
                Patient patient = Session.getCurrentPatient();
                if (patient == null) {
                    ViewUtils.showMessageText("Patient null - not continuing");
                } else {
                    runReports(patient);
                    ViewUtils.showMessageText("Finished running reports");
                }
            }
        },
                "Utility Job Processor"); //NON-NLS
        reportRunner.start();
    }

    private void runReports(Patient patient) {

        // Every report runs with the same default-constructed DateSelection.
        DateSelection dateSelection = new DateSelection();

        ArrayList reports = Report.getAllReports();
        int size = reports.size();
        for (int i = 0; i < size; i++) {
            // Always false, so runReport is told not to stop after the first result.
            boolean stopAfterFirst = false;
            Report report = (Report) reports.get(i);
            // Reports with a set deletion time, and reports the report service does not support,
            // are skipped with a log line and do not stop the loop.
            if (DateTime.isSet(report.getDtDeleted())) {
                Logger.log("Skipping deleted report: " + report.getTitle() + " (" + report.getCategory() + ")");
            } else if (!ReportService.getInstance().isReportSupported(report)) {
                Logger.log("Skipping unsupported report: " + report.getTitle() + " (" + report.getCategory() + ")");
            } else {
                ResultContext resultContext = ReportService.runReport(patient, report, dateSelection, stopAfterFirst, false);
                // The first report whose result is flagged as a full scan is logged as failed and
                // ends the loop. For reports A, B and C, if B is flagged, then A is logged as run,
                // B as failed, and C never runs.
                if (resultContext.isFullScan()) {
                    Logger.log("Report: " + report.getTitle() + " (" + report.getCategory() + ") failed to run");
                    break;
                }
                // The logged value after ">" is the result's isStopped flag.
                Logger.log("Report: " + report.getTitle() + " (" + report.getCategory() + ") ran successfully > " + resultContext.isStopped());
            }
        }
    }

    /**
     * The info dialog always appears, even when the early return then skips the rest. The
     * geospatial request runs on its own thread, using coordinates 0,0 and the background
     * patient's id, and logs the environment from the reply.
     */
    public static void runEasTest() {
        ErrorDialogFragment.showOrRefresh(QueuedDialog.createInfo("Tag", "Info", "Message"));

        if (DateTime.getDefault().isEmpty()) {
            return;
        }

        Logger.log("EAS test!");

        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDataPoint.createFromCoordinates(0.0, 0.0, 1, DateTime.currentDate());
                LocationData ld = new LocationData(0.0, 0.0, 1, DateTime.currentDate());
                String patientId = Session.getBackgroundPatientId();
                RetrieveGeospatialDataHandler result = (RetrieveGeospatialDataHandler) ApiClient.send(new RetrieveGeospatialDataRequest(patientId, ld)).getPayload();
                Logger.log(String.valueOf(result.getEnvironment()));
            }

        }).start();
        // This is logged as soon as the thread starts, so it can appear before the request has
        // been sent or answered.
        Logger.log("Test complete!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK result with data shows its "ReturnedInfo" extra, whatever the request
        // code.
        if (resultCode == RESULT_OK && data != null) {
            ViewUtils.showMessageText("Response info: " + data.getStringExtra("ReturnedInfo"));
        }

        // This check runs after the generic block above, so a successful directory pick first
        // shows the "Response info" message and then exports.
        if (requestCode == 101) {
            handleDirectoryResult(resultCode, data);
        }

        // The superclass handler runs last, after both checks here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreateBuildSpecific() {
        // Not used.
    }

    @Override
    public void savePatient(boolean finishAfterSave) {}

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        // This activity registers as data listener on the date, date-time and time hosts.
        FragmentHost dateField = (FragmentHost) findViewById(R.id.test_date);
        dateField.addDataListener(this);

        FragmentHost dateTimeField = (FragmentHost) findViewById(R.id.test_datetime);
        dateTimeField.addDataListener(this);

        FragmentHost timeField = (FragmentHost) findViewById(R.id.test_time);
        timeField.addDataListener(this);

        PxRadioButtonGroup databaseRadioButtonGroup = findView(R.id.pxstestactivity_database_radiogroup);
        // Each option's key is a number in string form, matching the integer parse that
        // runSqlQuery applies to toggleDatabaseType.
        SmartList<KeyValueItem<String, String>> items = new SmartList<>();
        items.add(new KeyValueItem(String.valueOf(0), getString(R.string.pxstestactivity_user)));
        items.add(new KeyValueItem(String.valueOf(1), getString(R.string.pxstestactivity_reference)));
        items.add(new KeyValueItem(String.valueOf(2), getString(R.string.pxstestactivity_role)));
        items.add(new KeyValueItem(String.valueOf(3), getString(R.string.pxstestactivity_device)));
        databaseRadioButtonGroup.setOptions(items, false);
    }

    @Override
    public void onFilterChanged(DataConnectComponent changedComponent) {
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxstestactivity;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setDateTest(DateTime dateTest) {
        this.dateTest = dateTest;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public void setDateTimeTest(DateTime dateTimeTest) {
        this.dateTimeTest = dateTimeTest;
    }

    public void setSqlText(String sqlString) {
        this.sqlText = sqlString;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public void setToggleDatabaseType(String toggleDatabaseType) {
        this.toggleDatabaseType = toggleDatabaseType;
    }

    @Override
    public void taskCompleted(Object object, String tag) {
        // Only the "TEST" tag is handled, and its result is cast to String, so a result of any
        // other type throws ClassCastException. Every other tag only logs a warning.
        if (tag.equals("TEST")) {
            Dialogs.showLegacyDirect((String) object);
        } else {
            Logger.logWarning("Unexpected tag: " + tag);
        }
    }

    @Override
    public boolean taskCompletedImpl(Object object, String tag) {
        // Returns true for the patient-search tag whatever the response, and false for every other
        // tag. Patients are indexed only for a non-null response with status 0.
        if (tag.equals("px.mw.android.patient_search_patient_search")) {
            ServerResponse response = (ServerResponse) object;
            if (response != null && (response.getStatus() == 0)) {
                addPatients(((SearchPatientReply) response.getPayload()).getPatients());
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void taskStarted(String text, String tag) {
        if (tag.equals("TEST")) {
            Dialogs.showLegacyDirect("STARTING - " + text);
        } else {
            Logger.logWarning("Unexpected tag: " + tag);
        }
    }

    private void searchPatients() {
        searchText = "a a";
        // The fixed text is parsed into criteria, which are captured as final by the Callable that
        // sends them in the background. The tag passed below matches the one taskCompletedImpl
        // checks, which is how the reply reaches addPatients.
        final PatientSearchCriteria criteria = PatientSearchCriteria.parseSearch(searchText, false);
        BackgroundTaskFragment.runTask(new Callable() {
            @Override
            public Object run() {
                return ApiClient.sendRequest(criteria);
            }
        }, "Searching for patients", "px.mw.android.patient_search_patient_search", this); //NON-NLS
    }

    private void chooseLogDirectory() {
        Intent fileExploreIntent = new Intent(
                "android.intent.action.GET_CONTENT");//NON-NLS
        fileExploreIntent.setType("file/*"); //NON-NLS
        try {
            startActivityForResultNewInstanceMaintainingBackStack(fileExploreIntent, 101);
        } catch (android.content.ActivityNotFoundException ex) {
            ViewUtils.showErrorMessage(ex.getMessage(), "px.mw.core.message_util.generic_dialog");
        }
    }

    /**
     * Starts the log sender if it is not already active.
     */
    private void runMjaTest() {
        // Checking the log state first keeps a second button press from starting another log
        // sender.
        if (!AppLogger.getLogState().isInitialised()) {
            AppLogger.startLogSender();
        }

    }

    @Override
    public void onReceived(String value) {

        // Some labels come from resources and others are literals, and only a few comparisons
        // ignore case. The first branch that matches wins, and any value that matches none is
        // reported through AppLogger.
        if (value.equals(getString(R.string.pxstestactivity_notification_toast))) {
            ViewUtils.showMessageText(getString(R.string.pxstestactivity_notification_test));
        } else if (value.equals("BEM Test")) {
            showEscalationTeam();
        } else if (value.equals("MAW TEST")) {
            runMawTest();
        } else if (value.equals("AA Test")) {
            runAaTest();
        } else if (value.equals(getString(R.string.pxstestactivity_notification))) {
            NotificationDispatcher.showNotification(
                    0,
                    new SmartList<>(),
                    "I am a test notification!!!",
                    -1);
        } else if (value.equals(getString(R.string.pxstestactivity_tjp_test_button_text))) {
            AccessRight.logAccessRights();
        } else if (value.equals(getString(R.string.pxstestactivity_log_reference_db_details))) {
            // Logs the table name and row count for each entity id of database type 1, one line
            // per id.
            int[] ids = DatabaseEntry.getEntityIdsForType(1);
            for (int i = 0; i < ids.length; i++) {
                DatabaseService ds = DatabaseService.getInstance();
                long rowCount = ds.getRowCount(ids[i]);
                String name = DatabaseService.getInstance().getTableName(ids[i]);
                AppLogger.logInfo(name + ": " + rowCount);
            }

        } else if (value.equals("APB Test")) {

            // Shows six info dialogs in turn. The first shows the description of a shift detail
            // built with a fixed staff uid. The next two show, for entity types 103 and 100, how
            // many rows lack search tokens out of the total: 2 of 10 reads "2/10". The last three
            // show isPublicHoliday for three fixed dates.
            ShiftDetail staff = new ShiftDetail();
            staff.setStaffMemberUid("fffffff"); //NON-NLS
            Dialogs.showLegacyInfo("Staff desc = " + staff.getDescription()); //NON-NLS

            ArrayList bankHolidays = DatabaseService.getInstance().getAll(103);
            ArrayList emptyBankHolidays = DatabaseService.getInstance().getWithoutSearchTokens(103);
            Dialogs.showLegacyInfo((emptyBankHolidays.size() + "/" + bankHolidays.size()) + " bank holidays have no search tokens"); //NON-NLS

            ArrayList escalationSteps = DatabaseService.getInstance().getAll(100);
            ArrayList emptyEscalationSteps = DatabaseService.getInstance().getWithoutSearchTokens(100);
            Dialogs.showLegacyInfo((emptyEscalationSteps.size() + "/" + escalationSteps.size()) + " escalation steps have no search tokens"); //NON-NLS

            DateTime bh1 = DateTime.parse("30/11/2020"); //NON-NLS
            boolean bh1IsHoliday = ObservationUtilDates.isPublicHoliday(bh1);
            Dialogs.showLegacyInfo("Bank holiday on " + bh1 + "? " + bh1IsHoliday); //NON-NLS

            DateTime bh2 = DateTime.parse("25/12/2020"); //NON-NLS
            boolean bh2IsHoliday = ObservationUtilDates.isPublicHoliday(bh2);
            Dialogs.showLegacyInfo("Bank holiday on " + bh2 + "? " + bh2IsHoliday); //NON-NLS


            DateTime bh3 = DateTime.parse("15/10/2020"); //NON-NLS
            boolean bh3IsHoliday = ObservationUtilDates.isPublicHoliday(bh3);
            Dialogs.showLegacyInfo("Bank holiday on " + bh3 + "? " + bh3IsHoliday); //NON-NLS

        } else if (value.equals("Bluetooth")) {
            // This label only reports a fixed message; the Bluetooth socket test runs from the
            // citizen card reader label.
            AppLogger.reportMessage("StackTrace");
        } else if (value.equals(getString(R.string.pxstestactivity_create_notification_error))) {
            createErrorNotification();
        } else if (value.equals(getString(R.string.pxstestactivity_create_notification_info))) {
            createInfoNotification();
        } else if (value.equals("Memory")) {
            runMemoryPressureTest();
        } else if (value.equals("Test Citizen ID Card Reader")) {
            connectBluetoothDevice();
        } else if (value.equals(getString(R.string.pxstestactivity_test_dja))) {
            showDeviceInfo();
        } else if (value.equalsIgnoreCase("Send getname")) {
            sendGetName();
        } else if (value.equalsIgnoreCase("Send setname")) {
            sendSetName();
        } else if (value.equalsIgnoreCase("Test overlay")) {
            showOverlayTest(false);
        } else if (value.equalsIgnoreCase("Test clickable overlay")) {
            showOverlayTest(true);
        } else if (value.equalsIgnoreCase("PaC Test")) {
            startPacTest();
        } else if (value.equals(getString(R.string.pxstestactivity_test_take_readings))) {
            takeReadings();
        } else if (value.equals("Fatal Error")) {
        } else if (value.equals("Decrypt Logs")) {
            chooseLogDirectory();
        } else if (value.equals("MJA Test")) {
            runMjaTest();
        } else if (value.equals(getString(R.string.pxstestactivity_test_search_patients))) {
            searchPatients();
        } else if (value.equals(getString(R.string.pxstestactivity_run_sql))) {
            runSqlQuery();
        } else if (value.equals("Parse long XML")) {
            parseLongXml(false);
        } else if (value.equals("Parse long XML (unique values)")) {
            parseLongXml(true);
        } else if (value.equals("Core Test Screen")) {
            CoderTestScreen.showWithCount(1);
        } else if (value.equals("OwC Test")) {
            runOwcTest();
        } else if (value.equals("LogTest")) {
            runLogTest();
        } else if (value.equals(getString(R.string.pxstestactivity_eas_test))) {
            // runEasTest is static and takes no activity state, so this call needs no instance
            // context.
            runEasTest();
        } else if (value.equals("RM Test")) {
            TestScreen2.launch();
        } else {
            AppLogger.reportMessage("Unexpected button pressed " + value);
        }
    }
}
