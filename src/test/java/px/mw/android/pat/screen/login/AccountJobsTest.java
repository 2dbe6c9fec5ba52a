package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.clinical.SessionManager;
import px.mw.android.pat.AppSession;
import px.mw.android.pat.screen.PxSLoggedOut;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.pat.screen.PxSPatLogoutActivity;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

/**
 * The account jobs around login, as a user does them against the server stand-in: logging out
 * from the home screen's drawer and in again, a username reminder and a password reset (after a
 * wrong code and two passwords that differ) from the login screen's forgotten-details option, and
 * signing up with a practice's sign-up code or without one. What the stand-in would send by email (a username, a reset or verification code)
 * it writes to the console, where it is read.
 */
public class AccountJobsTest extends AppSession.AppTest {

    /**
     * Robolectric keeps the app's static state from test to test, where a new process would start
     * with none: the session a test leaves is cleared as the logged-out screen clears it.
     */
    @After
    public void endSession() {
        SessionManager.clearCaches(true, true);
    }

    @Test
    public void logoutThenLoginAgainReachesHome() throws Exception {
        Intent pages = AppSession.logIn(AppSession.startAtLogin(), AppSession.USER, AppSession.PASSWORD);
        ActivityController<PxAppPatActivity> wizard = Robolectric.buildActivity(PxAppPatActivity.class, pages).setup();
        AppSession.settle();
        // The practice's care episode is the GP registration, which links its services.
        AppSession.shown(wizard.get(), "Good news! Airmid is automatically linked to your GP, giving you access to the following services:");
        AppSession.click(AppSession.shown(wizard.get(), "Continue"));
        Intent start = AppSession.await(20_000);
        ActivityController<PxSPatDrawerActivity> home = Robolectric.buildActivity(PxSPatDrawerActivity.class, start).setup();
        AppSession.settle();
        // The platform destroys the finished post-logon page.
        wizard.pause().stop().destroy();
        ExpandableListView drawer = AppSession.find(home.get().getWindow().getDecorView(), ExpandableListView.class, null);
        ExpandableListAdapter items = drawer.getExpandableListAdapter();
        for (int i = 0; i < items.getGroupCount(); i++) {
            View item = items.getGroupView(i, false, null, drawer);
            if (AppSession.find(item, TextView.class, "Logout") != null) {
                item.performClick();
            }
        }
        Intent logout = AppSession.await(20_000);
        assertEquals(PxSPatLogoutActivity.class.getName(), logout.getComponent().getClassName());
        Robolectric.buildActivity(PxSPatLogoutActivity.class, logout).setup();
        // The logout screen starts in a cleared task: the platform destroys the home screen.
        home.pause().stop().destroy();
        Intent loggedOut = AppSession.await(20_000);
        assertEquals(PxSLoggedOut.class.getName(), loggedOut.getComponent().getClassName());
        AppSession.click(AppSession.shown(Robolectric.buildActivity(PxSLoggedOut.class, loggedOut).setup().get(), "Back to login"));
        Intent login = AppSession.await(20_000);
        assertEquals(PxSPatLoginActivityMk2.class.getName(), login.getComponent().getClassName());
        // As on a device, the same process takes another user in again: a wrong password (which
        // does not open the user's data here) opens nothing and says so, the right one opens home.
        Activity again = AppSession.start(login);
        assertNull(AppSession.logIn(again, AppSession.USER, "Wrong2024!x"));
        AppSession.shown(again, "Incorrect username or password.");
        AppSession.home(again, AppSession.USER, AppSession.PASSWORD);
    }

    @Test
    public void forgottenUsernameIsSentToTheEmailAddress() throws Exception {
        Activity login = AppSession.startAtLogin();
        AppSession.click(AppSession.shown(login, "Forgotten your details?"));
        choose(login, "Forgotten username");
        Activity screen = AppSession.start(AppSession.await(20_000));
        List<EditText> fields = fields(screen);
        fields.get(0).setText("Sam");
        fields.get(1).setText("Taylor");
        pickDate(fields.get(2), 1985, 3, 12);
        fields.get(3).setText("sam.taylor@example.com");
        String shown = "If the details you have entered match to an account, your username will be emailed to you. "
                + "Alternatively, you can check or change your username directly through your care provider.";
        String mail = console(() -> {
            AppSession.click(AppSession.shown(screen, "Submit"));
            return AppSession.dialogShown(shown);
        });
        assertTrue(mail.contains("Username reminder to sam.taylor@example.com: sam.taylor"));
    }

    @Test
    public void resetPasswordAfterMistakesLogsInWithTheNewPassword() throws Exception {
        Activity login = AppSession.startAtLogin();
        fields(login).get(0).setText("jo.taylor");
        AppSession.click(AppSession.shown(login, "Forgotten your details?"));
        choose(login, "Reset password");
        Activity request = AppSession.start(AppSession.await(20_000));
        Intent[] next = new Intent[1];
        String mail = console(() -> {
            AppSession.click(AppSession.shown(request, "Request Code"));
            return next[0] = AppSession.await(20_000);
        });
        Matcher code = Pattern.compile("Password reset code for jo.taylor \\(to [^)]*\\): (\\d+)").matcher(mail);
        assertTrue(code.find());
        Activity codeEntry = AppSession.start(next[0]);
        // A wrong code is refused; the right one opens the new password page.
        fields(codeEntry).get(0).setText(code.group(1) + "9");
        AppSession.click(AppSession.shown(codeEntry, "Submit Code"));
        assertNull(AppSession.await(3_000));
        AppSession.dialogShown("The username or code you entered is incorrect.");
        fields(codeEntry).get(0).setText(code.group(1));
        AppSession.click(AppSession.shown(codeEntry, "Submit Code"));
        Activity newPassword = AppSession.start(AppSession.await(20_000));
        fields(newPassword).get(0).setText("Orchard2025!w");
        fields(newPassword).get(1).setText("Orchard2025!v");
        AppSession.click(AppSession.shown(newPassword, "Submit"));
        assertNotNull(AppSession.find(newPassword.getWindow().getDecorView(), TextView.class, "The two passwords must match."));
        fields(newPassword).get(1).setText("Orchard2025!w");
        AppSession.click(AppSession.shown(newPassword, "Submit"));
        Activity again = AppSession.start(AppSession.await(20_000));
        AppSession.dialogShown("Password reset successfully");
        Intent in = AppSession.logIn(again, "jo.taylor", "Orchard2025!w");
        assertEquals(PxAppPatActivity.class.getName(), in.getComponent().getClassName());
    }

    @Test
    public void signUpWithCodeOpensTheNewAccountsHome() throws Exception {
        Activity login = AppSession.startAtLogin();
        AppSession.click(AppSession.shown(login, "Sign up"));
        choose(login, "I have a signup code");
        Intent start = AppSession.await(20_000);
        ActivityController<PxAppPatActivity> wizard = Robolectric.buildActivity(PxAppPatActivity.class, start).setup();
        Activity pages = wizard.get();
        AppSession.settle();
        List<EditText> fields = fields(pages);
        fields.get(0).setText("48273915");
        fields.get(1).setText("Evans");
        pickDate(fields.get(2), 1992, 1, 17);
        buttons(pages, "Next").get(0).performClick();
        settle(30);
        fields.get(3).setText("chris.evans");
        fields.get(4).setText("Bridge2025!st");
        fields.get(5).setText("Bridge2025!st");
        buttons(pages, "Next").get(1).performClick();
        settle(30);
        agreeToTerms(pages);
        buttons(pages, "Create Account").get(0).performClick();
        settle(30);
        assertTrue(pages.isFinishing());
        // The wizard logs the new account on once its activity has stopped.
        wizard.pause().stop().destroy();
        Intent home = AppSession.await(20_000);
        assertEquals(PxSPatDrawerActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void signUpWithoutCodeOpensTheNewAccountsHome() throws Exception {
        Activity login = AppSession.startAtLogin();
        AppSession.click(AppSession.shown(login, "Sign up"));
        choose(login, "Create account without code");
        ActivityController<PxAppPatActivity> wizard = Robolectric.buildActivity(PxAppPatActivity.class, AppSession.await(20_000)).setup();
        Activity pages = wizard.get();
        AppSession.settle();
        AppSession.field(pages, "NHS number").setText("9434765811");
        AppSession.field(pages, "Name").setText("Alex Morgan");
        pickDate(AppSession.field(pages, "Date Of Birth"), 1990, 5, 21);
        AppSession.field(pages, "Gender").performClick();
        choose(pages, "Female");
        AppSession.field(pages, "Mobile Number").setText("07700900777");
        AppSession.field(pages, "Email Address").setText("alex.morgan@example.net");
        buttons(pages, "Next").get(0).performClick();
        settle(30);
        AppSession.field(pages, "Username").setText("alex.morgan");
        AppSession.field(pages, "Password").setText("Harbour2025!q");
        AppSession.field(pages, "Confirm password").setText("Harbour2025!q");
        // The verification page, after the terms, has a code sent to the email address.
        String mail = console(() -> {
            buttons(pages, "Next").get(1).performClick();
            settle(30);
            agreeToTerms(pages);
            return null;
        });
        Matcher code = Pattern.compile("Verification code for alex.morgan@example.net: (\\d+)").matcher(mail);
        assertTrue(code.find());
        AppSession.field(pages, "Verification code").setText(code.group(1));
        buttons(pages, "Next").get(2).performClick();
        settle(30);
        buttons(pages, "Create Account").get(0).performClick();
        settle(30);
        // The wizard logs the new account on once its activity has stopped.
        wizard.pause().stop().destroy();
        Activity home = AppSession.start(AppSession.await(20_000));
        assertEquals(PxSPatDrawerActivity.class, home.getClass());
        assertTrue(AppSession.find(home.getWindow().getDecorView(), TextView.class, "Riverside Health Centre") != null);
    }

    /** A user who has not agreed to the terms in force (version 1) is asked at login. */
    @Test
    public void termsAgreedAtLoginAreSavedAsTheVersionInForce() throws Exception {
        Intent start = AppSession.logIn(AppSession.startAtLogin(), "robin.hale", AppSession.PASSWORD);
        ActivityController<PxAppPatActivity> wizard = Robolectric.buildActivity(PxAppPatActivity.class, start).setup();
        Activity pages = wizard.get();
        AppSession.settle();
        agreeToTerms(pages);
        // What the stand-in keeps decides whether the next login asks again.
        assertTrue(server.record("1005").contains("AgreedVersion=\"1\""));
    }

    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            AppSession.settle();
            Thread.sleep(30);
        }
    }

    /** Agrees to the terms and the privacy policy pages of the wizard. */
    private static void agreeToTerms(Activity pages) throws InterruptedException {
        // Robolectric's WebView loads nothing: the page-loaded callback stands for the terms loading.
        for (WebView web : AppSession.views(pages.getWindow().getDecorView(), WebView.class)) {
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        }
        for (int page = 0; page < 2; page++) {
            for (Button agree : buttons(pages, "Agree")) {
                if (agree.isShown()) {
                    agree.performClick();
                    settle(10);
                    break;
                }
            }
        }
    }

    /** Picks the item of the choice list the activity shows. */
    private static void choose(Activity activity, String text) throws Exception {
        settle(20);
        DialogFragment list = (DialogFragment) activity.getFragmentManager().findFragmentByTag("px.mw.android.background_task");
        View root = list.getDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, 800);
        View item = AppSession.find(root, TextView.class, text);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    /** Taps the date field and sets the date in the picker it opens (month from 0). */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        AppSession.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.settle();
    }

    private static List<EditText> fields(Activity activity) {
        return AppSession.views(activity.getWindow().getDecorView(), EditText.class);
    }

    private static List<Button> buttons(Activity activity, String text) {
        List<Button> found = new ArrayList<>();
        for (Button button : AppSession.views(activity.getWindow().getDecorView(), Button.class)) {
            if (text.contentEquals(button.getText())) {
                found.add(button);
            }
        }
        return found;
    }

    /** What the stand-in writes to the console (its email) while the step runs. */
    private static String console(Callable<Object> step) throws Exception {
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                mail.write(b);
            }
        }, true));
        try {
            step.call();
        } finally {
            System.setOut(out);
        }
        return mail.toString();
    }
}
