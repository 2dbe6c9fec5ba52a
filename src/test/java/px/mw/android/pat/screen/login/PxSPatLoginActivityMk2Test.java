package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.AppSession;
import px.mw.android.pat.SqlCipherShadows;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import stubserver.StubServer;

/**
 * Login against the server stand-in: a seeded user's password opens the post-logon page, and
 * going on from it opens the home screen; a login refused opens nothing and says why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.sqlcipher", shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class PxSPatLoginActivityMk2Test {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void seededUserReachesHome() throws Exception {
        Activity home = AppSession.home();
        assertEquals(PxSPatDrawerActivity.class, home.getClass());
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        Activity login = AppSession.startAtLogin();
        assertRefused(login, AppSession.USER, "", "You must enter a password.");
        assertRefused(login, AppSession.USER, "not-the-password", "Incorrect username or password.");
    }

    /** Logs in as the user and waits for the message the screen shows (a snack bar or a toast); nothing opens. */
    private static void assertRefused(Activity login, String user, String password, String message) throws Exception {
        View root = login.getWindow().getDecorView();
        AppSession.find(root, EditText.class, null).setText(user);
        ((EditText) login.findViewById(R.id.pxspatloginactivity_password)).setText(password);
        AppSession.find(root, Button.class, login.getString(R.string.pxspatloginactivity_login)).performClick();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppSession.settle();
            if (ShadowToast.showedToast(message) || AppSession.find(root, TextView.class, message) != null) {
                assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
                return;
            }
        }
        fail("Not shown: " + message);
    }
}
