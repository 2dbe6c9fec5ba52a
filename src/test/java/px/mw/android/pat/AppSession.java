package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.clinical.ActivityGroupItem;
import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.DatabaseConnections;
import app.clinical.FileStore;
import app.clinical.FileStore2;
import app.clinical.FileUtils2;
import app.clinical.JobQueue;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.pat.screen.PxSPatLauncherActivity;
import px.mw.android.pat.screen.arch.PxAppPatActivity;
import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;
import px.mw.android.screen.widget.ExpandableGroup;
import px.mw.android.util.AndroidFileHelper;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.DiagnosticsLogger;
import stubserver.StubServer;

/**
 * Test support: runs the real app against the server stand-in as a user does, from the launcher
 * through the login screen and the post-logon page to the home screen. A test class that uses it
 * extends {@link AppTest}, its class set-up.
 */
public final class AppSession {

    /** How a view's text is matched to the text looked for. */
    public enum Match {
        /** The view shows the text. */
        WHOLE,
        /** The view shows the text and is on screen (not on a page out of sight). */
        ON_SCREEN,
        /** The view's text holds the text (an entry may show several lines). */
        PART,
        /** The view's text begins with the text. */
        BEGINNING,
        /** The view is a field shown with the text as its hint. */
        HINT
    }

    /**
     * The class set-up of a test against the stand-in, which its class extends: Robolectric runs it,
     * and the stand-in is started before its tests and stopped after them (in each sandbox they run
     * in: a test that names one more instrumented package has one of its own).
     */
    @RunWith(RobolectricTestRunner.class)
    public abstract static class StandInTest {

        protected static StubServer server;

        @BeforeClass
        public static void startStandIn() throws Exception {
            server = startServer();
        }

        @AfterClass
        public static void stopStandIn() {
            server.stop();
        }
    }

    /**
     * The class set-up of a test through the app: the stand-in's, with SQLCipher run on the
     * framework's SQLite; the session each test leaves is ended.
     */
    @Config(instrumentedPackages = "net.sqlcipher", shadows = {SqlCipherShadows.ShadowDatabase.class,
            SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
    public abstract static class AppTest extends StandInTest {

        /** The record of the seeded user (USER). */
        protected static final String PATIENT = "1001";

        /** The app's process starts with no session and an empty job queue; the next test's app does too. */
        @After
        public void endSession() {
            AppSession.endSession();
        }
    }

    public static final String USER = "sam.taylor";
    public static final String PASSWORD = "Riverside2024!";

    /** The activities started here in this session's task, the top first. */
    private static final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();

    private AppSession() {
    }

    /** Starts the stand-in on a free port and points the app's setting at it; call before the app is created. */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/server/seed.xml"));
        int port = server.start(0);
        System.setProperty("app.environment", "bespoke");
        System.setProperty("app.bespokeUrl", "http://127.0.0.1:" + port);
        return server;
    }

    /** The wiring the Application does at start that the record's entities read, for a test on a plain Application. */
    public static void wireApplication() {
        AppContextHelper.setAppContext(RuntimeEnvironment.getApplication());
        AppLogger.setLogSink(new DiagnosticsLogger());
        FileStore2.setInstance(new AndroidFileHelper());
        FileUtils2.setFileStore(new FileStore());
    }

    /** Starts the app at its launcher and returns the login screen it hands on to. */
    public static Activity startAtLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's device has no ANDROID_ID, which the app registers at start as its device id.
        // Each test's app is a new install with an id of its own: an earlier test's app, still
        // running beside it, numbers its messages to the stand-in apart (a resent message, by device
        // and message id, gets the reply it got before).
        AppState.registerDeviceId(String.format("%016x", new Random().nextLong()));
        shown.clear();
        Robolectric.buildActivity(PxSPatLauncherActivity.class).setup();
        Intent start = await(20_000);
        assertEquals(PxSPatLoginActivityMk2.class.getName(), start.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(PxSPatLoginActivityMk2.class, start).setup().get();
        settle();
        return login;
    }

    /** Types the user and password into the login screen, presses LOG IN and returns what it opens, or null. */
    public static Intent logIn(Activity login, String user, String password) throws Exception {
        View root = login.getWindow().getDecorView();
        // The username field has no id: it is bound to the activity's Username property.
        find(root, EditText.class, null).setText(user);
        ((EditText) login.findViewById(R.id.pxspatloginactivity_password)).setText(password);
        find(root, Button.class, login.getString(R.string.pxspatloginactivity_login)).performClick();
        return await(20_000);
    }

    /**
     * Logs the seeded user in, goes on from the post-logon page (shown on a first login only) and
     * returns the home screen.
     */
    public static Activity home() throws Exception {
        return home(startAtLogin(), USER, PASSWORD);
    }

    /** The activity the app starts next (a dialog on the way is answered yes), or the same one when it starts none. */
    public static Activity next(Activity current) throws Exception {
        Intent intent = await(5_000);
        return intent == null ? current : start(intent);
    }

    /** Builds and shows the activity the intent names, as the platform does. */
    public static Activity start(Intent intent) throws Exception {
        return open(intent).get();
    }

    /** Builds and shows the activity the intent names over the ones shown before it (it is the one underneath when the next finishes). */
    public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).setup();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            shown.clear();
        }
        shown.push(activity);
        settle();
        return activity;
    }

    /**
     * The next activity the app starts within the time, or null; a dialog on the way is answered yes
     * (its positive button, or its only button, such as an error's OK).
     */
    public static Intent await(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                answer((AlertDialog) dialog);
            }
            Thread.sleep(20);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper, its clock moving on 100 ms. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        resumeUnderneath();
    }

    /**
     * As the platform does when the activity on top finishes (one started here, or one a test built
     * over it): the one underneath is started and resumed again.
     */
    private static void resumeUnderneath() {
        Activity current = PxApplication.getCurrentActivity();
        boolean uncovered = false;
        while (!shown.isEmpty() && shown.peek().get().isFinishing()) {
            shown.pop();
            uncovered = true;
        }
        // Unless it is started again already.
        if (!shown.isEmpty() && current != shown.peek().get() && (uncovered || current != null && current.isFinishing())) {
            shown.peek().pause().stop().restart().resume();
        }
    }

    /** The first view of the type showing the text (any text when null), or null. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        for (T found : views(view, type)) {
            if (text == null || found instanceof TextView && text.contentEquals(((TextView) found).getText())) {
                return found;
            }
        }
        return null;
    }

    /** Logs the user in from the login screen, goes on from the post-logon page and returns the home screen. */
    public static Activity home(Activity login, String user, String password) throws Exception {
        Intent home = logIn(login, user, password);
        if (PxAppPatActivity.class.getName().equals(home.getComponent().getClassName())) {
            ActivityController<PxAppPatActivity> wizard = Robolectric.buildActivity(PxAppPatActivity.class, home).setup();
            settle();
            find(wizard.get().getWindow().getDecorView(), Button.class, "Continue").performClick();
            home = await(20_000);
            // The home screen starts in a cleared task: the platform destroys the post-logon page.
            wizard.pause().stop().destroy();
        }
        assertEquals(PxSPatDrawerActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<PxSPatDrawerActivity> drawer = Robolectric.buildActivity(PxSPatDrawerActivity.class, home).setup();
        // The home screen starts in a cleared task.
        shown.clear();
        shown.push(drawer);
        settle();
        return drawer.get();
    }

    /** Presses the dialog's positive button, or its only button when it has no positive one (an error's OK). */
    public static void answer(AlertDialog dialog) {
        Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        (yes.getVisibility() == View.VISIBLE ? yes : dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
    }

    /**
     * The app's process starts with no session, an empty job queue, no open database and a
     * connectivity monitor that no screen listens to; so does the next test's app.
     */
    public static void endSession() {
        AppState.resetSettings();
        AppState.resetKeyStore();
        JobQueue.reset();
        DatabaseConnections.closeAll();
    }

    /** The user comes back to the activity from the one it started: it is stopped and started again. */
    public static void returnTo(Activity activity) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        settle();
    }

    /** Clicks the view showing the text (or the part around it that takes the click); returns the activity then shown. */
    public static Activity press(Activity activity, String text) throws Exception {
        return press(activity, Match.WHOLE, text);
    }

    /** Clicks the view whose text matches once it shows (or the part around it that takes the click); returns the activity then shown. */
    public static Activity press(Activity activity, Match match, String text) throws Exception {
        return press(shown(activity, match, text), activity);
    }

    /**
     * The view showing the text once the activity shows it (screens fill their lists from the server
     * in the background); fails when it does not within 20 s.
     */
    public static TextView shown(Activity activity, String text) throws InterruptedException {
        return shown(activity, Match.WHOLE, text);
    }

    /**
     * The first text view under the view (or the activity's window) whose text matches, once it shows
     * (screens fill themselves from the server in the background); fails when none does within 20 s.
     */
    public static TextView shown(Object in, Match match, String text) throws InterruptedException {
        waitFor(() -> find(in, match, text) != null);
        TextView view = find(in, match, text);
        assertNotNull("not shown: " + text, view);
        return view;
    }

    /** The first text view under the view (or the activity's window) whose text matches now, or null. */
    public static TextView find(Object in, Match match, String text) {
        for (TextView view : views(in, TextView.class)) {
            String shown = String.valueOf(match == Match.HINT ? view.getHint() : view.getText());
            if ((match != Match.ON_SCREEN && match != Match.HINT || view.isShown())
                    && (match == Match.PART ? shown.contains(text) : match == Match.BEGINNING ? shown.startsWith(text) : shown.equals(text))) {
                return view;
            }
        }
        return null;
    }

    /** The views of the type under the view (or the activity's window), the view first, in the order they are drawn. */
    public static <T extends View> List<T> views(Object in, Class<T> type) {
        View view = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Waits up to 20 s for the condition, the app running meanwhile; whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(20_000, condition);
    }

    /** Waits up to the time for the condition (it ends as soon as the condition holds), the app running meanwhile; whether it holds. */
    public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Waits for the record the server keeps to hold the text (the app sends a save from its job queue); fails when it does not within 20 s. */
    public static void awaitRecord(StubServer server, String patient, String text) throws InterruptedException {
        assertTrue("not in the record: " + text, waitFor(() -> server.record(patient).contains(text)));
    }

    /** Clicks the view (or the part around it that takes the click); returns the activity then shown. */
    public static Activity press(View view, Activity activity) throws Exception {
        click(view);
        return next(activity);
    }

    /** Clicks the view, or the part around it that takes the click (a switch or a box, a list's row). */
    public static void click(View view) {
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View
                && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        settle();
    }

    /** Clicks the drawer's row of the action type; returns the activity it opens. */
    public static Activity openFromDrawer(Activity home, int type) throws Exception {
        ExpandableListView list = home.findViewById(R.id.pxdrawerlayout_drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Object key = ((ExpandableGroup) adapter.getGroup(g)).getKey();
            if (key instanceof ActivityGroupItem && ((ActivityGroupItem) key).getEntry().getActionType() == type) {
                adapter.getGroupView(g, false, null, list).performClick();
                settle();
                return next(home);
            }
        }
        throw new AssertionError("No drawer item " + type);
    }

    /** Clicks the drawer's item showing the text; returns the activity it opens. */
    public static Activity openFromDrawer(Activity home, String text) throws Exception {
        ExpandableListView list = home.findViewById(R.id.pxdrawerlayout_drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View item = adapter.getGroupView(i, false, null, list);
            if (find(item, TextView.class, text) != null) {
                item.performClick();
                return next(home);
            }
        }
        throw new AssertionError("No drawer item " + text);
    }

    /** The field under the view (or the activity's window) whose hint is the text, once it shows; fails when none does within 20 s. */
    public static TextView field(Object in, String hint) throws InterruptedException {
        return shown(in, Match.HINT, hint);
    }

    /** Types the text into the field under the view (or the activity's window) whose hint it is. */
    public static void typeInto(Object in, String hint, String text) throws InterruptedException {
        field(in, hint).setText(text);
    }

    /** The message of the last dialog shown that holds the text, once one shows; fails when none does within 20 s. */
    public static String dialogShown(String text) throws InterruptedException {
        assertTrue("no dialog: " + text, waitFor(() -> dialogMessage(text) != null));
        return dialogMessage(text);
    }

    /** The message of the last dialog shown that holds the text, or null. */
    private static String dialogMessage(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView message = dialogs.get(i).findViewById(android.R.id.message);
            if (message != null && message.getText().toString().contains(text)) {
                return message.getText().toString();
            }
        }
        return null;
    }
}
