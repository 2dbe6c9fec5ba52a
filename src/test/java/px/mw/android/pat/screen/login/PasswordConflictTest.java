package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static px.mw.android.pat.AppSession.openFromDrawer;
import static px.mw.android.pat.AppSession.typeInto;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.clinical.PasswordHashing;
import app.clinical.SessionManager;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.AppSession;

/**
 * Password conflict: once the password has been changed on another device, the app, logging
 * on again with the old one, shows the conflict, and the profile page offers to resolve it (it does
 * not otherwise); the current and new passwords resolve it. Logging in with the old password after
 * logging out here opens the data on this device, in conflict, the same way; the new password does
 * not open it, and once the data here is deleted it logs on as new to this device. The other device is
 * played by sending its messages to the stand-in as the app sends them.
 */
public class PasswordConflictTest extends AppSession.AppTest {

    private static final String NEW_PASSWORD = "Meadow2025!k";

    private static final String JO = "jo.taylor";

    /** Robolectric keeps the app's static state from test to test: the session a test leaves is cleared as logging out clears it. */
    @After
    public void endSession() {
        SessionManager.clearCaches(true, true);
    }

    @Test
    public void passwordChangedOnAnotherDeviceIsResolved() throws Exception {
        Activity home = AppSession.home();
        assertNull(AppSession.find(openFromDrawer(home, "Sam Taylor"), AppSession.Match.ON_SCREEN, "Resolve password conflict"));

        // Sam changes the password on another device, which ends this device's session.
        changePasswordElsewhere(AppSession.USER);
        // Back on this device, the next thing sent is refused and the logon again with the old password too.
        openFromDrawer(home, "Messages");
        assertNull(AppSession.await(15_000));
        AppSession.dialogShown("Your password has been changed on another device. Please go to the Profile page and choose Resolve Password Conflict.");

        Activity profile = openFromDrawer(home, "Sam Taylor");
        assertNotNull(AppSession.find(profile, AppSession.Match.ON_SCREEN, "Resolve password conflict"));
        AppSession.find(profile.getWindow().getDecorView(), TextView.class, "Resolve password conflict").performClick();
        View page = AppSession.next(profile).getWindow().getDecorView();
        typeInto(page, "Current password", AppSession.PASSWORD);
        typeInto(page, "New password", NEW_PASSWORD);
        AppSession.find(page, TextView.class, "Resolve conflict").performClick();
        AppSession.dialogShown("The password conflict has been resolved.");
    }

    @Test
    public void oldPasswordAfterAChangeElsewhereShowsTheConflict() throws Exception {
        Activity home = AppSession.home(AppSession.startAtLogin(), JO, AppSession.PASSWORD);
        // Jo logs out here, then changes the password on another device.
        Activity logout = openFromDrawer(home, "Logout");
        Activity login = AppSession.press(AppSession.next(logout), "Back to login");
        changePasswordElsewhere(JO);
        // Logging in here with the old password opens Jo's data on this device, in conflict.
        Activity again = AppSession.home(login, JO, AppSession.PASSWORD);
        AppSession.dialogShown("Your password has been changed on another device. Please go to the Profile page and choose Resolve Password Conflict.");
        assertNotNull(AppSession.find(openFromDrawer(again, "Jo Taylor"), AppSession.Match.ON_SCREEN, "Resolve password conflict"));

        // The new password does not open that data: Jo has forgotten the old one and deletes the data
        // on this device; the new password then logs her on as new here, and the old one is refused.
        login = AppSession.press(AppSession.next(openFromDrawer(again, "Logout")), "Back to login");
        AppSession.find(login.getWindow().getDecorView(), EditText.class, null).setText(JO);
        ((EditText) login.findViewById(R.id.pxspatloginactivity_password)).setText(NEW_PASSWORD);
        AppSession.click(AppSession.find(login.getWindow().getDecorView(), Button.class, "Log in"));
        AppSession.dialogShown("Your password has changed");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppSession.dialogShown("All data stored on this device will be deleted.");
        AppSession.answer((AlertDialog) ShadowDialog.getLatestDialog());
        AppSession.dialogShown("The data on this device has been deleted.");
        Activity renewed = AppSession.home(login, JO, NEW_PASSWORD);
        AppSession.shown(renewed, "Jo Taylor");
        login = AppSession.press(AppSession.next(openFromDrawer(renewed, "Logout")), "Back to login");
        assertNull(AppSession.logIn(login, JO, AppSession.PASSWORD));
        AppSession.shown(login, "Incorrect username or password.");
    }

    /** The user changes the password (to NEW_PASSWORD) on another device. */
    private static void changePasswordElsewhere(String user) throws Exception {
        Matcher session = Pattern.compile("SessionId=\"([^\"]+)\"").matcher(
                send("<AuthenticateUser UserName=\"" + user + "\" Password=\"" + hash(AppSession.PASSWORD) + "\"/>"));
        assertTrue(session.find());
        send("<ChangePassword SessionId=\"" + session.group(1) + "\" OldPassword=\"" + hash(AppSession.PASSWORD) + "\" NewPassword=\""
                + hash(NEW_PASSWORD) + "\" OldPasswordPlain=\"" + AppSession.PASSWORD + "\" NewPasswordPlain=\"" + NEW_PASSWORD + "\"/>");
    }

    private static String hash(String password) {
        return PasswordHashing.hashPassword(password.toCharArray());
    }

    /** Sends a message to the server as another device would (XML, gzip, over HTTP) and returns its reply. */
    private static String send(String xml) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/Clinical/Api").openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        try (OutputStream out = new GZIPOutputStream(http.getOutputStream())) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(http.getInputStream())) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }
}
