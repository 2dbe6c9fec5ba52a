package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.clinical.AuthenticateUserMessage;
import app.clinical.DatabaseService;
import app.clinical.PasswordHashing;
import app.clinical.XmlTag;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.AppSession;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Login against the server stand-in: a seeded user's password opens the post-logon page, and
 * going on from it opens the home screen (the logon's sharing consents are saved once); a login
 * refused (no password, a wrong one, a locked or a disabled account) opens nothing and says why.
 */
public class PxSPatLoginActivityMk2Test extends AppSession.AppTest {

    @Test
    public void seededUserReachesHome() throws Exception {
        Activity home = AppSession.home();
        assertEquals(PxSPatDrawerActivity.class, home.getClass());
        // The logon saves the sharing consents 11, 12 and 15 (set off) at the server; the next logon
        // finds them there and saves nothing: no new consent, no new event.
        String consents = "(?s).*Setting=\"5\" Type=\"11\"[^>]*/><SharingConsent [^>]*Setting=\"5\" Type=\"12\"[^>]*/>"
                + "<SharingConsent [^>]*Setting=\"5\" Type=\"15\".*";
        AppSession.waitFor(() -> server.record(PATIENT).matches(consents));
        String saved = server.record(PATIENT);
        AppSession.home();
        AppSession.waitFor(5_000, () -> !server.record(PATIENT).equals(saved));
        assertTrue("consents not saved once", saved.matches(consents) && server.record(PATIENT).equals(saved));
    }

    /** The logon request carries the password hashed only; the user's open data opens again only under its own key. */
    @Test
    public void logonKeepsThePasswordAndTheDataKey() throws Exception {
        AppSession.home();
        XmlTag logon = new AuthenticateUserMessage(AppSession.USER, PasswordHashing.hashPassword(AppSession.PASSWORD.toCharArray()),
                AppSession.PASSWORD, true).getRecord();
        assertNull(logon.getAttribute("PasswordPlain"));
        assertNull(DatabaseService.getInstance().openDatabaseWithKey(AppSession.USER, "not-the-key", 0));
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        Activity login = AppSession.startAtLogin();
        assertRefused(login, AppSession.USER, "", "You must enter a password.");
        assertRefused(login, AppSession.USER, "not-the-password", "Incorrect username or password.");
        assertRefused(login, "lee.morris", "Harbour2024!", "Too many invalid login attempts. Your account is temporarily locked.");
        assertRefused(login, "kim.shaw", "Harbour2024!",
                "Due to excessive invalid password attempts, your account has been disabled.");
    }

    /** robin.hale is asked at login to agree to the terms; a picture on their pages that fails to load leaves them agreeable. */
    @Test
    public void termsWithAPictureThatFailsCanStillBeAgreed() throws Exception {
        Intent start = AppSession.logIn(AppSession.startAtLogin(), "robin.hale", AppSession.PASSWORD);
        Activity pages = Robolectric.buildActivity(PxAppPatActivity.class, start).setup().get();
        AppSession.settle();
        for (WebView web : AppSession.views(pages.getWindow().getDecorView(), WebView.class)) {
            shadowOf(web).getWebViewClient().onReceivedError(web, picture(), null);
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        }
        for (int page = 0; page < 2; page++) {
            for (Button agree : AppSession.views(pages.getWindow().getDecorView(), Button.class)) {
                if (agree.isShown() && "Agree".contentEquals(agree.getText())) {
                    agree.performClick();
                    AppSession.waitFor(5_000, () -> server.record("1005").contains("AgreedVersion=\"1\""));
                    break;
                }
            }
        }
        assertTrue(server.record("1005").contains("AgreedVersion=\"1\""));
    }

    /** A request for a picture on the page, not for the page itself. */
    private static WebResourceRequest picture() {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://terms.example/logo.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Logs in as the user and waits for the message the screen shows (a snack bar, a toast or a dialog
     * that says it, answered OK) and for the login to end; nothing opens. A message shown in a snack
     * bar is tapped, which lets it go.
     */
    private static void assertRefused(Activity login, String user, String password, String message) throws Exception {
        View root = login.getWindow().getDecorView();
        AppSession.find(root, EditText.class, null).setText(user);
        ((EditText) login.findViewById(R.id.pxspatloginactivity_password)).setText(password);
        AppSession.find(root, Button.class, login.getString(R.string.pxspatloginactivity_login)).performClick();
        TextView shown = null;
        Dialog dialog = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !ShadowToast.showedToast(message)
                && (shown = AppSession.find(root, TextView.class, message)) == null; Thread.sleep(20)) {
            AppSession.settle();
            dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && dialog.isShowing() && text != null && text.getText().toString().contains(message)) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            dialog = null;
        }
        assertTrue("Not shown: " + message, ShadowToast.showedToast(message) || shown != null || dialog != null);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && login.getFragmentManager().findFragmentByTag("px.mw.android.auth_authenticate") != null; Thread.sleep(20)) {
            AppSession.settle();
        }
        assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
        if (shown != null) {
            int[] at = new int[2];
            shown.getLocationInWindow(at);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                login.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
            }
        }
    }
}
