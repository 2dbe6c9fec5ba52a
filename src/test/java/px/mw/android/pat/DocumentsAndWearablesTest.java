package px.mw.android.pat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.screen.arch.PxScaledImageView;
import app.clinical.ActionRegistry;
import app.clinical.PrunitChoice;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AndroidFileHelper;

/**
 * Documents added from the medical record's "Add Data", with the codes their text names found
 * on the device, and readings imported from Google Fit.
 */
@Config(instrumentedPackages = "px.mw.android.pat.DocumentsAndWearablesTest")
public class DocumentsAndWearablesTest extends AppSession.AppTest {

    /**
     * A PDF letter picked through the documents icon is saved under the name typed for it, with
     * its type; its text is read (pdfbox-android, from the resource APK's assets) and the server's
     * OCR mapping rules offer the codes it names, which are saved with it.
     */
    @Test
    public void documentIsSavedWithTheCodesItsTextNames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = AppSession.home();
        // the form lists the document types the logon's list download stored in the background
        assertTrue(AppSession.waitFor(() -> !PrunitChoice.getChoices("CommunicationType").isEmpty()));
        EntryForms.addData(home);
        ActivityController<? extends Activity> form = EntryForms.choose(home, "Add Documents");
        View fields = form.get().getWindow().getDecorView();
        EntryForms.search(form, "Document type", "letter", "Hospital letter");
        AppSession.click(AppSession.find(fields, TextView.class, "Automatically add codes found in documents"));
        pick(form, 2, "Clinic letter.pdf", pdf("Diagnosis: Asthma", "Blood pressure reviewed for essential hypertension"));
        assertNotNull(AppSession.find(fields, TextView.class, "Clinic letter"));
        // The name typed over the file's own is the one saved.
        AppSession.typeInto(fields, "File name", "Chest clinic letter");

        form.get().findViewById(R.id.pxappfragment_fab).performClick();
        ActivityController<? extends Activity> codes = AppSession.open(AppSession.await(20_000));
        View found = codes.get().getWindow().getDecorView();
        AppSession.shown(found, AppSession.Match.PART, "Essential hypertension");
        assertNotNull("code not offered", AppSession.find(found, AppSession.Match.PART, "Asthma"));
        EntryForms.save(codes, home);
        // The codes page returns to the record, as the other forms do: the documents form under it closes too.
        assertTrue("the documents form stayed open", form.get().isFinishing());

        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"H33..\"");
        AppSession.awaitRecord(server, PATIENT, "<CTV3 Code=\"G20..\"");
        AppSession.awaitRecord(server, PATIENT, "Chest clinic letter");
    }

    /**
     * Import Readings signs in to Google Fit for the readings' data types (play-services-auth with
     * its auth-base) and lists the weights of the last year from the Fit stand-in's history, recorded
     * under the code the seed maps weights to; Save sends the chosen readings to the record.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.wearables")
    public void importReadsGoogleFit() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.IMPORT_READINGS.performAction();
        ActivityController<? extends Activity> imports = AppSession.open(AppSession.await(20_000));
        View list = imports.get().getWindow().getDecorView();
        // Google's consent page opens over it: the user lets the app read Google Fit.
        String consentPage = SignInHubActivity.class.getName();
        assertTrue("no Google Fit consent asked", AppSession.waitFor(() -> shadowOf(imports.get()).peekNextStartedActivityForResult() != null
                && consentPage.equals(shadowOf(imports.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName())));
        shadowOf(imports.get()).receiveResult(shadowOf(imports.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(imports.get());
        AppSession.click(AppSession.shown(list, AppSession.Match.WHOLE, "O/E - weight - 84.2 kg"));
        AppSession.click(AppSession.shown(list, AppSession.Match.WHOLE, "O/E - weight - 83.6 kg"));
        assertNull("read beyond the time asked for", AppSession.find(list, AppSession.Match.PART, "88.1 kg"));
        EntryForms.save(imports, home);
        AppSession.awaitRecord(server, PATIENT, "Value=\"84.2\"");
        AppSession.awaitRecord(server, PATIENT, "Value=\"83.6\"");
    }

    /** Taps the form's file icon (0 camera, 1 gallery, 2 documents) and hands back the file, as a documents app does. */
    private static void pick(ActivityController<? extends Activity> form, int icon, String name, byte[] content) throws Exception {
        java.util.List<PxScaledImageView> icons = AppSession.views(form.get(), PxScaledImageView.class);
        icons.removeIf(view -> !view.hasOnClickListeners());
        icons.get(icon).performClick();
        AppSession.settle();
        ShadowActivity.IntentForResult chooser = shadowOf(form.get()).getNextStartedActivityForResult();
        assertNotNull("no document chooser", chooser);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File file = new File(AndroidFileHelper.getTempDirectory(form.get()), name);
        Files.write(file.toPath(), content);
        Uri uri = FileProvider.getUriForFile(form.get(), "px.mw.android.aihealth.patient.chnlive.production.fileprovider", file);
        shadowOf(form.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(form.get());
        AppSession.settle();
    }

    /** A one-page PDF showing the lines in Helvetica. */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 72 720 Td 16 TL");
        for (String line : lines) {
            text.append(" (").append(line).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
