/*
 * Completes the export runnable's signal when PDF creation ends: with a File for the reported path
 * on success, or with null after logging on failure. Either way this releases resolveFile's
 * one-minute wait.
 */
package px.mw.android.util;

import com.uttampanchasara.pdfgenerator.CreatePdf;

import java.io.File;

import app.clinical.Logger;

class PdfExportCallback implements CreatePdf.PdfCallbackListener
{
    final PdfExportRunnable runnable;

    PdfExportCallback(PdfExportRunnable runnable)
    { this.runnable = runnable; }

    @Override public void onFailure(String error)
    {
        Logger.log("Failed to write html to pdf. Error: " + error);
        runnable.signal.complete(null);
    }

    @Override public void onSuccess(String result)
    { runnable.signal.complete(new File(result)); }
}
