/*
 * WebView that is built from a context carrying an empty Configuration on API 21 and 22, and that
 * loads HTML strings as base64 data.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.WebView;

import app.clinical.StringUtils;

public final class PxWebView extends WebView
{
    public PxWebView (Context context, AttributeSet attrs)
    {
        super (createSafeContext (context), attrs);
    }

    private static Context createSafeContext(Context context)
    {
        // On Android 5.0-5.1 (API 21-22) the WebView is created from a context with an empty configuration
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // Empty configuration
            Configuration configuration = new Configuration();
            return context.createConfigurationContext(configuration);
        }
        else
        {
            return context;
        }
    }

    public void setHtml (String html)
    {
        // Base64 keeps characters such as # and % in the markup from being read as URL syntax by
        // loadData; getBytes uses the default charset, which is UTF-8 on Android.
        String base64Encoded = Base64.encodeToString (html.getBytes (), Base64.NO_PADDING);
        loadData (base64Encoded, "text/html", "base64");
        // Requests a new layout and a drawable-state refresh so the view updates after the content
        // changes.
        forceLayout();
        refreshDrawableState();
    }

    public void setHtmlAddingDoctypeAndRemovingMargins (String html)
    {
        final String HTML_TAG = "<HTML>";
        String correctedHtml = "<!doctype html>" +
                               "<html>" +
                               "<style type=\"text/css\">" +
                               "body, html { margin:0; padding:0; } " +
                               "p:first-child {margin-top:0;} " +
                               "p:last-child {margin-bottom:0;}</style>";
        // The uppercase tag, as StringUtils.replace matches it, becomes a doctype, an html tag and
        // a style block that zeroes the page margins and the outer margins of the first and last
        // paragraph.
        html = StringUtils.replace(html, HTML_TAG, correctedHtml);
        setHtml(html);
    }
}
