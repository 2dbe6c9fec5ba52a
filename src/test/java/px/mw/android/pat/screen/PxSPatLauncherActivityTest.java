package px.mw.android.pat.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;
import px.mw.android.pat.AppSession;

/**
 * The start: the app is created from the manifest's Application class, the launcher checks the
 * version with the server (the stand-in, through the bespoke environment) and hands on to the
 * login screen. In the bespoke (office) environment the launcher warns when the build is over a
 * day old; a fresh build starts without that warning.
 */
public class PxSPatLauncherActivityTest extends AppSession.StandInTest {

    @Test
    public void launcherHandsOnToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("px.mw.android.pat.PxApplicationPatient", app.getClass().getName());

        Robolectric.buildActivity(PxSPatLauncherActivity.class).setup();
        long end = System.currentTimeMillis() + 20_000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertFalse("a dialog held up the start", dialog != null && dialog.isShowing());
            Thread.sleep(20);
        }

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the launcher started no activity", next);
        assertEquals(PxSPatLoginActivityMk2.class.getName(), next.getComponent().getClassName());
    }
}
