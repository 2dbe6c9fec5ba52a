/*
 * Takes a medication photo with the system camera and shows it with drug fields and a capture
 * timestamp. Launched without a PHOTO_FILE extra, it creates a temporary JPEG in the app's
 * external pictures directory, exposes it through a FileProvider URI and starts the camera. When
 * the camera returns RESULT_OK, it builds a bundle with the photo path and URI plus fixed drug
 * strings and shows it on this same screen. Launched with PHOTO_FILE, it shows the extras
 * directly. The Save menu item saves and finishes.
 */
package px.mw.android.pat.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.core.content.FileProvider;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxImageView;

import app.clinical.DateTime;
import app.clinical.Logger;
import app.clinical.StringUtils;

public class PxSOcrPhotoActivity extends PatientScreenBase
{
    /**
     * onActivityResult uses this code to recognise the camera's result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 4444;

    /**
     * Set when the capture file is created and read when the camera returns, so both belong to the
     * one capture in progress.
     */
    private String photoFilePath = "";
    private Uri photoUri = null;

    private String getCaptureInfoText()
    {
        // Uses the server's current time at display time, not the file's creation time, so
        // reopening the screen shows a newer timestamp.
        DateTime capturedTimestamp = DateTime.nowServer();
        return capturedTimestamp.formatFull();
    }

    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a random part between prefix and suffix, giving names like
        // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg, so two shots in the same second still get distinct
        // files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when storage is unavailable, and createTempFile then
        // uses the default temporary directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );

        // Remember the path of the new file
        photoFilePath = image.getAbsolutePath();
        return image;
    }

    private void showCapturedMedication(Bundle inout)
    {
        try
        {
            Intent intent = getIntent();
            String photoFilePath = inout.getString("PHOTO_FILE");
            Uri iphotoUri = (Uri)inout.getParcelable("PHOTO_URI");
            PxImageView view = (PxImageView)findViewById(R.id.pxsocrphotoactivity_image_view);
            // The image is loaded from the content URI, not from the file path.
            view.setImageURI(iphotoUri);

            String medicationName = inout.getString("DRUG_NAME");
            String medicationType = inout.getString("DRUG_TYPE");
            String medicationDetail = inout.getString("DRUG_DOSE");
            // The resource string is a format whose placeholder is filled with the full server
            // timestamp.
            String capturedTimestamp = String.format(getString(R.string.pxsocrphotoactivity_captureinfo), getCaptureInfoText());
            fillDrugFields(medicationName, medicationDetail, medicationType, capturedTimestamp);

            String title = "Medication Found";
            setTitle(title);
        }
        catch (RuntimeException r)
        {
            // Any runtime failure, such as a missing view, is logged, and the screen keeps
            // whatever it already shows.
            Logger.logError(r);
        }
    }

    /**
     * Returns an empty string when the camera was started, or otherwise a short message that
     * startPhotoCapture shows to the user.
     */
    private String launchCameraIntent()
    {
        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity is null when no app handles image capture, which leads to the
            // no-camera message.
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                // Create the File where the photo should go
                File photoFile = null;
                try { photoFile = createImageFile(); }
                catch (IOException ex)
                {
                    return "Unable to create file";
                }
                // Continue only if the File was successfully created
                photoUri = FileProvider.getUriForFile(this, "px.mw.android.aihealth.patient.chnlive.production.fileprovider", photoFile);
                // EXTRA_OUTPUT makes the camera write the full image to this URI instead of
                // returning it in the result intent, which is why onActivityResult does not read
                // data.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResultNewInstanceMaintainingBackStack(intent, REQUEST_IMAGE_CAPTURE);
                return "";
            }
            else
            {
                return "No camera available";
            }
        }
        catch (RuntimeException r)
        {
            Logger.logError(r);
            return "Unexpected error";
        }
    }

    private void fillDrugFields(String medicationName, String medicationDetail, String medicationType, String captureinfo)
    {
        PxTextView drugName = (PxTextView)findViewById(R.id.pxsocrphotoactivity_drug_name);
        PxTextView drugDetail = (PxTextView)findViewById(R.id.pxsocrphotoactivity_drug_dose);
        PxTextView drugType = (PxTextView)findViewById(R.id.pxsocrphotoactivity_drug_type);
        PxTextView capturedtext = (PxTextView)findViewById(R.id.pxsocrphotoactivity_capture_info);
        drugName.setText(medicationName);
        drugDetail.setText(medicationDetail);
        drugType.setText(medicationType);
        capturedtext.setText(captureinfo);
    }

    public void startPhotoCapture ()
    {
        String message = launchCameraIntent();
        if (!StringUtils.isEmpty(message))
        {
            ViewUtils.showMessageText(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_IMAGE_CAPTURE)
        {
            Logger.log("Received a result " + resultCode);
            if (resultCode == RESULT_OK)
            {
                // The bundle is shown in this activity through showCapturedMedication, with the
                // same keys that onCreateImpl checks for.
                Intent intent = new Intent(this, PxSOcrPhotoActivity.class);
                Bundle inout = new Bundle();
                inout.putString("PHOTO_FILE", photoFilePath);
                inout.putParcelable("PHOTO_URI", photoUri);
                // The drug fields come from fixed string resources, not from anything read off the
                // photo.
                inout.putString("DRUG_NAME",getString(R.string.pxsocrphotoactivity_drugname));
                inout.putString("DRUG_TYPE",getString(R.string.pxsocrphotoactivity_drugtype));
                inout.putString("DRUG_DOSE",getString(R.string.pxsocrphotoactivity_drugdose));
                intent.putExtras(inout);
                showCapturedMedication(inout);
            }
            else if (resultCode != RESULT_CANCELED)
            {
                // RESULT_CANCELED, when the user backs out of the camera, is silent. Any other
                // code besides RESULT_OK is logged.
                Logger.log("Unexpected resultCode = "+resultCode);
            }
        }
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState)
    {
        // if called with a photo file, show it; otherwise take a new photo.
        Bundle inout = getIntent().getExtras();
        // Only the PHOTO_FILE key decides the path taken, so extras without it still start a new
        // capture.
        if ((inout != null) && (inout.containsKey("PHOTO_FILE")))
        {
            showCapturedMedication(inout);
        }
        else
        {
            startPhotoCapture();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu p_menu)
    {
        // The item has no id, so onOptionsItemSelected matches it by comparing its title with the
        // same string resource.
        MenuItem save = p_menu.add(R.string.pxpatientrecordmenu_save);

        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        save.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem p_item)
    {
        String title = BaseActivity.getMenuItemTitle(p_item);

        if (title.equals(getString(R.string.pxpatientrecordmenu_save)) )
        {

            savePatientAndFinishActivity();
            return true;
        }
        else return super.onOptionsItemSelected(p_item);

    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxsocrphotoactivity;
    }
}
