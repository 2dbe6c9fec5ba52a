/*
 * Stand-in for the uttampanchasara PDF generator (not served): writes the given HTML content, as
 * text laid out on A4 pages, to <filePath>/<pdfName>.pdf with the framework's PdfDocument, then
 * tells the listener the file's path, or why it failed.
 */
package com.uttampanchasara.pdfgenerator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreatePdf {

    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 36;

    public interface PdfCallbackListener {

        void onFailure(String error);

        void onSuccess(String filePath);
    }

    private final Context context;
    private String filePath;
    private String pdfName;
    private String content;
    private PdfCallbackListener listener;

    public CreatePdf(Context context) {
        this.context = context;
    }

    public CreatePdf setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public CreatePdf setPdfName(String pdfName) {
        this.pdfName = pdfName;
        return this;
    }

    public CreatePdf setContent(String content) {
        this.content = content;
        return this;
    }

    public CreatePdf setCallbackListener(PdfCallbackListener listener) {
        this.listener = listener;
        return this;
    }

    public void create() {
        File file = new File(filePath, pdfName.endsWith(".pdf") ? pdfName : pdfName + ".pdf");
        PdfDocument document = new PdfDocument();
        try {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(11);
            CharSequence text = Html.fromHtml(content == null ? "" : content, Html.FROM_HTML_MODE_LEGACY);
            int width = PAGE_WIDTH - 2 * MARGIN;
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            int pageHeight = PAGE_HEIGHT - 2 * MARGIN;
            int line = 0;
            int pageNumber = 1;
            do {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create());
                Canvas canvas = page.getCanvas();
                int top = layout.getLineTop(line);
                int last = line;
                while (last < layout.getLineCount() && layout.getLineBottom(last) - top <= pageHeight) {
                    last++;
                }
                if (last == line && last < layout.getLineCount()) {
                    last++;
                }
                canvas.save();
                canvas.translate(MARGIN, MARGIN - top);
                canvas.clipRect(0, top, width, layout.getLineTop(last));
                layout.draw(canvas);
                canvas.restore();
                document.finishPage(page);
                line = last;
            } while (line < layout.getLineCount());
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            if (listener != null) {
                listener.onSuccess(file.getAbsolutePath());
            }
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onFailure(String.valueOf(e.getMessage()));
            }
        } finally {
            document.close();
        }
    }
}
