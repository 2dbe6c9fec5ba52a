package px.mw.android.pat;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The heartbeat: once logged in, the app asks the server for the refreshes it missed
 * (FitnessCheckJob), as the logon reply allows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.sqlcipher", "stubserver"}, shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class HeartbeatTest {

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
    public void heartbeatAsksForMissedRefreshes() throws Exception {
        AppSession.home();
        // The heartbeat looks every 10 seconds whether the refresh cache is due.
        assertTrue(AppSession.waitFor(25_000, () -> server.received().contains("RequestMissingRefreshes")));
    }
}
