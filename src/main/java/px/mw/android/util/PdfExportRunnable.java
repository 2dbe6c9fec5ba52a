/*
 * Carries the context, target directory, file name, HTML and result signal, so that PDF creation
 * can start from a task posted to the UI thread. run hands these to PdfCreator together with a
 * PdfExportCallback, and that callback is what completes the signal.
 */
package px.mw.android.util;

import android.content.Context;

import java.io.File;

import app.clinical.AsyncSignal;

class PdfExportRunnable implements Runnable
{
    final Context context;
    final String directory;
    final String fileName;
    final String html;
    final AsyncSignal<File> signal;

    PdfExportRunnable(AndroidFileHelper owner, Context context, String directory, String fileName, String html, AsyncSignal<File> signal)
    {
        this.context = context;
        this.directory = directory;
        this.fileName = fileName;
        this.html = html;
        this.signal = signal;
    }

    @Override public void run()
    {
        PdfExportCallback callback = new PdfExportCallback(this);
        PdfCreator.createPdf(context, directory, fileName, html, callback);
    }
}
