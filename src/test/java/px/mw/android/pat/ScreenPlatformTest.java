package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.clinical.ActionRegistry;
import app.clinical.AllergyPage;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

/**
 * The screen platform under the jobs, as a user meets it from the home screen: what the drawer
 * and the Shortcuts card offer, and where messages show.
 */
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(instrumentedPackages = "px.mw.android.pat.ScreenPlatformTest")
public class ScreenPlatformTest extends AppSession.AppTest {

    /**
     * The drawer lists the items available to this patient (ID Verification is not: no care
     * episode asks for it; nor is Billing), and Add shortcut offers no item the platform hides
     * (Logout) nor Add Referral Out, which shows only in China or on a shared device.
     */
    @Test
    public void drawerAndShortcutsOfferAvailableItems() throws Exception {
        Activity home = AppSession.home();
        ExpandableListView list = home.findViewById(R.id.pxdrawerlayout_drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> drawer = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            TextView text = AppSession.find(adapter.getGroupView(i, false, null, list), TextView.class, null);
            if (text != null) {
                drawer.add(text.getText().toString());
            }
        }
        assertTrue(drawer.toString(), drawer.contains("Developmental Firsts") && drawer.contains("Logout"));
        assertFalse(drawer.toString(), drawer.contains("ID Verification") || drawer.contains("Billing"));

        AppSession.find(home.getWindow().getDecorView(), Button.class, "Add shortcut").performClick();
        AppSession.settle();
        Dialog choices = ShadowDialog.getLatestDialog();
        RecyclerView offered = AppSession.find(choices.getWindow().getDecorView(), RecyclerView.class, null);
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) offered.getAdapter();
        List<String> shortcuts = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.createViewHolder(offered, rows.getItemViewType(i));
            rows.bindViewHolder(row, i);
            shortcuts.add(AppSession.find(row.itemView, TextView.class, null).getText().toString());
        }
        assertTrue(shortcuts.toString(), shortcuts.contains("Developmental Firsts"));
        assertFalse(shortcuts.toString(), shortcuts.contains("Logout") || shortcuts.contains("Add Referral Out"));
    }

    /**
     * A message shows on the screen that raised it, once: the mass vaccination Check In refuses a
     * user without the right to register patients on its own screen, where the notice the logon
     * raised (the record is only up to date as of today) showed again and held the refusal back.
     * Check Certificate shows a certificate the issuer signed (its certificate made here,
     * its key kept with the tests), and Vaccinate goes on to the recipient, whom this user has no
     * right to register. A message raised as its screen closes shows on the screen underneath: the
     * refusal of a certificate signed with another key.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.snackbar")
    public void messageShowsOnTheScreenThatRaisedIt() throws Exception {
        Activity vaccination = vaccinationScreen();
        AppSession.click(AppSession.shown(vaccination, "Check In"));
        assertEquals("You do not have the access right to register patients.", snackbar(vaccination));

        AppSession.click(AppSession.shown(vaccination, "Check Certificate"));
        Activity certificate = AppSession.next(vaccination);
        PrivateKey issuer = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("src/test/resources/mass_vaccs_key.der"))));
        shadowOf(certificate).receiveResult(AppSession.await(20_000), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", certificate(issuer)));
        AppSession.returnTo(certificate);
        AppSession.shown(certificate, AppSession.Match.PART, "Name: Sam Taylor");
        AppSession.click(AppSession.shown(certificate, "Vaccinate"));
        assertEquals("You do not have the access right to register patients.", snackbar(certificate));

        certificate.onBackPressed();
        AppSession.settle();
        AppSession.click(AppSession.shown(vaccination, "Check Certificate"));
        Activity refused = AppSession.next(vaccination);
        Intent scan = AppSession.await(20_000);
        PrivateKey forged = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        shadowOf(refused).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", certificate(forged)));
        AppSession.waitFor(() -> "The vaccination certificate is not valid.".equals(snackbar(vaccination)));
        assertTrue(refused.isFinishing());
        assertEquals("The vaccination certificate is not valid.", snackbar(vaccination));
    }

    /**
     * A certificate is checked against the text its issuer signed: one whose JSON has a space after
     * each colon and comma shows as valid.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.certificate")
    public void certificateWithSpacedJsonShows() throws Exception {
        Activity vaccination = vaccinationScreen();
        AppSession.click(AppSession.shown(vaccination, "Check Certificate"));
        Activity certificate = AppSession.next(vaccination);
        PrivateKey issuer = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("src/test/resources/mass_vaccs_key.der"))));
        shadowOf(certificate).receiveResult(AppSession.await(20_000), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", certificate(issuer, true)));
        AppSession.returnTo(certificate);
        AppSession.shown(certificate, AppSession.Match.PART, "Name: Sam Taylor");
    }

    /** The mass vaccination screen, from home through the Test Screen's Coder utils. */
    private static Activity vaccinationScreen() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.TEST_SCREEN.getSubActions().get(0).performAction();
        Activity coder = AppSession.next(home);
        AppSession.click(AppSession.shown(coder, "Covid-19 vaccs"));
        return AppSession.next(coder);
    }

    private static String certificate(PrivateKey key) throws Exception {
        return certificate(key, false);
    }

    /**
     * A vaccination certificate from the allowed issuer, signed with the key and naming the app's issuer certificate;
     * spaced puts a space after each colon and comma of its JSON.
     */
    private static String certificate(PrivateKey key, boolean spaced) throws Exception {
        byte[] issuer = Files.readAllBytes(Paths.get("src/main/res/raw/mass_vaccs_cert.der"));
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"x5t\":\"" + String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(issuer))) + "\"}";
        long now = System.currentTimeMillis();
        String payload = "{\"vc\":{\"type\":[\"VerifiableCredential\"],\"credentialSubject\":[{\"name\":\"Sam Taylor\",\"dob\":\"1985-04-12\",\"sex\":\"M\","
                + "\"vacc\":{\"id\":\"https://vendor.example/Id/1000/9601\",\"name\":\"COVID-19 vaccine\",\"dose\":1,\"batchNo\":\"AB123\",\"given\":\"2021-01-11\"}}]},"
                + "\"jti\":\"https://vendor.example/Id/1000/7701\",\"sub\":\"https://vendor.example/Id/N/9434765919\","
                + "\"iss\":\"https://vaccine-issuer.example/issuers/1\",\"nbf\":" + now + ",\"exp\":" + (now + 86_400_000L) + "}";
        if (spaced) {
            header = header.replace("\":", "\": ").replace(",\"", ", \"");
            payload = payload.replace("\":", "\": ").replace(",\"", ", \"");
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "." + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + base64.encodeToString(signature.sign());
    }

    /**
     * A message raised on a screen of the drawer goes with that screen: the dialog test screen's
     * snackbar does not stay on the screen the drawer switches to.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.drawer")
    public void messageLeavesWithItsScreen() throws Exception {
        Activity home = AppSession.home();
        // Test Screen, Debug
        ActionRegistry.TEST_SCREEN.getSubActions().get(1).performAction();
        AppSession.settle();
        AppSession.click(AppSession.shown(home, "Dialogs"));
        AppSession.click(AppSession.shown(home, "Snackbar 1"));
        AppSession.click(AppSession.shown(home, "Start"));
        AppSession.waitFor(() -> snackbar(home) != null);
        assertEquals("Snackbar 1", snackbar(home));
        ActionRegistry.PATIENT_HOME.performAction();
        assertNull(snackbar(home));
    }

    /**
     * After a form opened over the home screen closes, the home screen takes presses again (the
     * platform resumes it): its Add Allergy opens the allergy form.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.resume")
    public void homeTakesPressesAfterFormCloses() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.ADD_NOTE.performAction();
        AppSession.next(home).onBackPressed();
        AppSession.settle();
        AppSession.find(home.getWindow().getDecorView(), Button.class, "Add Allergy").performClick();
        Intent allergy = AppSession.await(20_000);
        assertNotNull("no form opened", allergy);
        assertEquals(AllergyPage.class, ((PxAppPatActivity) AppSession.start(allergy)).getScreen().getClass());
    }

    /** The text of the snackbar the activity shows, or null. */
    private static String snackbar(Activity activity) {
        AppSession.settle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
