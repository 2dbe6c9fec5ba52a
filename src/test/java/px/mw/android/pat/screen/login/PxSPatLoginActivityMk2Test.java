package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import px.mw.android.pat.AppSession;
import px.mw.android.pat.SqlCipherShadows;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import stubserver.StubServer;

/**
 * Login against the server stand-in: a seeded user's password opens the post-logon page, and
 * going on from it opens the home screen; a wrong password opens nothing.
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
    public void wrongPasswordOpensNothing() throws Exception {
        assertNull(AppSession.logIn(AppSession.startAtLogin(), AppSession.USER, "not-the-password"));
    }
}
