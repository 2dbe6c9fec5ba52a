package px.mw.android.pat.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxCameraGraphicOverlay;
import px.mw.android.screen.widget.PxCameraSourcePreview;
import px.mw.android.screen.widget.TextBlockGraphic;

import app.clinical.CameraSource;
import app.clinical.OcrProcessor;
import app.clinical.SmartList;
import app.clinical.StringUtils;

public class PxSOcrCameraActivity extends PatientScreenBase
{
    private static final String TAG = "OcrCaptureActivity";

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // Permission request code for the camera.
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSource cameraSource = null;

    private PxCameraSourcePreview preview = null;
    private PxCameraGraphicOverlay<TextBlockGraphic> graphicOverlay = null;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;


    /**
     * Creates the camera source with a text recognizer attached.
     */
    @SuppressLint("InlinedApi")
    private void startCameraSource(boolean autoFocus, boolean useFlash)
    {
        Context context = getApplicationContext();

        // A text recognizer is created to find text. Its results are passed to the
        // graphic overlay through the processor.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        textRecognizer.setProcessor(new OcrProcessor(graphicOverlay));

        if (!textRecognizer.isOperational()) {
            // isOperational() can be used to check if the required native libraries are currently
            // available.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low Storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Low Storage");
            }
        }

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), textRecognizer);
        builder.setFacing(0);

        builder.setRequestedPreviewSize(1280, 1024);
        builder.setRequestedFps(2.0f);
        builder.setFlashMode(useFlash ? android.hardware.Camera.Parameters.FLASH_MODE_TORCH : null);
        builder.setFocusMode(autoFocus ? android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);

        cameraSource = builder.build();
        
    }


    /**
     * Collects the text of all detected text blocks and lets the user pick one.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     */
    private boolean onTextTapped(float rawX, float rawY) {
        ArrayList<TextBlockGraphic> allGraphics = graphicOverlay.getAllGraphics();
        ArrayList<String> allMatchedText = new SmartList<>();
        for(int i = 0; i < allGraphics.size(); i++)
        {
            TextBlockGraphic textBlockGraphic = allGraphics.get(i);

            TextBlock text = textBlockGraphic.getTextBlock();
            if(text != null && text.getValue() != null)
            {
                String matchedText = text.getValue();
                if(!StringUtils.isEmpty(matchedText))
                {
                    allMatchedText.add(matchedText);
                }
            }
        }
        Intent intent = new Intent(PxSOcrCameraActivity.this, PxSOcrSelectTextActivity.class);
        intent.putStringArrayListExtra("ALL_MATCHED_TEXT", allMatchedText);
        startActivityForResultNewInstanceMaintainingBackStack(intent, 1);

        return true;
    }
    
    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Responds to taps on the preview.
         *
         * @param e - the motion event for the tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onTextTapped(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }
    
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         *         as handled. If an event was not handled, the detector
         *         will continue to accumulate movement until an event is
         *         handled. This can be useful if an application, for example,
         *         only wants to update scaling factors if the change is
         *         greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         *         this gesture. For example, if a gesture is beginning
         *         with a focal point outside of a region where it makes
         *         sense, onScaleBegin() may return false to ignore the
         *         rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         *
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if(cameraSource != null)
            {
                cameraSource.zoom(detector.getScaleFactor());
            }
        }
    }
    
    private void requestCameraPermission()
    {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(graphicOverlay, "Access to the camera is needed for detection",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Ok", listener)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }


    @Override
    public void onCreateImpl(Bundle savedInstanceState)
    {
        preview = (PxCameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (PxCameraGraphicOverlay<TextBlockGraphic>) findViewById(R.id.graphicOverlay);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCameraSource(true, false);
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        
        Snackbar.make(graphicOverlay, "Tap to Speak. Pinch/Stretch to zoom",
                Snackbar.LENGTH_LONG)
                .show();
    }


    /**
     * Starts the camera preview.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCameraPreview();
    }

    private void startCameraPreview() throws SecurityException
    {
        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (cameraSource != null) {
            try
            {
                preview.start(cameraSource, graphicOverlay);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.stop();
                cameraSource = null;
            }
        }
    }


    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null)
        {
            preview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null)
        {
            preview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM)
        {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            startCameraSource(getIntent().getBooleanExtra("AutoFocus", false),
                    getIntent().getBooleanExtra("UseFlash", false));
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage("No Camera Permission")
                .setPositiveButton("Ok", listener)
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean scaleHandled = scaleDetector.onTouchEvent(e);

        boolean gestureHandled = gestureDetector.onTouchEvent(e);

        return scaleHandled || gestureHandled || super.onTouchEvent(e);
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxocrmedication;
    }
}
