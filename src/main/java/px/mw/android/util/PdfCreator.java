/*
 * Configures a CreatePdf generator with the target path, file name, contents and listener, then
 * starts creation; the outcome is reported through the listener.
 */
package px.mw.android.util;

import android.content.Context;

import com.uttampanchasara.pdfgenerator.CreatePdf;

public class PdfCreator
{
    public static void createPdf(Context context, String path, String fileName, String contents, CreatePdf.PdfCallbackListener pdfListener)
    {
        CreatePdf createPdf = new CreatePdf(context);
        createPdf.setFilePath(path);
        createPdf.setPdfName(fileName);
        createPdf.setContent(contents);
        createPdf.setCallbackListener(pdfListener);
        createPdf.create();
    }
}
