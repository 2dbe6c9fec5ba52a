package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;

import app.clinical.AppState;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.SqlCipherShadows;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.pat.screen.PxSPatLauncherActivity;
import px.mw.android.pat.screen.arch.PxAppPatActivity;
import px.mw.android.screen.widget.PxFloatingActionButtonMk2;
import stubserver.StubServer;

/**
 * Login against the server stand-in: a seeded user's password opens the post-logon pages, and
 * going on from them opens the home screen; a wrong password opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.sqlcipher", shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class PxSPatLoginActivityMk2Test {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(Paths.get("stubs/server/seed.xml"));
        int port = server.start(0);
        System.setProperty("app.environment", "bespoke");
        System.setProperty("app.bespokeUrl", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void seededUserReachesHome() throws Exception {
        Intent next = logIn("sam.taylor", "Riverside2024!");
        assertNotNull("login opened nothing", next);
        assertEquals(PxAppPatActivity.class.getName(), next.getComponent().getClassName());

        Activity pages = Robolectric.buildActivity(PxAppPatActivity.class, next).setup().get();
        settle();
        PxFloatingActionButtonMk2 fab = find(pages.getWindow().getDecorView(), PxFloatingActionButtonMk2.class, "Continue");
        assertNotNull("the post-logon page has no Continue", fab);
        fab.performClick();
        Intent home = await(RuntimeEnvironment.getApplication(), 10_000);
        assertNotNull("Continue opened nothing", home);
        assertEquals(PxSPatDrawerActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOpensNothing() throws Exception {
        assertNull(logIn("sam.taylor", "not-the-password"));
    }

    private static Intent logIn(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppState.registerDeviceId("5f3a9c2e7b1d4086");
        // The app is started from its launcher, which hands on to the login screen.
        Robolectric.buildActivity(PxSPatLauncherActivity.class).setup();
        Intent start = await(app, 10_000);
        assertEquals(PxSPatLoginActivityMk2.class.getName(), start.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(PxSPatLoginActivityMk2.class, start).setup().get();
        settle();
        View root = login.getWindow().getDecorView();
        // The username field has no id: it is bound to the activity's Username property.
        find(root, EditText.class, null).setText(user);
        ((EditText) login.findViewById(R.id.pxspatloginactivity_password)).setText(password);
        find(root, Button.class, login.getString(R.string.pxspatloginactivity_login)).performClick();
        return await(app, 20_000);
    }

    /** The next activity the app starts within the time; a dialog on the way is answered yes. */
    private static Intent await(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(20);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The first view of the type with the text, or with any text when text is null. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((android.widget.TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
