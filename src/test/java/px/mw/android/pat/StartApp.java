package px.mw.android.pat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.clinical.AppState;

/**
 * The start command (README): starts the server stand-in on a free port, points the app at it
 * through its environment setting, and runs the app under Robolectric from the manifest's
 * Application class and launcher. It follows each activity the app starts, logs in with a seeded
 * user on the login screen, and writes a PNG of each screen it reaches to target/screens.
 *
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppSession.AppTest {

    private static final String LAUNCHER = "px.mw.android.pat.screen.PxSPatLauncherActivity";
    private static final String USER = System.getProperty("start.user", "sam.taylor");
    private static final String PASSWORD = System.getProperty("start.password", "Riverside2024!");

    private static final List<String> FORWARD = List.of("Continue", "Next", "Accept", "Agree", "Done", "Skip");

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's device has no ANDROID_ID, which the app registers at start as its device id.
        AppState.registerDeviceId("5f3a9c2e7b1d4086");
        List<String> reached = new ArrayList<>();
        Intent next = new Intent(Intent.ACTION_MAIN).setClassName(app, LAUNCHER);
        boolean loggedIn = false;
        int pressed = 0;
        for (int step = 1; step <= 8 && next != null; step++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle(app, 10_000);
            String name = String.format("%02d-%s", step, type.getSimpleName());
            screenshot(activity, new File(dir, name + ".png"));
            reached.add(name);
            System.out.println("Reached " + type.getName() + " -> target/screens/" + name + ".png");
            if (!loggedIn && type.getSimpleName().contains("Login") && shadowOf(app).peekNextStartedActivity() == null) {
                loggedIn = true;
                logIn(activity);
                settle(app, 20_000);
                screenshot(activity, new File(dir, name + "-after-login.png"));
            }
            while (loggedIn && pressed < 8 && shadowOf(app).peekNextStartedActivity() == null && pressForward(activity)) {
                settle(app, 10_000);
                screenshot(activity, new File(dir, name + "-after-" + (++pressed) + ".png"));
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Screens reached: " + reached);
    }

    /**
     * Runs the main looper, its clock moving on for the app's timers, until the app starts another
     * activity or the time is up. A dialog the app shows is answered with its positive button (or its
     * only button), as a user going on would.
     */
    private static void settle(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("Dialog answered: " + (message == null ? "" : message.getText()));
                AppSession.answer((AlertDialog) dialog);
            }
            if (shadowOf(app).peekNextStartedActivity() != null) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Types the seeded user's name and password into the login screen and presses its login button. */
    private static void logIn(Activity activity) {
        List<View> views = AppSession.views(activity, View.class);
        EditText user = null;
        EditText password = null;
        Button login = null;
        String loginText = activity.getString(activity.getResources().getIdentifier(
                "pxspatloginactivity_login", "string", activity.getPackageName()));
        for (View v : views) {
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                boolean secret = (e.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
                if (secret && password == null) {
                    password = e;
                } else if (!secret && user == null) {
                    user = e;
                }
            } else if (v instanceof Button && loginText.contentEquals(((Button) v).getText())) {
                login = (Button) v;
            }
        }
        if (user != null) {
            user.setText(USER);
        }
        if (password != null) {
            password.setText(PASSWORD);
        }
        if (login != null) {
            login.performClick();
        }
        System.out.println("Login with " + USER + (login == null ? ": no login button found" : ""));
    }

    /**
     * Presses the button that takes a post-logon page on (its caption one of FORWARD), as a user
     * going through the pages would; false when the screen shows none.
     */
    private static boolean pressForward(Activity activity) {
        List<View> views = AppSession.views(activity, View.class);
        for (View v : views) {
            if (v instanceof Button && v.isShown() && v.isEnabled() && FORWARD.contains(((Button) v).getText().toString())) {
                System.out.println("Pressed " + ((Button) v).getText());
                v.performClick();
                return true;
            }
        }
        return false;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
