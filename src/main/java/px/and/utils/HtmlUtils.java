package px.and.utils;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

/**
 * HTML helpers for text views and dialogs. With keepLineBreaks, plain line breaks in the text
 * become HTML line breaks, so CRLF-joined messages keep their lines.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    public static Spanned toSpanned(String html, boolean keepLineBreaks) {
        String source = html;
        if (keepLineBreaks) {
            source = source.replace("\r\n", "<br>").replace("\n", "<br>");
        }
        return HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static CharSequence fromHtml(String html, boolean keepLineBreaks) {
        return toSpanned(html, keepLineBreaks);
    }

    /**
     * Renders the fragment as the body of an HTML document.
     */
    public static CharSequence wrapInHtml(String html, boolean keepLineBreaks) {
        return toSpanned("<html>" + html + "</html>", keepLineBreaks);
    }

    public static String htmlToText(String html, boolean keepLineBreaks) {
        return toSpanned(html, keepLineBreaks).toString();
    }

    public static String htmlToTextTrimmed(CharSequence html, boolean keepLineBreaks, boolean trim) {
        String text = htmlToText(html.toString(), keepLineBreaks);
        return trim ? text.trim() : text;
    }

    public static String escapeHtml(String text) {
        return TextUtils.htmlEncode(text);
    }
}
