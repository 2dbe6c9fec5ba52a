/*
 * Form activity that uploads a document picked from storage or taken with the camera to the
 * patient record. On first resume it offers the two sources; the picker result, or the photo
 * result, is checked for size and becomes selectedUri, and the provider's display name, minus its
 * extension, becomes the editable file name. Tapping the card reopens the chooser or lets the user
 * rename the file. save creates an event for the current task and uploads the bytes under the
 * chosen name plus the original extension. selectedUri and fileName are kept across recreation
 * through the saved Bundle.
 */
package px.mw.android.pat.screen.record;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PickerDialog;
import px.mw.android.screen.widget.PxPrunitChoiceSpinnerMk2;
import px.mw.android.util.BundleStore;
import px.mw.android.util.UriUtils;

import tpp.AttrReader;
import tpp.CameraCapture;
import tpp.CapturedImage;
import tpp.CodeTerm;
import tpp.DocumentLimits;
import tpp.DocumentUploader;
import tpp.ErrorDisplay;
import tpp.EventDateTime;
import tpp.EventFactory;
import tpp.FileExtensions;
import tpp.FileNames;
import tpp.ItemList;
import tpp.Log;
import tpp.MenuOption;
import tpp.PermissionResults;
import tpp.RecordEntry;
import tpp.TaskStore;
import tpp.TaskType;
import tpp.TextEntryDialog;
import tpp.TextEntryListener;

public class PxSDocumentUploadActivity extends BaseFormActivity implements TextEntryListener {

    /**
     * The two Bundle keys share this prefix and are used by both onSaveInstanceState and
     * onCreateContent.
     */
    private static String KEY_PREFIX =
            "px.mw.android.pxsdocumentuploadactivity_";
    private static String URI_KEY = KEY_PREFIX + "uri";
    private static String FILE_NAME_KEY = KEY_PREFIX + "string";

    private Uri selectedUri = null;
    /**
     * True only on a fresh start, so the source chooser opens on the first resume and not after
     * recreation or later resumes.
     */
    private boolean showPickerOnResume = true;

    /**
     * The base name without extension; buildFileNameWithExtension adds the extension from the
     * source's display name.
     */
    private String fileName = "";
    private EventDateTime eventDateTime = null;
    private CodeTerm documentType = null;

    @Override
    public boolean isSaveAllowed() {
        return true;
    }

    @Override
    public void onCreateContent(final Bundle savedInstanceState) {
        final PxPrunitChoiceSpinnerMk2 documentTypeChoiceSpinner =
                (PxPrunitChoiceSpinnerMk2) findView(
                        R.id.pxsdocumentuploadactivity_prunitchoicespinnerdoctype);
        documentTypeChoiceSpinner.loadChoices(
                "CommunicationType",
                "PRUNIT_CHOICE_PATIENT_APP_DOCUMENT_TYPE");

        // On recreation the URI and file name are read back, and the size label is rebuilt from
        // the restored URI.
        if (savedInstanceState != null) {
            selectedUri = (Uri) BundleStore.readValue(URI_KEY, savedInstanceState);

            updateFileSizeLabel();
            setFileName(savedInstanceState.getString(FILE_NAME_KEY));

            showPickerOnResume = false;
        }

        AttrReader.setClickListener(((CardView) findView(R.id.pxsdocumentuploadactivity_card_view)),
                new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showFileNameDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared right after showing, so returning from the picker or camera does not open the
        // chooser again.
        if (showPickerOnResume) {
            showSourceChooser();
            showPickerOnResume = false;
        }
    }

    protected void showFileNameDialog() {
        // With no file chosen yet, tapping the card offers the sources again instead of the rename
        // dialog.
        if (selectedUri == null) {
            showSourceChooser();
        } else {
            // The new name comes back through onTextEntered.
            TextEntryDialog.show("PxSDocumentUploadActivity", "", fileName, this,
                    R.string.pxsdocumentuploadactivity_file_name);
        }
    }

    private void showSourceChooser() {
        final MenuOption opts[] = new MenuOption[2];

        opts[0] = new MenuOption(getString(R.string.select_document), R.drawable.pat_add_document) {
            @Override
            protected void onSelected(final View v) {
                openFilePicker();
            }
        };
        opts[1] = new MenuOption(getString(R.string.take_photo), R.drawable.pat_upload_photo) {
            @Override
            protected void onSelected(final View v) {
                openCamera();
            }
        };

        PickerDialog.show(ItemList.fromArray(opts));
    }

    private void openFilePicker() {
        // ensure that a permission has been granted, if not ask for one
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is handled in onRequestPermissionsResult, which calls this method
            // again once access is granted.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    2);
        } else {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            launchForResult(intent, 1);
        }
    }

    private void openCamera() {
        // The 3 and 4 passed here match the camera-permission branch of onRequestPermissionsResult
        // and the capture branch of onActivityResult.
        final CapturedImage imgDetails = CameraCapture.takePhoto(
                this,
                3,
                4);
        if (imgDetails != null) {
            // selectedUri is set before the photo exists; the request-code-4 result clears it
            // again if capture fails or the file is rejected.
            selectedUri = imgDetails.getUri();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage access granted re-runs openFilePicker, which now launches the picker; refusal
        // shows a message whose dismissal, via onDialogResult, leaves the screen.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission was granted, open a file picker
                openFilePicker();
            } else {
                // permission denied, show an explanation message
                AttrReader.showMessageDialog(getString(R.string.pxsdocumentuploadactivity_read_external_storage_explanation),
                        "px.mw.android.read_external_storage_explanation");
            }
        } else if (requestCode == 3) {
            // Camera refusal closes the activity, since no document source is left.
            if (PermissionResults.isGranted(
                    Manifest.permission.CAMERA,
                    permissions,
                    grantResults)) {
                openCamera();
            } else {
                finish();
            }
        } else {
            Log.error("Unexpected requestCode [" +
                requestCode + "]");
        }

    }

    @Override
    public boolean onDialogResult(final String key, final int resultCode) {
        if (key.equals("px.mw.android.read_external_storage_explanation")) {
            // ignore the result of the dialog, stop the screen and make them try
            // again
            onBackPressed();
            return true;
        } else {
            return super.onDialogResult(key, resultCode);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {
            // Cancelling the picker, a rejected file, or an unexpected result code all leave the
            // screen through onBackPressed.
            if (resultCode == Activity.RESULT_CANCELED) {
                onBackPressed();
            } else if (resultCode == Activity.RESULT_OK) {
                if (!handlePickedFile(intent)) {
                    onBackPressed();
                }
            } else {
                Log.error("Unexpected result code [" +
                    resultCode + "]");
                onBackPressed();
            }
        } else if (requestCode == 4) {
            // A failed capture or a rejected photo clears the URI before finishing, so nothing
            // stale is left for save.
            if (resultCode != Activity.RESULT_OK
                    || !validateAndSetFile()) {
                selectedUri = null;
                finish();
            }
        } else {
            Log.error("Unexpected requestCode " + requestCode);
        }
    }

    private boolean handlePickedFile(final Intent intent) {
        selectedUri = intent.getData();
        return validateAndSetFile();
    }

    /**
     * Returns false with no message when reading fails or DocumentLimits rejects the size; only a
     * missing URI shows an error here.
     */
    private boolean validateAndSetFile() {
        if (selectedUri == null) {
            ErrorDisplay.showError(
                    getString(R.string.pxsdocumentuploadactivity_filesourceerror));
            return false;
        }

        final ContentResolver contentResolver = getContentResolver();

        // When the provider's reported size is below the threshold, the bytes are read and their
        // real length replaces it, e.g. a reported -1 for an unknown size gets read and replaced
        // by the true byte count. At or above the threshold, the reported size goes to
        // isSizeAllowed unread.
        int size = UriUtils.getSize(contentResolver, selectedUri);
        if (size < 26214400L) {
            // only read the file into memory when its reported size is below the limit
            final byte[] imageData = UriUtils
                    .readBytes(this, selectedUri);
            if (imageData == null) {
                return false;
            } else {
                size = imageData.length;
            }
        }

        if (!DocumentLimits.isSizeAllowed(size)) {
            return false;
        }

        // The label is filled from UriUtils.getSize, the provider's reported size, not the length
        // read above.
        updateFileSizeLabel();

        setFileName(FileExtensions.removeExtension(UriUtils
                .getDisplayName(getContentResolver(), selectedUri)));
        return true;
    }

    private void updateFileSizeLabel() {
        // -1 marks an unknown size and is also the value UriUtils.getSize is checked against,
        // showing the unknown-size string.
        int size = -1;
        if (selectedUri != null) {
            size = UriUtils.getSize(getContentResolver(), selectedUri);
        }

        String fileSizeToDisplay = getString(
                R.string.pxsdocumentuploadactivity_unknown_file_size);

        if (size != -1) {
            fileSizeToDisplay = DocumentLimits.formatSize((long) size);
        }

        final PxTextView fileSizeLabel =
                (PxTextView) findViewById(R.id.pxsdocumentuploadactivity_textview_file_size_label);

        fileSizeLabel.setText(fileSizeToDisplay);
    }

    public boolean uploadDocument(final TaskType taskType, final RecordEntry patient,
            final Uri uri) {
        // The whole document is read into memory again here at upload time; a failed read makes
        // save fail.
        final byte[] imageData = UriUtils.readBytes(this, uri);
        if (imageData == null) {
            return false;
        }

        final String saveAsFileName = FileNames.sanitize(
                buildFileNameWithExtension());
        // A missing document type is sent as a null code rather than blocking the upload.
        final CodeTerm dt = documentType;
        return DocumentUploader.upload(
                patient,
                taskType,
                imageData,
                saveAsFileName,
                dt != null ? dt.getCode() : null);
    }

    /**
     * Joins the user's base name, a dot, and the extension taken from the source's display name,
     * so renaming the file never changes its type.
     */
    private String buildFileNameWithExtension() {
        final ContentResolver contentResolver = getContentResolver();
        final String extension = FileExtensions.getExtension(
                UriUtils.getDisplayName(contentResolver, selectedUri));

        return getFileName() + "." + extension;
    }

    @Override
    public boolean validate() {
        if (selectedUri == null) {
            AttrReader.showMessage(R.string.must_select_file);
            return false;
        }

        // Both the full name with extension and the bare base name are passed to DocumentLimits
        // for checking.
        return DocumentLimits
                .isFileNameValid(buildFileNameWithExtension(), getFileName());
    }

    @Override
    public boolean save() {
        final TaskType taskType = TaskStore.getCurrentTask();
        // The event is created for the current task with eventDateTime, which may still be null if
        // the setter was never called.
        final RecordEntry patient =
                EventFactory.createEvent(taskType, eventDateTime);
        if (!uploadDocument(taskType, patient, selectedUri)) {
            // On upload failure the task is finished with false before save reports failure.
            TaskStore.finishTask(taskType, false);
            return false;
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URI is written only when set, but the file name always is, so a restore before any
        // pick reads back the empty name.
        if (selectedUri != null) {
            BundleStore.writeValue(URI_KEY, selectedUri, outState);
        }

        outState.putString(FILE_NAME_KEY, fileName);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Also updates the on-screen label, so it can only be called once the layout has been
     * inflated.
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
        ((TextView) findView(R.id.pxsdocumentuploadactivity_textview_new_file_name_label))
                .setText(fileName);
    }

    public EventDateTime getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(final EventDateTime eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public CodeTerm getDocumentType() {
        return documentType;
    }

    public void setDocumentType(final CodeTerm documentType) {
        this.documentType = documentType;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxsdocumentuploadactivity;
    }

    @Override
    public int getMyHistoryPageToShow() {
        return 17;
    }

    @Override
    public void onTextEntered(final String key, final int resultCode, final String newString) {
        // Only a confirmed dialog renames the file; any other result code keeps the current name.
        if (resultCode == Activity.RESULT_OK) {
            setFileName(newString);
        }
    }

}
