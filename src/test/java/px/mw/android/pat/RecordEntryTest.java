package px.mw.android.pat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Record entries made as a user makes them: the medical record's "Add Data" opens a form, a code
 * is picked on its search page from the reference data, the form is saved, and the entry reaches
 * the patient's record that the server keeps and shows on the record page (a tall screen, so the
 * whole page is laid out).
 */
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(qualifiers = "w400dp-h3000dp", instrumentedPackages = "px.mw.android.pat.RecordEntryTest")
public class RecordEntryTest extends AppSession.AppTest {

    /**
     * Both jobs in one session: the app keeps its session and job queue in static fields, and a
     * second logon in the same JVM finds the first one's jobs (a new process would not).
     */
    @Test
    public void noteAndAllergyReachRecord() throws Exception {
        Activity home = AppSession.home();

        // The allergy codes the form offers are the server's ALLERGY mapping and the codes under it.
        ActivityController<? extends Activity> allergy = add(home, "Add Allergy");
        EntryForms.search(allergy, "Allergy", "allergy", "H/O: penicillin allergy");
        EntryForms.save(allergy, home);
        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"14L4.\"");

        // The note is saved as a note on a new event.
        ActivityController<? extends Activity> note = add(home, "Add Note");
        AppSession.find(note.get().getWindow().getDecorView(), EditText.class, null).setText("Felt dizzy after the morning run");
        EntryForms.save(note, home);
        AppSession.awaitRecord(server, PATIENT, ">Felt dizzy after the morning run</Note>");
        assertTrue("not under Allergies", AppSession.waitFor(() -> EntryForms.section(home, "Allergies", "Medication").contains("H/O: penicillin allergy")));
    }

    /**
     * A reading, a condition and a procedure, each code found by a word of its description: the
     * reading's codes are those with a number validator, the others the codes under the form's
     * mapping (DISORDER_SYMPTOM_PARENT_CODE, PROCEDURE_ROOT).
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.codedentries")
    public void codedEntriesReachRecord() throws Exception {
        Activity home = AppSession.home();
        ActivityController<? extends Activity> reading = add(home, "Add Reading");
        EntryForms.search(reading, "Reading", "weight", "O/E - weight");
        AppSession.field(reading.get().getWindow().getDecorView(), "O/E - weight").setText("72.5");
        EntryForms.save(reading, home);

        ActivityController<? extends Activity> condition = add(home, "Add Condition");
        EntryForms.search(condition, "Condition", "asthma", "Intrinsic asthma");
        EntryForms.save(condition, home);

        ActivityController<? extends Activity> procedure = add(home, "Add Procedure");
        EntryForms.search(procedure, "Procedure", "arthroscopy", "Diagnostic arthroscopy of knee");
        EntryForms.save(procedure, home);

        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"22A..\" DP=\"1\"");
        AppSession.awaitRecord(server, PATIENT, "Units=\"kg\" Value=\"72.5\"");
        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"H331.\"");
        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"7H010\"");
        assertShown(home, "72.5 kg");
        assertShown(home, "Intrinsic asthma");
        assertShown(home, "Diagnostic arthroscopy of knee");
    }

    /**
     * Two blood pressure readings: each is checked against the ranges of the reference data's
     * number validators for the systolic and diastolic codes, saved as an entry under each code,
     * and both show on the record page.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.bloodpressure")
    public void bloodPressureReachesRecord() throws Exception {
        Activity home = AppSession.home();
        for (String[] reading : new String[][] {{"135", "85"}, {"118", "76"}}) {
            ActivityController<? extends Activity> bp = add(home, "Add Blood Pressure");
            View fields = bp.get().getWindow().getDecorView();
            AppSession.field(fields, "Systolic").setText(reading[0]);
            AppSession.field(fields, "Diastolic").setText(reading[1]);
            EntryForms.save(bp, home);
        }
        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"2469.\"");
        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"246A.\"");
        for (String value : new String[] {"135", "85", "118", "76"}) {
            AppSession.awaitRecord(server, PATIENT, "Units=\"mmHg\" Value=\"" + value + ".0\"");
            assertShown(home, value + " mmHg");
        }
    }

    /** The form the record's "Add Data" menu entry opens. */
    private static ActivityController<? extends Activity> add(Activity home, String entry) throws Exception {
        EntryForms.addData(home);
        return EntryForms.choose(home, entry);
    }

    /** The record page shows the text. */
    private static void assertShown(Activity home, String text) throws InterruptedException {
        AppSession.shown(home, AppSession.Match.PART, text);
    }
}
