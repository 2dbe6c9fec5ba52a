package px.mw.android.pat.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.clinical.AppState;
import px.mw.android.pat.AppSession;
import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;

/**
 * The start with a build the server has marked out of date: the app installed is release 0.8 (its
 * software version id is in the seed, older than the minimum), so the version check answers that it
 * is out of date and the splash shows the critical update; continuing offline goes on to login, and
 * Update downloads the current build's file from the server and hands it on to the installer.
 */
public class CriticalUpdateTest extends AppSession.StandInTest {

    @Test
    public void anOutOfDateBuildIsToldToUpdate() throws Exception {
        AlertDialog critical = criticalUpdate();
        String message = ((TextView) critical.findViewById(android.R.id.message)).getText().toString();
        assertEquals("There is a critical update available for " + app.clinical.SessionManager.getVersion()
                + ". You must update in order to continue online.", message);

        critical.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(PxSPatLoginActivityMk2.class.getName(), AppSession.await(20_000).getComponent().getClassName());
    }

    @Test
    public void updateHandsTheDownloadedBuildToTheInstaller() throws Exception {
        criticalUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.start(AppSession.await(20_000));

        Intent install = AppSession.await(20_000);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/PatientApp-1.0.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    /** Starts the app at its splash as release 0.8 and returns the critical update dialog it shows. */
    private static AlertDialog criticalUpdate() throws Exception {
        // The software version id the app sends with every message (the CRC of release 0.8's APK).
        AppState.getClock().setId(2794137065L);
        Robolectric.buildActivity(PxSPatLauncherActivity.class).setup();

        AlertDialog[] critical = new AlertDialog[1];
        assertTrue("no critical update dialog", AppSession.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (critical[0] == null && dialog instanceof AlertDialog && dialog.isShowing()) {
                AlertDialog alert = (AlertDialog) dialog;
                if ("Update".contentEquals(alert.getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                    critical[0] = alert;
                } else {
                    // First the office build's own warning that it is old (Continue) and the notice that
                    // the device works offline (OK); the user goes on.
                    boolean ok = alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().length() == 0;
                    alert.getButton(ok ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            return critical[0] != null;
        }));
        return critical[0];
    }
}
