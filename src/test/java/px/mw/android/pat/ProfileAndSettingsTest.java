package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.clinical.ApiClient;
import app.clinical.AppState;
import app.clinical.AuthenticateUserMessage;
import app.clinical.AuthenticateUserReply;
import app.clinical.ChangePasswordRequest;
import app.clinical.PasswordHashing;
import app.clinical.ServerResponse;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxSSystemExitActivity;
import stubserver.StubServer;

/**
 * Jobs of the profile, organisations and settings pages, done from the home screen as a user does
 * them (the drawer's items, then the pages' buttons), against the server stand-in: the effect is
 * read from the stand-in's data or through the app's own messages.
 */
@RunWith(RobolectricTestRunner.class)
// The app keeps the logged-on session in static fields; "stubserver" among the instrumented
// packages gives this class a sandbox of its own, and each test's session is dropped after it.
@Config(instrumentedPackages = {"net.sqlcipher", "stubserver"}, shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class ProfileAndSettingsTest {

    private static final String NEW_PASSWORD = "Orchard2025#x";

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppSession.startServer();
        AppSession.endSession();
    }

    /** The app's process starts with no session and an empty job queue; the next test's app does too. */
    @After
    public void endSession() {
        AppSession.endSession();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void profileEditReachesTheServer() throws Exception {
        Activity edit = press(openFromDrawer("Sam Taylor"), "Edit");
        // Each field has its edit button beside it, which turns into the save button.
        View mobileButton = fieldButton(find(edit, EditText.class, "Mobile Number"));
        mobileButton.performClick();
        typeInto(edit, "Mobile Number", "07700 900999");
        mobileButton.performClick();
        for (long end = System.currentTimeMillis() + 20_000; !server.record("1001").contains("Mobile=\"07700 900999\"") && System.currentTimeMillis() < end; ) {
            AppSession.await(100);
        }

        assertTrue(server.record("1001").contains("Mobile=\"07700 900999\""));
    }

    @Test
    public void changedPasswordLogsInAtTheServer() throws Exception {
        Activity home = AppSession.home();
        Activity form = press(AppSession.openFromDrawer(home, "Sam Taylor"), "Change password");
        typeInto(form, "Current password", AppSession.PASSWORD);
        typeInto(form, "New password", NEW_PASSWORD);
        typeInto(form, "Confirm new password", NEW_PASSWORD);
        press(form, "Change Password");

        assertEquals(102, authenticate(AppSession.PASSWORD).getStatus());
        assertEquals(101, authenticate(NEW_PASSWORD).getStatus());
        // Logged out, the old password no longer opens Sam's data here: nothing opens and the login says so.
        Activity login = AppSession.press(AppSession.next(AppSession.openFromDrawer(home, "Logout")), "Back to login");
        assertNull(AppSession.logIn(login, AppSession.USER, AppSession.PASSWORD));
        AppSession.shown(login, "Incorrect username or password.");
        AppSession.home(login, AppSession.USER, NEW_PASSWORD);
        // The other tests log in with the seeded password.
        ApiClient.sendMessage(new ChangePasswordRequest(PasswordHashing.hashPassword(AppSession.PASSWORD.toCharArray()),
                PasswordHashing.hashPassword(NEW_PASSWORD.toCharArray()), AppSession.PASSWORD, NEW_PASSWORD), false);
    }

    @Test
    public void workingOfflineStopsSending() throws Exception {
        // The dialog that tells the user the device now works offline is answered OK.
        press(openFromDrawer("Settings"), "Work offline (office only)");

        assertEquals(5, AppState.getPermanentOfflineStatus());
        // The app no longer sends anything: a request gives "no reply".
        assertEquals(1, ApiClient.sendStatusRequest("1001").getStatus());
    }

    @Test
    public void disablingTheAccountClosesTheApp() throws Exception {
        Activity home = AppSession.home(AppSession.startAtLogin(), "jo.taylor", AppSession.PASSWORD);
        Activity page = press(AppSession.openFromDrawer(home, "Jo Taylor"), "Disable account");
        typeInto(page, "Email address", "jo.taylor@example.com");
        // The dialog that lists what will be done is answered Yes, the closing message OK.
        Activity exit = press(page, "Disable Account");

        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            messages.add(message == null ? null : message.getText().toString());
        }
        assertTrue(messages.contains("Your account was disabled successfully. Patient will now close."));
        assertEquals(PxSSystemExitActivity.class, exit.getClass());
        // The next login restarts the account, as the page said it would.
        AppSession.endSession();
        AppSession.shown(AppSession.home(AppSession.startAtLogin(), "jo.taylor", AppSession.PASSWORD), "Jo Taylor");
    }

    /** Logs in, opens the drawer's item showing the text and returns the activity it shows in. */
    private static Activity openFromDrawer(String text) throws Exception {
        return AppSession.openFromDrawer(AppSession.home(), text);
    }

    /** Presses the button (or switch) showing the text; returns the activity that then shows. */
    private static Activity press(Activity activity, String text) throws Exception {
        click(AppSession.shown(activity, text));
        return AppSession.next(activity);
    }

    /** Clicks the view, or the part of the page around it that takes the click. */
    private static void click(View view) {
        while (!(view instanceof CompoundButton) && !view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppSession.settle();
    }

    private static void typeInto(Activity activity, String hint, String text) {
        find(activity, EditText.class, hint).setText(text);
    }

    /** The view of the type whose hint is the text. */
    private static <T extends TextView> T find(Activity activity, Class<T> type, String hint) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View view : all) {
            if (type.isInstance(view) && hint.contentEquals(String.valueOf(((TextView) view).getHint()))) {
                return type.cast(view);
            }
        }
        throw new AssertionError("No field " + hint);
    }

    /** The button shown in the field's row. */
    private static View fieldButton(View field) {
        for (View row = field; ; row = (View) row.getParent()) {
            List<View> shown = new ArrayList<>();
            collect(row, shown);
            shown.removeIf(view -> !(view instanceof ImageView));
            if (!shown.isEmpty()) {
                return shown.get(0);
            }
        }
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static AuthenticateUserReply authenticate(String password) {
        return authenticate(AppSession.USER, password);
    }

    /** Asks the stand-in to log the user in, with the app's own logon message. */
    private static AuthenticateUserReply authenticate(String user, String password) {
        ServerResponse response = ApiClient.sendMessage(new AuthenticateUserMessage(user,
                PasswordHashing.hashPassword(password.toCharArray()), password, false), true);
        return (AuthenticateUserReply) response.getPayload();
    }
}
