/*
 * Stand-in for the uttampanchasara PDF generator (not available as a package): writes the given HTML content's text
 * (tags dropped, rows and paragraphs on lines of their own) to <filePath>/<pdfName>.pdf, a PDF it
 * writes itself: A4 pages of Helvetica text lines. Then tells the listener the file's path, or
 * why it failed.
 */
package com.uttampanchasara.pdfgenerator;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The setters only store the output folder, file name, HTML and listener; create() then does all
 * the work at once on the caller's thread. lines() turns the HTML into wrapped text lines, write()
 * lays them out as PDF objects followed by a cross-reference table of byte offsets, and the bytes
 * are written to the file before onSuccess or onFailure is called. pdfName must be set before
 * create(), because it is read outside the try and a null name throws instead of reaching the
 * listener. A null or empty content still gives a single blank page.
 */
public class CreatePdf {

    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 36;
    private static final int FONT_SIZE = 10;
    private static final int LEADING = 13;
    /** Helvetica at 10 points is about 5 points a character on average: 523 points of line. */
    private static final int LINE_CHARS = 95;
    private static final int PAGE_LINES = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;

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
        try {
            byte[] pdf = write(lines(content == null ? "" : content));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(pdf);
            }
            if (listener != null) {
                listener.onSuccess(file.getAbsolutePath());
            }
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onFailure(String.valueOf(e.getMessage()));
            }
        }
    }

    /** The HTML's text as lines of at most LINE_CHARS characters, broken between words. */
    private static List<String> lines(String html) {
        String text = html.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|table|h[1-6]|li)>", "\n")
                .replaceAll("(?i)</t[dh]>", " ")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        Matcher entity = Pattern.compile("&#(\\d+);").matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            entity.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(entity.group(1)))));
        }
        entity.appendTail(decoded);
        List<String> lines = new ArrayList<>();
        for (String paragraph : decoded.toString().replace("&amp;", "&").split("\n")) {
            String rest = paragraph.replaceAll("\\s+", " ").trim();
            if (rest.isEmpty()) {
                continue;
            }
            while (rest.length() > LINE_CHARS) {
                int cut = rest.lastIndexOf(' ', LINE_CHARS);
                cut = cut > 0 ? cut : LINE_CHARS;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            lines.add(rest);
        }
        return lines;
    }

    /** A PDF 1.4 file: catalog, page tree, the font, then each page and its text. */
    private static byte[] write(List<String> lines) throws IOException {
        int pages = Math.max(1, (lines.size() + PAGE_LINES - 1) / PAGE_LINES);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder text = new StringBuilder("BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL " + MARGIN + " "
                    + (PAGE_HEIGHT - MARGIN - FONT_SIZE) + " Td\n");
            for (String line : lines.subList(Math.min(lines.size(), p * PAGE_LINES), Math.min(lines.size(), (p + 1) * PAGE_LINES))) {
                text.append('(').append(escape(line)).append(") Tj T*\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** A PDF string's text: backslash and brackets escaped, characters the font cannot show as '?'. */
    private static String escape(String line) {
        StringBuilder escaped = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c < 32 || c > 255 ? '?' : c);
        }
        return escaped.toString();
    }
}
