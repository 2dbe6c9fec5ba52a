package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.clinical.ActionRegistry;
import px.mw.android.aihealth.patient.chnlive.production.R;
import stubserver.StubServer;

/**
 * Home and record viewing as a user reaches them from the home screen and the drawer, on the
 * stand-in's seed data. Each test names one more instrumented package: a sandbox of its own gives
 * it a fresh app, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.sqlcipher", "px.mw.android.pat.RecordViewingTest"}, shadows = {SqlCipherShadows.ShadowDatabase.class,
        SqlCipherShadows.ShadowProgram.class, SqlCipherShadows.ShadowStatement.class})
public class RecordViewingTest {

    private static final String FORM_NOTIFICATION = "Please fill in the asthma control questionnaire before your review.";
    private static final String RECORD_NOTIFICATION = "Your record has been updated with your latest blood test results.";

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The seeded notification tasks show on the home screen's card, as the bell's count and in the list. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.notifications")
    public void notificationsShowOnCardBellAndList() throws Exception {
        Activity home = AppSession.home();
        View screen = home.getWindow().getDecorView();
        assertNotNull(AppSession.find(screen, TextView.class, "New Notifications"));
        assertNotNull(AppSession.find(screen, TextView.class, FORM_NOTIFICATION));
        assertNotNull(AppSession.find(screen, TextView.class, RECORD_NOTIFICATION));
        TextView bell = home.findViewById(R.id.px_list_item_count);
        assertEquals("2", bell.getText().toString());
        assertEquals(View.VISIBLE, ((View) bell.getParent()).getVisibility());

        ActionRegistry.NOTIFICATIONS.performAction();
        View list = AppSession.next(home).getWindow().getDecorView();
        assertNotNull(AppSession.find(list, TextView.class, "Notifications"));
        assertNotNull(AppSession.find(list, TextView.class, FORM_NOTIFICATION));
        assertNotNull(AppSession.find(list, TextView.class, RECORD_NOTIFICATION));
        assertNotNull(AppSession.find(list, TextView.class, "Tap to launch survey"));
    }

    /** Export Record from the full record writes a PDF of the record's text and hands it to a viewer. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.export")
    public void exportRecordToPdf() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.MEDICAL_RECORD.performAction();
        Activity record = AppSession.next(home);
        // The documents section heads its list with no date (its event's date is empty).
        assertNotNull(AppSession.find(record.getWindow().getDecorView(), TextView.class, "All Documents"));
        assertNull(AppSession.find(record.getWindow().getDecorView(), TextView.class, "01 Jan 1900"));
        Menu menu = AppSession.find(record.getWindow().getDecorView(), Toolbar.class, null).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Export Record".contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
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
    }
}
