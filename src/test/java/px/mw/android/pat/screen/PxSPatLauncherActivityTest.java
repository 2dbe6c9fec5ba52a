package px.mw.android.pat.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;
import px.mw.android.pat.AppSession;
import stubserver.StubServer;

/**
 * The start: the app is created from the manifest's Application class, the launcher checks the
 * version with the server (the stand-in, through the bespoke environment) and hands on to the
 * login screen. In the bespoke (office) environment the launcher first warns that the build is old;
 * the test continues past that warning as a user would once its countdown has run.
 */
@RunWith(RobolectricTestRunner.class)
public class PxSPatLauncherActivityTest {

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
    public void launcherHandsOnToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("px.mw.android.pat.PxApplicationPatient", app.getClass().getName());

        Robolectric.buildActivity(PxSPatLauncherActivity.class).setup();
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // The looper's clock moves on too, for the launcher's timers (the warning counts down 5 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(20);
        }

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the launcher started no activity", next);
        assertEquals(PxSPatLoginActivityMk2.class.getName(), next.getComponent().getClassName());
    }
}
