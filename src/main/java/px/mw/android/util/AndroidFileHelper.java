package px.mw.android.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import java.util.Calendar;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.AsyncSignal;
import app.clinical.AttachmentData;
import app.clinical.DateTime;
import app.clinical.FileStore2;
import app.clinical.FileTypeDetector;
import app.clinical.FileUtils;
import app.clinical.IoUtils;
import app.clinical.Logger;
import app.clinical.MultiValueMap;
import app.clinical.PasswordHashes;
import app.clinical.SecureTextBuffer;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

/**
 * Helper class for dealing with file operations on Android
 */
public class AndroidFileHelper extends FileStore2
{
    static
    {
        new MultiValueMap<>();
    }

    /** Saves the attachment to a temporary file, opens it and returns its Uri */
    public static Uri getFileUri(AttachmentData attachmentData)
    {
        //Save the data to a temporary file
        String fileName = attachmentData.getFileName();
        File tempFile = writeTempFile(attachmentData.getData(), fileName);
        BaseActivity currentActivity = PxApplication.getCurrentActivity();

        String providerName = "px.mw.android.aihealth.patient.chnlive.production.fileprovider";
        Uri uri = FileProvider.getUriForFile(currentActivity, providerName, tempFile);

        //Start a new activity and let the OS choose a viewer for the file
        openFile(uri);

        return uri;
    }

    /** Views a temporary file given a Uri (Note: must be saved);
     *  Presents a user with a choice of apps to view the file if multiple exist
     *  Shows a message if a viewer can't be found */
    public static void openFile(Uri uri)
    {
        BaseActivity currentActivity = PxApplication.getCurrentActivity();
        String mimeType = currentActivity.getContentResolver().getType(uri);
        String extension = FileUtils.getExtensionLower(uri.getPath());

        if (mimeType == null)
        {
            String toastMsg = currentActivity.getString(R.string.pxfilehelperandroid_unknown_file_type, "\"." + extension + "\"");
            ViewUtils.showLongToast(toastMsg);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //See if we can find an app to view the file type and start it up
            try
            {
                currentActivity.startActivityNewInstanceMaintainingBackStack(intent);
            }
            catch(ActivityNotFoundException e)
            {
                showUnknownFileType(extension, currentActivity);
            }
        }
    }

    /** Shows a message saying we could not find an app that can handle a particular file type */
    private static void showUnknownFileType(String extension, BaseActivity currentActivity)
    {
        String toastMsg = currentActivity.getString(R.string.pxfilehelperandroid_unknown_type, "\"." + extension + "\"");
        ViewUtils.showLongToast(toastMsg);
    }

    /** Deletes old temporary files */
    public static void deleteTempFiles(Context context)
    {
        DateTime olderThan = DateTime.ofOffset(-15, Calendar.MINUTE);
        File[] files = getTempDirectory(context).listFiles();

        if (files == null) return;

        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if (FileUtils.getLastModified(file).isBefore(olderThan))
            {
                FileUtils.deleteFile(file);
            }
        }
    }

    /** Writes a file to the Temp Directory */
    public static File writeTempFile(byte[] data, String fileName)
    {
        FileOutputStream out = null;
        File tempFile = null;
        BaseActivity activity = PxApplication.getCurrentActivity();

        try
        {
            final File tempDirectory = getTempDirectory(activity);
            String extensionWithDot = "." + FileUtils.getExtension(fileName);

            //Ensure temp name is at least 3 characters
            String fileBaseName = FileUtils.removeExtension(fileName);
            fileBaseName = StringUtils.padToLength(fileBaseName, 3, '_');

            tempFile = File.createTempFile(fileBaseName, extensionWithDot, tempDirectory);
            out = new FileOutputStream(tempFile);
            out.write(data);
        }
        catch (IOException e)
        {
            Logger.logError(e);
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }

        return tempFile;
    }

    /** Tries to find a full name (with extension if one exists) for the media file with the
     *  specified content URI */
    public static String getDisplayName(ContentResolver contentResolver, Uri uri)
    {
        Cursor result = contentResolver.query(uri, null, null, null, null);

        if (result != null && result.moveToFirst())
        {
            //This is also the same as MediaStore.Images.Media.DISPLAY_NAME
            int id = result.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String name = result.getString(id);
            result.close();
            return name;
        }

        if (result != null) result.close();
        return "";
    }

    /** Returns the mime type for an extension, guessing it from the data if the extension is unknown */
    public static String getMimeType(String ext, byte[] data)
    {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

        //If we can't find the MimeType use the FileTypeDetector
        if (mimeType == null) return FileTypeDetector.guessMimeType(data);
        else return mimeType;
    }

    /** Returns a temporary directory for optimised view */
    public static File getTempDirectory (Context context)
    {
        //getExternalFilesDir(DIRECTORY_DOCUMENTS)
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File tempDir = new File(dir, "tempFiles");
        tempDir.mkdirs();

        return tempDir;
    }

    /** Returns true if a file name has a valid image extension */
    public static boolean isImageFile(String fileName)
    {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return (type != null && type.startsWith("image"));
    }

    /** OVERRIDE FileStore2.toBytes() */
    @Override
    protected byte[] toBytes(SmartList<AttachmentData> attachments)
    {
        int page = 1;
        int pageWidth;
        int pageHeight;

        Paint paint = new Paint();
        PdfDocument doc = new PdfDocument();
        PageInfo pageInfo;
        Page aPage;

        for (int i = 0; i < attachments.size(); i++)
        {
            AttachmentData attachment = attachments.get(i);
            String fileName = attachment.getFileName();
            byte[] bytes = attachment.getData();
            String mimeType = getMimeType(FileUtils.getExtension(fileName), bytes);

            if (mimeType != null && mimeType.startsWith("image/"))
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                //So the PDF page is the same size as the bitmap
                pageHeight = bitmap.getHeight();
                pageWidth = bitmap.getWidth();

                PageInfo.Builder builder = new PageInfo.Builder(pageWidth, pageHeight, page++);
                pageInfo = builder.create();
                aPage = doc.startPage(pageInfo);

                //Draw the bitmap and add it to the PDF page
                aPage.getCanvas().drawBitmap(bitmap, 0, 0, paint);
                doc.finishPage(aPage);
            }
            else
            {
                return null;
            }
        }

        //Write the result to a byte array and return it
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            doc.writeTo(baos);
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            Logger.logError(e);
        }
        finally
        {
            IoUtils.closeQuietly(baos);
        }

        return null;
    }

    /** IMPLEMENTS FileStore.setServerUrl() */
    @Override
    @SuppressWarnings("deprecation")
    public void setServerUrl(String url)
    {
        PxApplication app = PxApplication.getInstance();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied", url);
        clipboard.setPrimaryClip(clip);
    }

    /** IMPLEMENTS FileStore.hashPassword() */
    @Override
    public String hashPassword(String password)
    {
        String normalised = SecureTextBuffer.normalise(password);
        return PasswordHashes.sha1Hex(normalised);
    }

    /** IMPLEMENTS FileStore.toPrivateFile */
    @Override
    public File toPrivateFile(File file)
    {
        File externalDocumentsDir = getExternalDocumentsDir();

        String absolutePath = file.getAbsolutePath();
        return new File(externalDocumentsDir, absolutePath);
    }

    /** IMPLEMENTS FileStore2.openStream() */
    @Override
    public InputStream openStream(String assetId, String ufsUrl)
    {
        int rawResID = AppContextHelper.getRawResourceId(assetId);

        if (rawResID == -1) return null;
        return AppContextHelper.openRawResource(rawResID);
    }

    /** IMPLEMENTS FileStore2.copyFile() */
    @Override
    public File copyFile(File sourceFile)
    {
        File newFile = new File(getStorageDirectory(), sourceFile.getAbsolutePath());
        return newFile;
    }

    /** IMPLEMENTS FileStore2.getStorageDirectory() */
    @Override
    public File getStorageDirectory()
    {
        return AppContextHelper.getAppContext().getFilesDir();
    }

    /** IMPLEMENTS FileStore2.getTotalSpace() */
    @Override
    public long getTotalSpace()
    {
        return getStorageDirectory().getTotalSpace();
    }

    /** IMPLEMENTS FileStore2.getUsableSpace() */
    @Override
    public long getUsableSpace()
    {
        return getStorageDirectory().getUsableSpace();
    }

    /** IMPLEMENTS FileStore2.joinPath() */
    @Override
    public String joinPath(String... paths)
    {
        String result = "";

        for (int i = 0; i < paths.length; i++)
        {
            if (i > 0) result += File.separator;
            result += paths[i];
        }

        // Next remove doubled separators.
        while (result.contains("//"))
        {
            result = result.replace("//", "/");
        }

        return result;
    }

    /** IMPLEMENTS Filestore2.getCacheDirectory() */
    @Override
    public String getCacheDirectory()
    {
        File file = this.getStorageDirectory();
        return file.getAbsolutePath();
    }

    /** IMPLEMENTS FileStore2.resolveFile() */
    @Override
    public File resolveFile(String data, String fileName)
    {
        PxApplication context = PxApplication.getInstance();
        String targetDir = getTempDirectory(context).getAbsolutePath();
        File attachmentPdf = new File(targetDir, fileName + ".pdf");
        if (!FileUtils.tryDelete(attachmentPdf))
        {
            Logger.log("Failed to write html to pdf. Error: Failed to delete previous export");
            return null;
        }

        final AsyncSignal<File> future = new AsyncSignal<>();
        ThreadUtils.postToUiThread(new PdfExportRunnable(this, context, targetDir, fileName, data, future));
        boolean success = future.await(1000 * 60);
        if (!success)
        {
            Logger.log("Timed out waiting for PDF export to complete");
            return null;
        }

        return future.getValue();
    }

    /** Returns the external Documents directory */
    public File getExternalDocumentsDir()
    {
        final Context context = AppContextHelper.getAppContext();
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }
}
