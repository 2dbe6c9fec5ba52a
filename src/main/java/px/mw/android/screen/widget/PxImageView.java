/*
 * Image view that loads pictures through Glide. Resource ids, bitmaps and byte arrays are each
 * built into a drawable request with the view's RequestOptions and loaded into one reused
 * DrawableImageViewTarget. Patient photos are looked up by key in the database cache. On a miss it
 * shows a placeholder and queues a PatientImageTask with this view as its ImageTarget, and
 * setImageFromCachedDataAndRefresh loads cached bytes on the UI thread. The class also offers
 * click-command wiring, visibility helpers and a dimmed look when disabled.
 */
package px.mw.android.screen.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ResourceUtils;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AppContextHelper;

import app.clinical.ButtonPressHandler;
import app.clinical.ByteReader;
import app.clinical.CachedData;
import app.clinical.Colour;
import app.clinical.DatabaseService;
import app.clinical.ImageTarget;
import app.clinical.JobQueue;
import app.clinical.Logger;
import app.clinical.Session;
import app.clinical.PatientImageTask;
import app.clinical.Patient;
import app.clinical.PatientInfo;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

public class PxImageView extends AppCompatImageView implements ImageTarget {

    /**
     * Reused across loads so that each new request lands on the same target as the previous one.
     */
    private Target glideTarget = null;
    private RequestOptions glideOptions = new RequestOptions();
    private Fragment fragment = null;

    public PxImageView(Context context) {
        super(context);
    }

    public PxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ties the request to this view's lifecycle unless the hosting activity is already destroyed,
     * since Glide does not accept a destroyed activity; in that case it falls back to the
     * application.
     */
    private RequestBuilder buildRequest() {
        RequestManager requestManager;
        Activity activity = ViewUtils.findActivity(this.getContext());
        if (!activity.isDestroyed()) {
            requestManager = Glide.with(this);
        } else {
            requestManager = Glide.with(PxApplication.getInstance());
        }
        return requestManager.asDrawable();
    }

    private void loadResourceImage(int resId) {
        try {
            RequestBuilder request = this.buildRequest();
            request = request.load(Integer.valueOf(resId));
            // For resources that AppContextHelper reports as xml, Integer.MIN_VALUE, which is
            // Glide's original-size value, is passed so the drawable is not loaded at the view's
            // size.
            if (AppContextHelper.getResourceString(this.getResources(), resId).equals("xml")) {
                request = (RequestBuilder) request.override(Integer.MIN_VALUE);
            }
            applyRequest(request);
        }
        catch (Exception ex) {
            // Any failure while building or applying the request is only logged, and the current
            // image stays.
            Logger.logError(ex);
        }
    }

    private void loadBitmap(Bitmap bitmap) {
        try {
            RequestBuilder request = this.buildRequest();
            request = request.load(bitmap);
            this.applyRequest(request);
        }
        catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * The first call creates the target on this view; later calls pass the same target to Glide,
     * which clears the request that target held before.
     */
    private void applyRequest(RequestBuilder request) {
        request = request.apply(this.getGlideOptions());

        if (this.glideTarget == null) {
            this.glideTarget = request.into(new DrawableImageViewTarget(this));
        } else {
            this.glideTarget = request.into(this.glideTarget);
        }
    }

    private void loadBytes(byte[] bytes) {
        try {
            RequestBuilder request = this.buildRequest();
            request = request.load(bytes);
            this.applyRequest(request);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Does nothing for an empty key or below API 23. A cache hit loads the cached bytes; a miss
     * shows the person placeholder until the queued task supplies the image.
     */
    public void loadImageByKey(String patientUniqueId, String imageKey) {
        if (!StringUtils.isNullOrEmpty(imageKey) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DatabaseService databaseService = DatabaseService.getInstance();
            CachedData data = (CachedData)databaseService.getCachedObject(50, imageKey);
            if (data == null) {
                this.setImageResource(R.drawable.person);
                PatientImageTask patientImageTask = new PatientImageTask(patientUniqueId, imageKey, this);
                JobQueue.getInstance().addJob(patientImageTask);
            } else {
                this.setImageFromCachedDataAndRefresh(data);
            }
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    protected RequestOptions getGlideOptions() {
        return this.glideOptions;
    }

    public void setActionCommand(final String command) {
        android.screen.arch.ViewUtils.setClickAction(this, command, this.fragment);
    }

    public void setOnAction(final String command, final ButtonPressHandler clickHandler) {
        android.screen.arch.ViewUtils.setActionCommandClick(this, clickHandler, command);
    }

    public void setAsPatientImage(PatientInfo patientInfo) {
        this.loadImageByKey(patientInfo.getPatientUniqueId(), patientInfo.getPatientImageId());
    }

    public void setVisible(boolean visible) {
        android.screen.arch.ViewUtils.applyVisibility(this, visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabled images are drawn at alpha 51 of 255, about 20% opacity; enabled ones are fully
        // opaque.
        if (enabled) {
            this.setImageAlpha(255);
        } else {
            this.setImageAlpha(51);
        }
        super.setEnabled(enabled);
    }

    protected void setGlideOptions(RequestOptions glideOptions) {
        this.glideOptions = glideOptions;
    }

    public void setImage(byte[] bytes) {
        this.loadBytes(bytes);
    }

    @Override
    public void setImage(String fileName) {
        // Resolves the drawable by name and goes through this class's setImageResource, so a
        // resolved id of 0 takes the platform path instead of Glide.
        int drawableId = ResourceUtils.getDrawableId(fileName, PxApplication.getInstance());
        this.setImageResource(drawableId);
    }

    public void setImage(Bitmap bitmap) {
        this.loadBitmap(bitmap);
    }

    @Override
    public void setImageFromCachedDataAndRefresh(final ByteReader reader) {
        // Need to ensure setting image data is performed on the UI thread
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the tint to CLEAR_BLACK before loading the bytes.
                setTint(Colour.CLEAR_BLACK);
                byte[] imgBytes = reader.readBytes(0);
                setImage(imgBytes);
            }
        });
    }

    public void setCurrentUserImage() {
        // Loads the photo of the session's background patient through the same cache-or-queue
        // path.
        Patient patient = Session.getBackgroundPatient();
        String imageDataId = patient.getImageData();
        this.loadImageByKey(patient.getUniqueId(), imageDataId);
    }

    public void setImageOrHide(String fileName) {
        // An empty name hides the view completely with GONE; any other name shows it and loads the
        // named image.
        if (StringUtils.isNullOrEmpty(fileName)) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            this.setImage(fileName);
        }
    }

    public void setImageOrHide(@DrawableRes int resourceId) {
        // A zero id hides the view with GONE instead of leaving a blank image.
        if (resourceId == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            this.setImageResource(resourceId);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Nonzero ids are loaded through Glide; a zero id goes to the platform, which clears the
        // image.
        if (resId != 0) {
            this.loadResourceImage(resId);
        } else {
            super.setImageResource(resId);
        }
    }

    public void setTint(Colour colour) {
        this.setColorFilter(colour.getValue());
    }
}
