package px.mw.android.pat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Developmental firsts as a parent records one: the drawer's Developmental Firsts lists each
 * category's milestones with the firsts already recorded, a milestone opens its form, and the
 * first saved reaches the record the server keeps.
 */
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(instrumentedPackages = "px.mw.android.pat.DevelopmentalFirstsTest")
public class DevelopmentalFirstsTest extends AppSession.AppTest {

    @Test
    public void firstFromCategoryListReachesRecord() throws Exception {
        Activity home = AppSession.home();
        Activity firsts = AppSession.openFromDrawer(home, "Developmental Firsts");
        // The first category, Moving, lists its milestones; the seeded first shows when it was reached.
        AppSession.shown(firsts, "20 Jul 1985");
        Activity form = AppSession.press(firsts, "Sits with support");
        AppSession.find(form.getWindow().getDecorView(), Button.class, "Save").performClick();

        // The app saves the patient from its job queue; the first (milestone 3) is in the record the server keeps.
        String first = "PhotoBlobId=\"\" Type=\"3\"";
        AppSession.awaitRecord(server, "1001", first);
    }
}
