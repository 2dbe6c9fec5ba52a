package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static px.mw.android.pat.AppSession.dialogShown;
import static px.mw.android.pat.AppSession.field;
import static px.mw.android.pat.AppSession.openFromDrawer;
import static px.mw.android.pat.AppSession.press;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.clinical.ActionRegistry;
import app.clinical.ApiClient;
import app.clinical.AppLogger;
import app.clinical.AppState;
import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Jobs of the drawer, the login screen and the device that no other class runs: appointments,
 * linking an account, help, the clinic locator, sending logs, the summary care record and the
 * Wi-Fi only setting, each done from the launcher as a user does it against the server stand-in.
 * Each test names one more instrumented package, which gives it a sandbox (a fresh app) of its own.
 */
@Config(instrumentedPackages = "stubserver")
public class RemainingJobsTest extends AppSession.AppTest {

    /** Appointments: the one that has passed cannot be cancelled, the one to come is. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.appointments")
    public void appointmentIsCancelledOnlyBeforeItStarts() throws Exception {
        Activity list = openFromDrawer(AppSession.home(), 36);
        AppSession.shown(list, AppSession.Match.BEGINNING, "Priya Shah (Practice Nurse)");
        Activity past = press(list, "03 Nov 2025 14:00 - 03 Nov 2025 14:20");
        // "Are you sure ...?" is answered Yes, the refusal OK.
        press(past, "Cancel");
        dialogShown("This appointment has already started.");
        assertTrue(server.record(PATIENT).contains("UniqueId=\"1802\""));
        past.finish();
        AppSession.settle();

        press(press(list, "14 May 2030 09:30 - 14 May 2030 09:45"), "Cancel");
        dialogShown("Appointment cancelled successfully.");
        assertFalse(server.record(PATIENT).contains("UniqueId=\"1801\""));
    }

    /** Link Account: a wrong linkage key is refused; the one in the practice's letter links the record. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.link")
    public void accountIsLinkedWithItsLinkageKey() throws Exception {
        Activity page = openFromDrawer(AppSession.home(), 58);
        field(page, "Account ID").setText("RHC0004");
        field(page, "ODS Code / National Practice ID").setText("A81001");
        field(page, "Linkage Key").setText("LK-48231");
        press(AppSession.find(page.getWindow().getDecorView(), Button.class, "Link Account"), page);
        dialogShown("The account ID, linkage key or practice code is not correct.");

        field(page, "Linkage Key").setText("LK-48213");
        press(AppSession.find(page.getWindow().getDecorView(), Button.class, "Link Account"), page);
        dialogShown("Your account was linked successfully");
    }

    /** Help: the support pages open in the browser. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.help")
    public void helpOpensTheSupportPages() throws Exception {
        AppSession.home();
        ActionRegistry.HELP.performAction();
        Intent browser = AppSession.await(3_000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.example/faqs", browser.getDataString());
    }

    /** Clinic locator: a clinic type picked is searched for in the device's maps app. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.locator")
    public void clinicTypeIsSearchedInTheMapsApp() throws Exception {
        installMapsApp();
        Activity locator = openFromDrawer(AppSession.home(), 13);
        press(locator, "Type");
        View hospital = AppSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Hospital");
        hospital.performClick();
        Intent map = AppSession.await(3_000);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        assertTrue(map.getDataString(), map.getDataString().endsWith("?q=Hospital"));
    }

    /** A maps app on the device that takes geo: searches. */
    private static void installMapsApp() {
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    /** Clinic locator: a place typed in is searched for in the maps app as typed. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.locatorsearch")
    public void typedPlaceIsSearchedAsTyped() throws Exception {
        installMapsApp();
        Activity locator = openFromDrawer(AppSession.home(), 13);
        AppSession.click(AppSession.shown(locator, "Search"));
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.pxnotesdialog_notes)).setText("A&E");
        AppSession.click(AppSession.find(entry.getWindow().getDecorView(), Button.class, "OK"));
        Intent map = AppSession.await(3_000);
        assertTrue(map.getDataString(), map.getDataString().endsWith("?q=A%26E"));
    }

    /**
     * Send logs: "sendlogs01" typed as the password on the login screen opens the
     * page; a reason is asked for, and the log that names it reaches the server with the build's time.
     * An error the app reports after a logon and two searches in the clinic locator reaches it too.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.sendlogs")
    public void logsAreSentWithTheirReason() throws Exception {
        Activity login = AppSession.startAtLogin();
        ((EditText) login.findViewById(R.id.pxspatloginactivity_password)).setText("sendlogs01");
        AppSession.find(login.getWindow().getDecorView(), Button.class, login.getString(R.string.pxspatloginactivity_login)).performClick();
        Activity page = AppSession.start(AppSession.await(20_000));
        Button send = AppSession.find(page.getWindow().getDecorView(), Button.class, "Send logs");
        send.performClick();
        AppSession.settle();
        AppSession.shown(page, AppSession.Match.BEGINNING, "Please enter a value.");

        field(page, "Reason").setText("The app closes when I open my messages");
        send.performClick();
        AppSession.settle();
        dialogShown("Logs have been sent to Examplesoft.");
        assertTrue(AppSession.waitFor(() -> server.records("SendLog").contains("Reason: The app closes when I open my messages")));
        assertTrue(server.records("SendLog").contains("AppBuildTime=\"" + px.mw.android.BuildTime.MILLIS + "\""));

        // two searches typed in the clinic locator come before it
        Activity locator = openFromDrawer(AppSession.home(), 13);
        for (String place : new String[] {"Leeds", "York"}) {
            AppSession.click(AppSession.shown(locator, "Search"));
            Dialog entry = ShadowDialog.getLatestDialog();
            ((EditText) entry.findViewById(R.id.pxnotesdialog_notes)).setText(place);
            AppSession.click(AppSession.find(entry.getWindow().getDecorView(), Button.class, "OK"));
        }
        AppLogger.reportMessage("Reported after logon");
        assertTrue(AppSession.waitFor(() -> server.records("SendLog").contains("Reported after logon")));
        // the logon's own warnings, sent before it, had used up the session's allowance of sent logs
        assertFalse(server.records("SendLog").contains("Trying to add null for attribute"));
        // and so had each search's, its field bound to no property of the dialog
        assertFalse(server.records("SendLog").contains("Could not find Method 'getnull'"));
    }

    /** Summary Care Record: the record's problems and its current medication, by name. */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.scr")
    public void summaryCareRecordListsProblemsAndMedication() throws Exception {
        Activity scr = openFromDrawer(AppSession.home(), 44);
        AppSession.shown(scr, AppSession.Match.BEGINNING, "Asthma");
        AppSession.shown(scr, AppSession.Match.BEGINNING, "Essential hypertension");
        AppSession.shown(scr, AppSession.Match.BEGINNING, "O/E - Systolic BP reading");
        RecyclerView list = AppSession.find(scr.getWindow().getDecorView(), RecyclerView.class, null);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppSession.shown(scr, AppSession.Match.BEGINNING, "Salbutamol 100micrograms/dose inhaler");
        AppSession.shown(scr, AppSession.Match.BEGINNING, "Ramipril 5mg capsules");
    }

    /**
     * Only use Wi-Fi: off Wi-Fi the app works offline and Settings says why; once Wi-Fi
     * connects it is online again.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.wifi")
    public void wifiOnlyWorksOfflineUntilWifiConnects() throws Exception {
        Activity settings = openFromDrawer(AppSession.home(), 14);
        AppSession.click(AppSession.shown(settings, AppSession.Match.BEGINNING, "Only use Wi-Fi"));
        AppSession.shown(settings, AppSession.Match.BEGINNING, "You are currently offline due to a lack of Wi-Fi");
        assertEquals(1, ApiClient.sendStatusRequest(PATIENT).getStatus());

        ConnectivityManager connectivity = settings.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        settings.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppSession.shown(settings, AppSession.Match.BEGINNING, "You are currently online");
        assertEquals(0, AppState.getPermanentOfflineStatus());
    }
}
