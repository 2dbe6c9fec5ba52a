package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.screen.arch.ReadCodeSearchView;

import app.clinical.ActionRegistry;
import app.clinical.AddBloodPressureScreen;
import app.clinical.AddNoteScreen;
import app.clinical.AllergyPage;
import app.clinical.CodeMapping;
import app.clinical.ReadCode;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.arch.PxAppPatActivity;
import stubserver.StubServer;

/**
 * Record entries made as a user makes them: from the home screen an add action opens its form,
 * the form is filled and saved, and the entry reaches the patient's record that the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(instrumentedPackages = {"net.sqlcipher", "px.mw.android.pat.RecordEntryTest"}, shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class RecordEntryTest {

    private static final String PATIENT = "1001";

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Both jobs in one session: the app keeps its session and job queue in static fields, and a
     * second logon in the same JVM finds the first one's jobs (a new process would not).
     */
    @Test
    public void noteAndAllergyReachRecord() throws Exception {
        Activity home = AppSession.home();

        // Add Allergy from the home screen's health profile.
        AppSession.find(home.getWindow().getDecorView(), Button.class, "Add Allergy").performClick();
        Activity allergy = form(AllergyPage.class);
        // The code search lists codes from reference data; picking one of the codes the form
        // offers (the server's ALLERGY mapping) sets it on the field as the search screen does.
        ReadCode code = CodeMapping.getCodings("ALLERGY").first();
        AppSession.find(allergy.getWindow().getDecorView(), ReadCodeSearchView.class, null).setSelectedItem(code);
        save(allergy);
        awaitRecord("<CTV3 Code=\"" + code.getCode() + "\"");

        // Add Note (the record's add actions): the text is saved as a note on a new event.
        ActionRegistry.ADD_NOTE.performAction();
        Activity note = form(AddNoteScreen.class);
        AppSession.find(note.getWindow().getDecorView(), EditText.class, null).setText("Felt dizzy after the morning run");
        save(note);
        awaitRecord(">Felt dizzy after the morning run</Note>");
    }

    /**
     * Add Blood Pressure: the reading is checked against the ranges of the reference data's number
     * validators for the systolic and diastolic codes, and saved as an entry under each code.
     * A sandbox of its own (one more package named) gives it a fresh app, as a new process would.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.bloodpressure")
    public void bloodPressureReachesRecord() throws Exception {
        AppSession.home();
        ActionRegistry.ADD_BLOOD_PRESSURE.performAction();
        Activity bp = form(AddBloodPressureScreen.class);
        field(bp.getWindow().getDecorView(), "Systolic").setText("128");
        field(bp.getWindow().getDecorView(), "Diastolic").setText("82");
        save(bp);
        awaitRecord("<CTV3 Code=\"2469.\"");
        awaitRecord("<CTV3 Code=\"246A.\"");
        awaitRecord("Units=\"mmHg\" Value=\"128.0\"");
        awaitRecord("Units=\"mmHg\" Value=\"82.0\"");
    }

    /** The text field with the hint. */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The form the app opens next, which must show a screen of the type. */
    private static Activity form(Class<?> type) throws Exception {
        Intent screen = AppSession.await(10_000);
        assertNotNull("no form opened", screen);
        PxAppPatActivity form = Robolectric.buildActivity(PxAppPatActivity.class, screen).setup().get();
        AppSession.settle();
        assertEquals(type, form.getScreen().getClass());
        return form;
    }

    /** Presses the form's Save button. */
    private static void save(Activity form) {
        AppSession.settle();
        View save = form.findViewById(R.id.pxappfragment_fab);
        save.performClick();
        AppSession.settle();
    }

    /** Waits for the record the server keeps to hold the text; the app sends the save from its job queue. */
    private static void awaitRecord(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!server.record(PATIENT).contains(text) && System.currentTimeMillis() < end) {
            AppSession.settle();
            Thread.sleep(50);
        }
        assertTrue("not in the record: " + text, server.record(PATIENT).contains(text));
    }
}
