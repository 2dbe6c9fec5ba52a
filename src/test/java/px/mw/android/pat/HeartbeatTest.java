package px.mw.android.pat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The heartbeat: once logged in, the app asks the server for the refreshes it missed
 * (FitnessCheckJob), as the logon reply allows it.
 */
@Config(instrumentedPackages = "stubserver")
public class HeartbeatTest extends AppSession.AppTest {

    @Test
    public void heartbeatAsksForMissedRefreshes() throws Exception {
        AppSession.home();
        // The heartbeat looks every 10 seconds whether the refresh cache is due.
        assertTrue(AppSession.waitFor(25_000, () -> server.received().contains("RequestMissingRefreshes")));
    }
}
