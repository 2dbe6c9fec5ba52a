package px.mw.android.pat.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static px.mw.android.pat.AppSession.typeInto;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import px.mw.android.pat.AppSession;
import px.mw.android.pat.screen.PxSPatDrawerActivity;

/**
 * Expired password: logging in with a password the server says has expired opens the
 * expired password page; a new password set there logs the user in.
 */
public class ExpiredPasswordTest extends AppSession.AppTest {

    @Test
    public void expiredPasswordIsChangedAtLogin() throws Exception {
        Activity page = AppSession.start(AppSession.logIn(AppSession.startAtLogin(), "alex.reed", "Harbour2024!"));
        View root = page.getWindow().getDecorView();
        assertNotNull(AppSession.find(root, TextView.class, "Your password has expired. Please change it before logging in."));
        // The page asks only for the new password, twice.
        typeInto(root, "New password", "Lakeside2025!q");
        typeInto(root, "Confirm new password", "Lakeside2025!q");
        AppSession.find(root, TextView.class, "Change Password").performClick();

        assertEquals(PxSPatDrawerActivity.class.getName(), AppSession.await(20_000).getComponent().getClassName());
    }
}
