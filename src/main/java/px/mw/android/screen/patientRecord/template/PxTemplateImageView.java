package px.mw.android.screen.patientRecord.template;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxImageView;

import tpp.CachedImage;
import tpp.CachedImageListener;
import tpp.ImageData;
import tpp.ImageEntity;
import tpp.ImageRequest;
import tpp.Log;
import tpp.Services;
import tpp.UiThread;

/**
 * <p>
 * An image is being displayed to the user.
 * This requires at least API level M.
 * </p>
 */
public final class PxTemplateImageView extends PxTemplateDisplayView implements CachedImageListener {

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes that were
     * specified in the XML file. This version uses a default style of 0,
     * so the only attribute values applied are those in the Context's Theme and the given AttributeSet.
     * The method onFinishInflate() will be called after all children have been added.
     *
     * @param context the Context the view is running in, through which it can access the current theme,
     *                resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public PxTemplateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Load an image into the view if it is available - if not just show
     * some text.
     */
    @Override
    protected void loadContent() {
        // if the icon can't be displayed, then just show the error text message
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 no download is started and the image view is left empty. Only the error
            // text is shown.
            Log.info("Not showing image in template because the current Android version is "
                    + Build.VERSION.SDK_INT
                    + ". Minimum required version is " + Build.VERSION_CODES.M);
            ((PxTextView) findViewById(R.id.pxtemplateimageview_errortext)).setVisibility(View.VISIBLE);
            return;
        }

        ImageEntity entity = (ImageEntity) getEntity();
        CachedImage imageRef = entity.getCachedImage();
        Icon icon;
        // When the image is not cached yet, this view is registered as the listener for a download
        // request. A download icon stands in until setImageFromCachedDataAndRefresh delivers the
        // data.
        if (imageRef == null) {
            // fetch it
            String imageId = entity.getImageId();
            ImageRequest downloadListener = new ImageRequest(this, imageId);

            Services.getImageLoader().request(downloadListener);

            // show a download icon while fetching it
            icon = Icon.createWithResource(getContext(), R.drawable.misc_genericdownload);
        } else {
            icon = toIcon(imageRef);
        }

        PxImageView view = (PxImageView) findViewById(R.id.pxtemplateimageview_image);
        view.setImageIcon(icon);
        view.setAdjustViewBounds(true);
    }

    /**
     * Icon.createWithData needs API 23. Both callers check the version before calling this.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Icon toIcon(CachedImage imageRef) {
        // The cached entry's value must be ImageData, or this cast fails.
        ImageData imageLoader = (ImageData) imageRef.getEntry().getValue();
        byte[] bitmap = imageLoader.getBytes();
        // The whole byte array is used, from offset 0 to its full length.
        return Icon.createWithData(bitmap, 0, bitmap.length);
    }

    /**
     * return the component description
     *
     * @return this method returns null
     */
    @Override
    public String getComponentDescription() {
        Log.unexpected();
        return null;
    }

    /**
     * Show the image once its data has been cached.
     *
     * @param imageRef the image reference that points to the cached image
     */
    @Override
    @SuppressWarnings("NewApi")
    public void setImageFromCachedDataAndRefresh(final CachedImage imageRef) {
        // only load the image if the api level is at least 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The version guard is repeated here because the callback can arrive regardless of the
            // version check in loadContent.
            return;
        }
        // The view is updated inside the posted Runnable, not directly in this callback.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                Icon icon = toIcon(imageRef);
                PxImageView view = (PxImageView) findViewById(R.id.pxtemplateimageview_image);
                view.setImageIcon(icon);
                view.setAdjustViewBounds(true);
            }
        });
    }

    /**
     * get the type of the component
     *
     * @return the component ComponentType
     */
    @Override
    public int getComponentType() {
        // Type 0 means the wrapper shows no label above the image.
        return 0;
    }
}
