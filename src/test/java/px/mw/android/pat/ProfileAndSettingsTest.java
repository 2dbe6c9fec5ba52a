package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static px.mw.android.pat.AppSession.openFromDrawer;
import static px.mw.android.pat.AppSession.press;
import static px.mw.android.pat.AppSession.typeInto;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;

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

/**
 * Jobs of the profile, organisations and settings pages, done from the home screen as a user does
 * them (the drawer's items, then the pages' buttons), against the server stand-in: the effect is
 * read from the stand-in's data or through the app's own messages.
 */
// The app keeps the logged-on session in static fields; "stubserver" among the instrumented
// packages gives this class a sandbox of its own, and each test's session is dropped after it.
@Config(instrumentedPackages = "stubserver")
public class ProfileAndSettingsTest extends AppSession.AppTest {

    private static final String NEW_PASSWORD = "Orchard2025#x";

    @Test
    public void profileEditReachesTheServer() throws Exception {
        Activity edit = press(openFromDrawer(AppSession.home(), "Sam Taylor"), "Edit");
        // Each field has its edit button beside it, which turns into the save button.
        View mobileButton = fieldButton(AppSession.field(edit, "Mobile Number"));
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
        Activity form = press(openFromDrawer(home, "Sam Taylor"), "Change password");
        typeInto(form, "Current password", AppSession.PASSWORD);
        typeInto(form, "New password", NEW_PASSWORD);
        typeInto(form, "Confirm new password", NEW_PASSWORD);
        press(form, "Change Password");

        assertEquals(102, authenticate(AppSession.PASSWORD).getStatus());
        assertEquals(101, authenticate(NEW_PASSWORD).getStatus());
        // Logged out, the old password no longer opens Sam's data here: nothing opens and the login says so.
        Activity login = press(AppSession.next(openFromDrawer(home, "Logout")), "Back to login");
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
        press(openFromDrawer(AppSession.home(), "Settings"), "Work offline (office only)");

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

        AppSession.dialogShown("Your account was disabled successfully. Patient will now close.");
        assertEquals(PxSSystemExitActivity.class, exit.getClass());
        // The next login restarts the account, as the page said it would.
        AppSession.endSession();
        AppSession.shown(AppSession.home(AppSession.startAtLogin(), "jo.taylor", AppSession.PASSWORD), "Jo Taylor");
    }

    /** The button shown in the field's row. */
    private static View fieldButton(View field) {
        for (View row = field; ; row = (View) row.getParent()) {
            List<ImageView> shown = AppSession.views(row, ImageView.class);
            shown.removeIf(view -> !view.isShown());
            if (!shown.isEmpty()) {
                return shown.get(0);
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
