package px.mw.android.screen.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.util.AndroidFileHelper;
import px.mw.android.util.AppContextHelper;

import app.clinical.DateTime;
import app.clinical.FileUtils3;
import app.clinical.IoUtils;
import app.clinical.Logger;

public class PxCameraPhotoHelper
{
    /**
     * @return the file name for a new photo
     */
    private static String createPhotoFileName()
    {
        return DateTime.createUniqueId() + ".jpg";
    }
    
    /**
     * Take a photo with the camera, saving the photo to a temp file.
     * @return the Uri where the photo was saved to, if the take photo Intent was successfully started
     */
    public static Uri takePhoto(BaseActivity activity, int requestPermissionCode, int requestTakePhotoCode)
    {
        // When the permission check returns false, no camera is started and null is returned. The
        // caller must try again later.
        if(!PermissionUtils.requestPermissionIfNeeded(activity, Manifest.permission.CAMERA, requestPermissionCode))
        {
            return null;
        }
        
        // An empty file is created first so that FileProvider can give the camera app a content
        // Uri to write the full-size photo into.
        Uri photoUri = createPhotoUri(activity);
        
        // Create an initial photo-taking Intent, with the Uri where
        // the full sized photo will eventually be saved.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        
        try
        {
            activity.startActivityForResultNewInstanceMaintainingBackStack(takePhotoIntent, requestTakePhotoCode);
            
            // The caller must keep this Uri to read the photo when the requestTakePhotoCode result
            // arrives.
            return photoUri;
        }
        catch(ActivityNotFoundException exception)
        {
            // No activity is available to handle the photo-taking Intent.
            String error = AppContextHelper.getStringById(R.string.error_message_no_camera);
            ViewUtils.showErrorMessage(error, "px.mw.core.message_util.generic_dialog");
        }
        
        return null;
    }
    
    private static Uri createPhotoUri(Context context)
    {
        File tempFile = AndroidFileHelper.writeTempFile(new byte [0], PxCameraPhotoHelper.createPhotoFileName());
        String fileProviderAuthority = "px.mw.android.aihealth.patient.chnlive.production.fileprovider";
        
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, tempFile);
        
        return uri;
    }
    
    private static byte [] decodeScaledJpeg(ContentResolver contentResolver, Uri photoUri, int maxDimension, int rotationDegrees)
        throws FileNotFoundException
    {
        InputStream inputStream = null;
        
        try
        {
            // Decode the bitmap.
            inputStream = contentResolver.openInputStream(photoUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            
            // decodeStream returns null for data it cannot decode, and that null is passed on to
            // the caller.
            if(bitmap == null)
            {
                return null;
            }
            
            // Scale it down.
            bitmap = scaleBitmap(maxDimension, bitmap);
            
            // Rotate the image.
            bitmap = rotateBitmap(rotationDegrees, bitmap);
            
            // JPEG quality on the 0 to 100 scale.
            int outputQuality = 90;
            
            // Compress the bitmap to JPEG bytes.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(524288);
            bitmap.compress(Bitmap.CompressFormat.JPEG, outputQuality, byteArrayOutputStream);
            
            // Return the byte array.
            return byteArrayOutputStream.toByteArray();
        }
        finally
        {
            IoUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * Convenience wrapper for readPhotoBytes that deletes the photoUri file.
     */
    public static byte [] loadPhotoBytes(Context context, Uri photoUri, int maxImageDimension)
    {
        // Get the file path.
        String file = photoUri.getPath();
        
        // Read the photo bytes.
        byte [] photoBytes = readPhotoBytes(context.getContentResolver(), photoUri, maxImageDimension);
        
        // Delete the file.
        if("px.mw.android.aihealth.patient.chnlive.production.fileprovider".equals(photoUri.getAuthority()))
        {
            context.getContentResolver().delete(photoUri, null, null);
        }
        else
        {
            FileUtils3.deleteFile(file);
        }
        
        return photoBytes;
    }
    
    /**
     * Reads photo bytes from the supplied photoUri.
     * Checks the orientation metadata of the file and rotates the image.
     * Scales the photo to fit maxImageDimension x maxImageDimension.
     * Converts the photo into a JPEG.
     * @return the JPEG bytes, or null if an error occurs
     */
    public static byte [] readPhotoBytes(ContentResolver contentResolver, Uri photoUri, int maxImageDimension)
    {
        try
        {
            // Examine the original file to see if it needs rotating.
            int rotationDegrees = readExifRotation(contentResolver, photoUri);
            
            // Use the content resolver to open the Uri and return
            // JPEG bytes on the right size and orientation.
            return decodeScaledJpeg(contentResolver, photoUri, maxImageDimension, rotationDegrees);
        }
        catch(IOException e)
        {
            Logger.log("Had an error reading in photo " + e + " Uri: " + photoUri);
        }
        
        return null;
    }
    
    private static Bitmap rotateBitmap(int rotation, Bitmap bitmap)
    {
        if(rotation != 0)
        {
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotation);
            // For 90 or -90 degrees, width and height swap. Because the bound is square, a scaled
            // image still fits afterwards.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, false);
        }
        
        return bitmap;
    }
    
    private static Bitmap scaleBitmap(int maxImageDimension, Bitmap bitmap)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        
        // Images already within bounds are returned unchanged. Smaller images are never scaled up.
        if(height <= maxImageDimension && width <= maxImageDimension)
        {
            return bitmap;
        }
        
        // One factor from the larger ratio keeps the aspect ratio. For example, 4000x3000 with a
        // max of 1000 gives div 4, so the result is 1000x750.
        float div = Math.max(width / (float)maxImageDimension, height / (float)maxImageDimension);
        
        // The compound division truncates to int, so a side can come out one pixel under the
        // bound.
        width /= div;
        height /= div;
        
        // Make the image small.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    
    public static int readExifRotation(ContentResolver contentResolver, Uri photoUri)
        throws IOException
    {
        // A separate stream from the one used for decoding, since reading EXIF consumes it.
        InputStream inputStream = contentResolver.openInputStream(photoUri);
        
        try
        {
            // Read the orientation of the image.
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                // It's upside down.
                return 180;
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                // Clockwise.
                return 90;
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                // Anti clockwise.
                return -90;
            }
            else
            {
                // It's fine as-is.
                return 0;
            }
        }
        finally
        {
            IoUtils.closeQuietly(inputStream);
        }
    }
}
