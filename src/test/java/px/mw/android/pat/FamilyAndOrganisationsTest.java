package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static px.mw.android.pat.AppSession.openFromDrawer;
import static px.mw.android.pat.AppSession.press;
import static px.mw.android.pat.AppSession.returnTo;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.clinical.AmendFamilyAccessScreen;
import app.clinical.SurveysScreen;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

/**
 * Family access, organisations and identity verification, done from the home screen's drawer as a
 * user does them; the effect is read from the stand-in's data.
 */
@Config(instrumentedPackages = "stubserver")
public class FamilyAndOrganisationsTest extends AppSession.AppTest {

    @Test
    public void familyAccessIsGivenAndAmended() throws Exception {
        Activity home = AppSession.home();
        Activity add = press(openFromDrawer(home, 8), "Give Access");
        AppSession.field(add, "Username").setText("jo.taylor");
        AppSession.field(add, "Date of Birth").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1979, 8, 30);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The relationship is chosen from the types the server gives.
        AppSession.field(add, "Their Relationship to You").performClick();
        AppSession.settle();
        press(AppSession.next(add), "Spouse");
        returnTo(add);
        press(add, "Confirm");
        AppSession.waitFor(() -> server.record(PATIENT).contains("typeUniqueId=\"3\""));
        // Sam's record holds Jo's access to it, as his spouse (relationship type 3).
        assertTrue("access not given", server.record(PATIENT).matches("(?s).*<OnlinePatientAccess [^>]*PatientRepresentingId=\"1001\"[^>]*patientId=\"1002\"[^>]*typeUniqueId=\"3\".*"));

        // Back on the family list, which the user refreshes: Jo can access the record, and her access is amended.
        returnTo(home);
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SwipeRefreshLayout.OnRefreshListener) {
                ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
            }
        }
        Activity amend = press(home, "TAYLOR, Jo (Mrs)");
        assertEquals(AmendFamilyAccessScreen.class, ((PxAppPatActivity) amend).getScreen().getClass());
        // Jo's access is at a practice, not the app's own organisation: the switch for the data recorded in the app
        // has no app access to change, so it asks nothing of the server and the page stays.
        String record = server.record(PATIENT);
        AppSession.click(AppSession.shown(amend, "View data recorded in the app"));
        AppSession.settle();
        assertEquals(record, server.record(PATIENT));
        assertEquals(amend, AppSession.next(amend));
        // The first service, the full record (flag 1 of the 711 Sam has), is removed: it ends at the server and the page says so.
        press(amend, "Remove access");
        String oneRemoved = "(?s).*<OnlinePatientAccess (?=[^>]*patientId=\"1002\")[^>]*ServicesAllowed=\"710\".*";
        assertTrue("service not removed", AppSession.waitFor(() -> server.record(PATIENT).matches(oneRemoved)));
        assertEquals("Access removed successfully. This will take effect when the patient is refreshed.", AppSession.dialogShown("Access removed"));

        press(amend, "Remove all access");
        assertTrue("access not removed", AppSession.waitFor(() -> server.record(PATIENT).contains("Ended=")));
    }

    @Test
    public void organisationIsJoinedAndShown() throws Exception {
        Activity home = AppSession.home();
        Activity organisations = openFromDrawer(home, 38);
        // The partner organisations, searched by name: opting in to the research group joins it at the server.
        Activity search = press(organisations, "Search");
        EditText searchField = AppSession.find(search.getWindow().getDecorView(), EditText.class, null);
        searchField.setText("Westshire");
        // The page fetches the partners from the server as it opens; the user waits for the row to show.
        View row = AppSession.shown(search, "Westshire Diabetes Research Group");
        while (AppSession.find(row, CompoundButton.class, null) == null) {
            row = (View) row.getParent();
        }
        AppSession.find(row, CompoundButton.class, null).performClick();
        AppSession.settle();
        AppSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Opt-In").performClick();
        assertTrue(AppSession.waitFor(() -> server.record(PATIENT).contains("Groups=\"1020\"")));

        // The practice's card opens the organisation's page.
        returnTo(organisations);
        Activity page = press(organisations, "Riverside Health Centre");
        assertEquals(SurveysScreen.class, ((PxAppPatActivity) page).getScreen().getClass());
        AppSession.shown(page, "12 Mill Lane, Riverside, RV1 4AB");
    }

    @Test
    public void identityEvidenceIsFiled() throws Exception {
        // Jo's practice asks her for identity evidence (seed data).
        Activity home = AppSession.home(AppSession.startAtLogin(), "jo.taylor", AppSession.PASSWORD);
        Activity verify = openFromDrawer(home, 48);
        AppSession.shown(verify, "Riverside Health Centre requires you to verify your identity.");
        // A picture chosen from the gallery is taken up.
        File picture = new File(verify.getCacheDir(), "passport.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(verify.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        press(verify, "Add image");
        AppSession.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Gallery").performClick();
        AppSession.settle();
        Intent chooser = AppSession.await(20_000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(verify).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        returnTo(verify);
        press(verify, "Submit");
        AppSession.waitFor(() -> server.records("Task").contains("Image1.jpg"));
        // A task (type 345) on Jo's record for the practice, with the picture as Image1.jpg.
        String tasks = server.records("Task");
        assertTrue(tasks.matches("(?s).*<Task Description=\"TaskDesc_345\"[^>]*PatientUniqueId=\"1002\".*fileName=\"Image1.jpg\".*"));
    }
}
