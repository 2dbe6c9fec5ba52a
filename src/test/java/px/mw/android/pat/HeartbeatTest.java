package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.clinical.CacheLoader;
import app.clinical.Job;
import app.clinical.JobQueueItem;
import app.clinical.TemplateDownloadTask;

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

    /** A queued views download or ward stays loader, reloaded from its stored type, is rebuilt as the same job. */
    @Test
    public void queuedDownloadIsRebuiltFromItsStoredType() throws Exception {
        AppSession.home();
        Job views = new TemplateDownloadTask(2);
        assertEquals(views.getDescription(), JobQueueItem.createRunnable(views.getJobType()).getDescription());
        Job wardStays = CacheLoader.createWardStaysLoader();
        assertEquals(wardStays.getDescription(), JobQueueItem.createRunnable(wardStays.getJobType()).getDescription());
    }
}
