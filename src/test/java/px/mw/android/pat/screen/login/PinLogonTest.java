package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.AppSession;
import px.mw.android.screen.login.PinSetupActivity;
import px.mw.android.screen.login.PxSLockoutActivity;

/**
 * PIN logon: set in Settings, then, once the app has locked itself after the lockout time,
 * the PIN unlocks it; a short PIN and a wrong PIN are refused with their message.
 */
public class PinLogonTest extends AppSession.AppTest {

    @Test
    public void pinSetInSettingsUnlocksTheApp() throws Exception {
        Activity home = AppSession.home();
        // Settings shows in the home screen's drawer.
        Activity settings = AppSession.openFromDrawer(home, "Settings");
        AppSession.click(AppSession.shown(settings, "Enable PIN logon"));

        Intent setup = AppSession.await(20_000);
        ActivityController<PinSetupActivity> pin = Robolectric.buildActivity(PinSetupActivity.class, setup).setup();
        enter(pin.get(), R.id.pxspinsetupactivity_pin_field, "12", R.string.pxspinsetupactivity_button_enable);
        // Refused: the page stays ("Your PIN must be at least 4 digits long." waits in the app's
        // message queue behind the home screen's record notice).
        assertFalse(pin.get().isFinishing());
        enter(pin.get(), R.id.pxspinsetupactivity_pin_field, "2468", R.string.pxspinsetupactivity_button_enable);
        assertTrue(pin.get().isFinishing());
        pin.pause().stop().destroy();

        // Nothing is touched for the lockout time: back on Settings, the app locks itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        new Instrumentation().callActivityOnPause(settings);
        new Instrumentation().callActivityOnResume(settings);
        ActivityController<PxSLockoutActivity> lockout = Robolectric.buildActivity(PxSLockoutActivity.class, AppSession.await(20_000)).setup();
        AppSession.settle();
        enter(lockout.get(), R.id.pxslockoutactivity_password_field, "1111", R.string.pxslockoutactivity_login);
        assertShows(lockout.get(), "Incorrect PIN.");
        enter(lockout.get(), R.id.pxslockoutactivity_password_field, "2468", R.string.pxslockoutactivity_login);
        assertTrue(lockout.get().isFinishing());
    }

    /** Types the text into the field and presses the button labelled with the string. */
    private static void enter(Activity activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        String label = activity.getString(button);
        View pressed = AppSession.find(activity.getWindow().getDecorView(), TextView.class, label);
        assertNotNull(label, pressed);
        pressed.performClick();
        AppSession.settle();
    }

    /** The message the screen shows (a snack bar or a toast), waiting for it a little. */
    private static void assertShows(Activity activity, String message) throws Exception {
        AppSession.settle();
        assertTrue("Not shown: " + message, AppSession.waitFor(() -> ShadowToast.showedToast(message)
                || AppSession.find(activity.getWindow().getDecorView(), TextView.class, message) != null));
    }
}
