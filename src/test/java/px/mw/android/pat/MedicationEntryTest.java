package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;

import app.clinical.ActionRegistry;
import app.clinical.VaccineLookup;
import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Medication and vaccinations as a user adds them from the medical record's "Add Data": the form
 * is filled (a drug or vaccine picked from its search page), saved, reaches the record the server
 * keeps and shows on the record page (a tall screen, so the whole page is laid out).
 */
@Config(qualifiers = "w400dp-h3000dp", instrumentedPackages = "px.mw.android.pat.MedicationEntryTest")
public class MedicationEntryTest extends AppSession.AppTest {

    /**
     * Two medications from the drug dictionary, the first with a daily reminder at 08:00 that goes
     * to the device's calendar, the second with an end next month; a current drug of the record is
     * then ended from its long-press menu.
     */
    @Test
    public void medicationsReachRecordAndOneIsEnded() throws Exception {
        Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        Activity home = AppSession.home();

        EntryForms.addData(home);
        ActivityController<? extends Activity> form = EntryForms.choose(home, "Add Medication");
        EntryForms.search(form, "Drug", "Ator", "Atorvastatin 20mg tablets");
        View fields = form.get().getWindow().getDecorView();
        AppSession.click(AppSession.find(fields, TextView.class, "Remind me"));
        AppSession.field(fields, "Recurrence (days)").setText("1");
        AppSession.field(fields, "Reminder time to add").performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.click(AppSession.find(fields, TextView.class, "Add"));
        EntryForms.save(form, home);

        EntryForms.addData(home);
        form = EntryForms.choose(home, "Add Medication");
        EntryForms.search(form, "Drug", "Omep", "Omeprazole 20mg gastro-resistant capsules");
        AppSession.field(form.get().getWindow().getDecorView(), "End date").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate end = LocalDate.now().plusMonths(1);
        date.updateDate(end.getYear(), end.getMonthValue() - 1, end.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EntryForms.save(form, home);

        // A dictionary drug is recorded by its product and form (ProdId;FormId;0).
        AppSession.awaitRecord(server, PATIENT, "DrDescId=\"3;1;0\"");
        AppSession.awaitRecord(server, PATIENT, "DrDescId=\"4;1;0\"");
        AppSession.awaitRecord(server, PATIENT, "DEnd=\"" + end.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + "\"");
        Cursor events = home.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"title", "rrule", "dtstart"}, null, null, null);
        assertTrue("no reminder in the calendar", events.moveToNext());
        assertEquals("Take Atorvastatin 20mg tablets", events.getString(0));
        assertEquals("FREQ=DAILY;INTERVAL=1", events.getString(1));
        assertEquals(8 * 60, events.getLong(2) / 60_000 % (24 * 60));

        // Both show on the record page. A drug the patient is on, the one taken until next month,
        // is ended: an empty end reason is refused; the reason and comment reach the server.
        View record = home.getWindow().getDecorView();
        AppSession.shown(record, AppSession.Match.PART, "Atorvastatin 20mg tablets");
        AppSession.shown(record, AppSession.Match.PART, "Omeprazole 20mg gastro-resistant capsules");
        assertTrue("not under Medication", AppSession.waitFor(() -> EntryForms.section(home, "Medication", "Numeric Readings").contains("Atorvastatin")));
        EntryForms.longPress(AppSession.shown(record, AppSession.Match.PART, "Omeprazole 20mg gastro-resistant capsules"));
        form = EntryForms.choose(home, "No longer on this medication");
        form.get().findViewById(R.id.pxappfragment_fab).performClick();
        AppSession.shown(form.get(), AppSession.Match.WHOLE, "Please enter a value.");
        assertFalse("ended with no end reason", form.get().isFinishing());
        EntryForms.search(form, "End Reason", "end", "End of course");
        AppSession.field(form.get().getWindow().getDecorView(), "Comments").setText("Heartburn settled since the spring");
        EntryForms.save(form, home);
        AppSession.awaitRecord(server, PATIENT, "EndReason=\"End of course\"");
        AppSession.awaitRecord(server, PATIENT, "EndNotes=\"Heartburn settled since the spring\"");
        // The Medication tab lists the seeded drugs under Current, the drug just ended under Past.
        ActionRegistry.REPORT_54.performAction();
        assertTrue("not under Current and Past", AppSession.waitFor(() -> EntryForms.section(home, "Current", "Past").contains("Ramipril 5mg capsules")
                && EntryForms.section(home, "Current", "Past").contains("Salbutamol") && EntryForms.section(home, "Past", "Add Data").contains("Omeprazole")));
    }

    /** Two vaccinations, each picked from the seeded vaccines (the part follows the vaccine). */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.vaccination")
    public void vaccinationsReachRecord() throws Exception {
        Activity home = AppSession.home();
        // the form lists the vaccines the logon's reference download stored in the background
        assertTrue(AppSession.waitFor(() -> !VaccineLookup.getAll().isEmpty()));
        String[][] vaccines = {{"Influ", "Influenza (Influenza (inactivated, split virion))", "Influenza (Single)"},
                {"Tetanus", "Tetanus, diphtheria and polio (Td/IPV)", "Tetanus, diphtheria and polio (Booster)"}};
        for (String[] vaccine : vaccines) {
            EntryForms.addData(home);
            ActivityController<? extends Activity> form = EntryForms.choose(home, "Add Vaccination");
            EntryForms.search(form, "Add Vaccination", vaccine[0], vaccine[1]);
            EntryForms.save(form, home);
        }
        AppSession.awaitRecord(server, PATIENT, "VaccPartUniqueId=\"9111\"");
        AppSession.awaitRecord(server, PATIENT, "VaccPartUniqueId=\"9121\"");
        for (String[] vaccine : vaccines) {
            AppSession.shown(home, AppSession.Match.PART, vaccine[2]);
        }
    }
}
