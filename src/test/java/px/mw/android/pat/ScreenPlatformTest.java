package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.clinical.ActionRegistry;
import app.clinical.AllergyPage;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

/**
 * The screen platform under the jobs, as a user meets it from the home screen: what the drawer
 * and the Shortcuts card offer, and where messages show.
 */
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(instrumentedPackages = "px.mw.android.pat.ScreenPlatformTest")
public class ScreenPlatformTest extends AppSession.AppTest {

    /**
     * The drawer lists the items available to this patient (ID Verification is not: no care
     * episode asks for it; nor is Billing), and Add shortcut offers no item the platform hides
     * (Logout) nor Add Referral Out, which shows only in China or on a shared device.
     */
    @Test
    public void drawerAndShortcutsOfferAvailableItems() throws Exception {
        Activity home = AppSession.home();
        ExpandableListView list = home.findViewById(R.id.pxdrawerlayout_drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> drawer = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            TextView text = AppSession.find(adapter.getGroupView(i, false, null, list), TextView.class, null);
            if (text != null) {
                drawer.add(text.getText().toString());
            }
        }
        assertTrue(drawer.toString(), drawer.contains("Developmental Firsts") && drawer.contains("Logout"));
        assertFalse(drawer.toString(), drawer.contains("ID Verification") || drawer.contains("Billing"));

        AppSession.find(home.getWindow().getDecorView(), Button.class, "Add shortcut").performClick();
        AppSession.settle();
        Dialog choices = ShadowDialog.getLatestDialog();
        RecyclerView offered = AppSession.find(choices.getWindow().getDecorView(), RecyclerView.class, null);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) offered.getAdapter();
        List<String> shortcuts = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.createViewHolder(offered, rows.getItemViewType(i));
            rows.bindViewHolder(row, i);
            shortcuts.add(AppSession.find(row.itemView, TextView.class, null).getText().toString());
        }
        assertTrue(shortcuts.toString(), shortcuts.contains("Developmental Firsts"));
        assertFalse(shortcuts.toString(), shortcuts.contains("Logout") || shortcuts.contains("Add Referral Out"));
    }

    /**
     * A message shows on the screen that raised it, once: the mass vaccination Check In refuses a
     * user without the right to register patients on its own screen, where the notice the logon
     * raised (the record is only up to date as of today) showed again and held the refusal back.
     * A message raised as its screen closes shows on the screen underneath: Check Certificate
     * scanning a text that is not a certificate.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.snackbar")
    public void messageShowsOnTheScreenThatRaisedIt() throws Exception {
        Activity home = AppSession.home();
        // Test Screen, Coder utils
        ActionRegistry.TEST_SCREEN.getSubActions().get(0).performAction();
        Activity coder = AppSession.next(home);
        AppSession.click(AppSession.shown(coder, "Covid-19 vaccs"));
        Activity vaccination = AppSession.next(coder);
        AppSession.click(AppSession.shown(vaccination, "Check In"));
        assertEquals("You do not have the access right to register patients.", snackbar(vaccination));

        AppSession.click(AppSession.shown(vaccination, "Check Certificate"));
        Activity certificate = AppSession.next(vaccination);
        Intent scan = AppSession.await(20_000);
        shadowOf(certificate).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a certificate"));
        AppSession.waitFor(() -> "Barcode not recognised.".equals(snackbar(vaccination)));
        assertTrue(certificate.isFinishing());
        assertEquals("Barcode not recognised.", snackbar(vaccination));
    }

    /**
     * A message raised on a screen of the drawer goes with that screen: the dialog test screen's
     * snackbar does not stay on the screen the drawer switches to.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.drawer")
    public void messageLeavesWithItsScreen() throws Exception {
        Activity home = AppSession.home();
        // Test Screen, Debug
        ActionRegistry.TEST_SCREEN.getSubActions().get(1).performAction();
        AppSession.settle();
        AppSession.click(AppSession.shown(home, "Dialogs"));
        AppSession.click(AppSession.shown(home, "Snackbar 1"));
        AppSession.click(AppSession.shown(home, "Start"));
        AppSession.waitFor(() -> snackbar(home) != null);
        assertEquals("Snackbar 1", snackbar(home));
        ActionRegistry.PATIENT_HOME.performAction();
        assertNull(snackbar(home));
    }

    /**
     * After a form opened over the home screen closes, the home screen takes presses again (the
     * platform resumes it): its Add Allergy opens the allergy form.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.resume")
    public void homeTakesPressesAfterFormCloses() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.ADD_NOTE.performAction();
        AppSession.next(home).onBackPressed();
        AppSession.settle();
        AppSession.find(home.getWindow().getDecorView(), Button.class, "Add Allergy").performClick();
        Intent allergy = AppSession.await(20_000);
        assertNotNull("no form opened", allergy);
        assertEquals(AllergyPage.class, ((PxAppPatActivity) AppSession.start(allergy)).getScreen().getClass());
    }

    /** The text of the snackbar the activity shows, or null. */
    private static String snackbar(Activity activity) {
        AppSession.settle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
