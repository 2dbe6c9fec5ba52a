package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import app.clinical.ActionRegistry;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.BindableEditText;

/**
 * Home and record viewing as a user reaches them from the home screen and the drawer, on the
 * stand-in's seed data. Each test names one more instrumented package: a sandbox of its own gives
 * it a fresh app, as a new process would.
 */
@Config(instrumentedPackages = "px.mw.android.pat.RecordViewingTest")
public class RecordViewingTest extends AppSession.AppTest {

    private static final String FORM_NOTIFICATION = "Please fill in the asthma control questionnaire before your review.";
    private static final String RECORD_NOTIFICATION = "Your record has been updated with your latest blood test results.";

    /** The seeded notification tasks show on the home screen's card, as the bell's count and in the list. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.notifications")
    public void notificationsShowOnCardBellAndList() throws Exception {
        Activity home = AppSession.home();
        // The card fills once the logon's task download has stored the tasks.
        AppSession.shown(home, "New Notifications");
        AppSession.shown(home, FORM_NOTIFICATION);
        AppSession.shown(home, RECORD_NOTIFICATION);
        TextView bell = home.findViewById(R.id.px_list_item_count);
        AppSession.waitFor(() -> "2".contentEquals(bell.getText()));
        assertEquals("2", bell.getText().toString());
        assertEquals(View.VISIBLE, ((View) bell.getParent()).getVisibility());

        ActionRegistry.NOTIFICATIONS.performAction();
        Activity list = AppSession.next(home);
        AppSession.shown(list, "Notifications");
        AppSession.shown(list, FORM_NOTIFICATION);
        AppSession.shown(list, RECORD_NOTIFICATION);
        AppSession.shown(list, "Tap to launch survey");
    }

    /** Export Record from the full record writes a PDF of the record's text (a current drug with no end) and hands it to a viewer. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.export")
    public void exportRecordToPdf() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.MEDICAL_RECORD.performAction();
        Activity record = AppSession.next(home);
        // The documents section heads its list with no date (its event's date is empty).
        AppSession.shown(record, "All Documents");
        assertNull(AppSession.find(record.getWindow().getDecorView(), TextView.class, "01 Jan 1900"));
        pressMenuItem(record, "Export Record");
        Intent viewer = AppSession.await(20_000);
        assertNotNull("no viewer opened", viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer reads the file through the app's FileProvider; PDFBox parses it as a PDF.
        byte[] bytes = home.getContentResolver().openInputStream(viewer.getData()).readAllBytes();
        try (PDDocument pdf = PDDocument.load(bytes)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("(Name: Sam Taylor)") && text.contains("(Asthma)") && text.contains("(Essential hypertension)"));
        // A drug the record gives no end shows its start only (no end of today, nor a duration to it).
        assertTrue(text, text.contains("(Start date: 14 Feb 2023) Tj"));
        // A running repeat shows its review date and no end; the ended one shows its end.
        assertTrue(text, text.contains("(Ramipril 5mg capsules 28 capsules - One to be taken each day Review Date: 14 Feb 2027") && text.contains("Ended: 10 Jun 2019"));
    }

    /** The record's search counts a term's matches beside it; typing another term drops the count. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.search")
    public void recordSearchCountsMatches() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.MEDICAL_RECORD.performAction();
        Activity record = AppSession.next(home);
        AppSession.shown(record, "All Documents");
        pressMenuItem(record, "WakeSearch");
        EditText search = (EditText) AppSession.field(record, "Search");
        search.setText("Asthma");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextInputLayout field = ((BindableEditText<?>) search).getTextInputLayout();
        assertTrue(AppSession.waitFor(() -> String.valueOf(field.getSuffixText()).startsWith("0/")));
        search.setText("Ramipril");
        AppSession.settle();
        assertNull(field.getSuffixText());
    }

    /** Presses the record's toolbar item with this title. */
    private static void pressMenuItem(Activity record, String title) {
        Menu menu = AppSession.find(record.getWindow().getDecorView(), Toolbar.class, null).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    /**
     * My Progress draws a graph of each kind of seeded blood pressure reading, the systolic one with
     * the target recorded under its validator's target code; a graph opens its progress details (a
     * graph viewer with the readings' range).
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.progress")
    public void myProgressShowsTheReadingGraphs() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.MY_PROGRESS.performAction();
        Activity progress = AppSession.next(home);
        AppSession.shown(progress, "Latest reading: 79 mmHg");
        View graph = AppSession.shown(progress, "Latest reading: 126 mmHg");
        AppSession.shown(progress, "Current target: 130 mmHg");
        Activity details = AppSession.press(graph, progress);
        AppSession.shown(details, "Progress Details");
        AppSession.shown(details, "Normal range: 40.0 - 300.0 mmHg");
    }

    /**
     * Goals (the seeded ones have no target or review date) list the active goal and the achieved
     * one; the active goal opens with its target (code, comparator, value) and the readings it is
     * measured by.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.goals")
    public void goalsListAndOpen() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.PATIENT_GOALS.performAction();
        Activity goals = AppSession.next(home);
        View list = goals.getWindow().getDecorView();
        AppSession.shown(list, AppSession.Match.BEGINNING, "Bring my weight down to 85 kg");
        View goal = AppSession.shown(list, AppSession.Match.BEGINNING, "Bring my systolic blood pressure down to 130");
        Activity opened = AppSession.press(goal, goals);
        View screen = opened.getWindow().getDecorView();
        AppSession.shown(screen, AppSession.Match.BEGINNING, "Reach O/E - Systolic BP reading <= 130 mmHg");
        AppSession.shown(opened, "Latest reading: 126 mmHg");
        // The latest reading is not shown as the current target (the target recorded is 130 mmHg).
        assertNull(AppSession.find(screen, TextView.class, "Current target: 126 mmHg"));
    }

    /**
     * Test Reports lists the seeded reports but not the deleted one; a report picked is run on the
     * patient's record and the app says whether the patient meets it.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.reports")
    public void testReportsListAndRun() throws Exception {
        Activity home = AppSession.home();
        // The user's first touch lets the record's status message go (3 s on), which holds back later messages.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        ActionRegistry.TEST_REPORTS.performAction();
        Activity picker = AppSession.next(home);
        View list = picker.getWindow().getDecorView();
        AppSession.shown(list, AppSession.Match.BEGINNING, "Female patients");
        assertNull(AppSession.find(list, TextView.class, "Flu clinic 2019 (withdrawn)"));

        ListView reports = AppSession.find(list, ListView.class, null);
        View row = AppSession.find(list, TextView.class, "Male patients");
        while (row.getParent() != reports) {
            row = (View) row.getParent();
        }
        int position = reports.indexOfChild(row);
        reports.performItemClick(row, position, reports.getItemIdAtPosition(position));
        AppSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Patient meets the report criteria.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Dental health: the first appearance of two teeth (the seed maps two), each dated in the date
     * picker (the user's own again too), reaches the record the server keeps, and the chart says when
     * the first tooth came.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.dental")
    public void teethRecordedReachTheServer() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.TEETH.performAction();
        Activity dental = AppSession.next(home);
        tooth(dental, 0, 4).performClick();
        pickDate();
        AppSession.awaitRecord(server, "1001", "Code=\"Y1T01\"");
        // A tooth the user recorded can be dated again.
        tooth(dental, 0, 4).performClick();
        pickDate();
        tooth(dental, 1, 4).performClick();
        pickDate();
        AppSession.awaitRecord(server, "1001", "Code=\"Y1T02\"");
        AppSession.shown(dental, AppSession.Match.BEGINNING, "Date of first tooth: ");
    }

    /** The tooth at the index of the chart's row (0 upper, 1 lower; index 4 is the left central incisor). */
    private static View tooth(Activity dental, int row, int index) {
        View prompt = AppSession.find(dental.getWindow().getDecorView(), TextView.class, "Click on a tooth to record when it first appeared.");
        ViewGroup column = (ViewGroup) prompt.getParent();
        ViewGroup chart = (ViewGroup) ((ViewGroup) column.getChildAt(column.indexOfChild(prompt) + 1)).getChildAt(0);
        return ((ViewGroup) ((ViewGroup) chart.getChildAt(row)).getChildAt(index)).getChildAt(0);
    }

    /** Takes the date the picker offers (today). */
    private static void pickDate() {
        AppSession.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue("no date picker", picker instanceof DatePickerDialog && picker.isShowing());
        ((DatePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.settle();
    }
}
