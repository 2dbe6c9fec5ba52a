package px.mw.android.pat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import px.mw.android.aihealth.patient.chnlive.production.R;
import stubserver.StubServer;

/**
 * Developmental firsts as a parent records one: the drawer's Developmental Firsts lists each
 * category's milestones with the firsts already recorded, a milestone opens its form, and the
 * first saved reaches the record the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(instrumentedPackages = {"net.sqlcipher", "px.mw.android.pat.DevelopmentalFirstsTest"}, shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class DevelopmentalFirstsTest {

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
    public void firstFromCategoryListReachesRecord() throws Exception {
        Activity home = AppSession.home();
        Activity firsts = fromDrawer(home, "Developmental Firsts");
        // The first category, Moving, lists its milestones; the seeded first shows when it was reached.
        AppSession.shown(firsts, "20 Jul 1985");
        View row = AppSession.shown(firsts, "Sits with support");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppSession.settle();
        Activity form = AppSession.next(firsts);
        AppSession.find(form.getWindow().getDecorView(), Button.class, "Save").performClick();

        // The app saves the patient from its job queue; the first (milestone 3) is in the record the server keeps.
        String first = "PhotoBlobId=\"\" Type=\"3\"";
        AppSession.awaitRecord(server, "1001", first);
    }

    /** Clicks the drawer's row showing the text; returns the activity then shown. */
    private static Activity fromDrawer(Activity home, String text) throws Exception {
        ExpandableListView list = home.findViewById(R.id.pxdrawerlayout_drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View item = adapter.getGroupView(i, false, null, list);
            if (AppSession.find(item, TextView.class, text) != null) {
                item.performClick();
                AppSession.settle();
                return AppSession.next(home);
            }
        }
        throw new AssertionError("No drawer item " + text);
    }
}
