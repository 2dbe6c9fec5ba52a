package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static px.mw.android.pat.AppSession.openFromDrawer;
import static px.mw.android.pat.AppSession.press;
import static px.mw.android.pat.AppSession.returnTo;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

import app.clinical.PrescriptionDetailsScreen;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

/**
 * Booking an appointment, requesting repeat medication and nominating a pharmacy, done from the
 * home screen's drawer as a user does them; the effect is read from the stand-in's data.
 */
@Config(instrumentedPackages = "stubserver")
public class AppointmentsAndMedicationTest extends AppSession.AppTest {

    @Test
    public void bookingTakesAFreeSlot() throws Exception {
        Activity home = AppSession.home();
        Activity orgs = press(openFromDrawer(home, 36), "Book Appointment");
        Activity slots = press(orgs, "Riverside Health Centre");
        // The first clinic session is tomorrow at 09:00 (seed data).
        Activity day = press(slots, String.valueOf(LocalDate.now().plusDays(1).getDayOfMonth()));
        Activity booking = press(day, "09:00 - 09:15");
        AppSession.find(booking.getWindow().getDecorView(), EditText.class, null).setText("Asthma review");
        press(booking, "Book");
        // The page closes once the server has booked the slot.
        assertTrue(AppSession.waitFor(() -> booking.isFinishing()));

        String start = LocalDate.now().plusDays(1) + "T09:00:00.0Z";
        String record = server.record(PATIENT);
        assertTrue(record.contains("<Slot ") && record.contains("Start=\"" + start + "\"") && record.contains("Details=\"Asthma review\""));
    }

    /** Booking a charged slot, paid through a payment provider: no payment is taken, so paying ends unpaid and nothing is booked. */
    @Test
    public void chargedSlotEndsUnpaid() throws Exception {
        Activity home = AppSession.home();
        Activity slots = press(press(openFromDrawer(home, 36), "Book Appointment"), "Riverside Health Centre");
        // The charged clinic session is the day after tomorrow at 08:30 (seed data).
        Activity day = press(slots, String.valueOf(LocalDate.now().plusDays(2).getDayOfMonth()));
        // The purchase summary shows the charge.
        Activity summary = press(press(day, "08:30 - 09:00"), "Book");
        AppSession.shown(summary, AppSession.Match.PART, "12.50");
        press(summary, "Pay with Alipay");
        assertEquals("An error ocurred. Your purchase has not been completed and you have not been charged. Please try again later.",
                AppSession.dialogShown("An error ocurred"));
        assertFalse(server.record(PATIENT).contains("Start=\"" + LocalDate.now().plusDays(2) + "T08:30:00.0Z\""));
    }

    @Test
    public void repeatMedicationRequestReachesTheServer() throws Exception {
        Activity home = AppSession.home();
        Activity requests = openFromDrawer(home, 42);
        // The request waiting for approval (seed data) opens its details.
        Activity details = press(requests, "Request");
        assertEquals(PrescriptionDetailsScreen.class, ((PxAppPatActivity) details).getScreen().getClass());
        AppSession.shown(details, "Salbutamol 100micrograms/dose inhaler");
        returnTo(requests);

        Activity select = press(requests, "New Request");
        press(select, "Ramipril 5mg capsules");
        // The repeat that has ended is not offered.
        assertNull(AppSession.find(select.getWindow().getDecorView(), TextView.class, "Prednisolone 5mg tablets"));
        Activity page = press(select, "Next");
        AppSession.find(page.getWindow().getDecorView(), EditText.class, null).setText("Running low");
        press(page, "Complete");
        // The request is sent in the background; once stored (a new event of the record) the page closes
        // back to the requests, which list it among the pending ones.
        assertTrue(AppSession.waitFor(() -> page.isFinishing() && select.isFinishing()));
        String record = server.record(PATIENT);
        assertTrue(record.contains("DrugTemplId=\"1412\" ReqOutcome=\"0\"") && record.contains("PrescriptionRequestDetails=\"Running low\""));
        AppSession.shown(requests, AppSession.Match.PART, "Ramipril 5mg capsules");
        assertNull(AppSession.find(requests, AppSession.Match.WHOLE, "Past requests"));
    }

    @Test
    public void nominatedPharmacyChanges() throws Exception {
        Activity home = AppSession.home();
        Activity nominated = press(openFromDrawer(home, 42), "Pharmacy details");
        AppSession.shown(nominated, "Riverside Pharmacy");
        // The pharmacies near the patient's post code; choosing one nominates it at the server.
        Activity pharmacies = press(nominated, "Change pharmacy");
        AppSession.shown(pharmacies, "Orchard Parade, Riverside, 2, RV1 6GJ\n0.8 miles");
        press(pharmacies, "Orchard Chemist");
        assertTrue(AppSession.waitFor(() -> server.record(PATIENT).contains("PharmCode=\"FRV02\"")));
        returnTo(nominated);
        AppSession.shown(nominated, "Orchard Chemist");
    }
}
