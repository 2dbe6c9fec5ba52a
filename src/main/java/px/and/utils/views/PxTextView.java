/*
 * Normalizes line breaks in text, sizes compound drawables from XML attributes, dims itself when
 * disabled, and offers helpers to set text from HTML or hide itself when empty. The constructor
 * reads drawableWidth and drawableHeight, and onFinishInflate applies them once the drawables
 * declared in XML exist. This class's text setters all end in the overridden setText(CharSequence,
 * BufferType), so its carriage return handling covers each of them.
 */
package px.and.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import px.and.utils.HtmlUtils;
import px.and.utils.R;

import app.clinical.Logger;
import app.clinical.StringUtils;

public class PxTextView extends AppCompatTextView {
    public PxTextView(Context context) {
        this(context, null);
    }

    /**
     * -1 means unset; drawables are resized only when both sizes are positive.
     */
    private int drawableWidth = -1;
    private int drawableHeight = -1;


    public PxTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.PxTextViewStyle);
    }


    public PxTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor an empty view gets placeholder text so it stays visible in
        // previews.
        if (isInEditMode()) {
            if (StringUtils.isEmptyString(getTextAsString())) {
                setText(R.string.placeholder);
            }
        }

        // Both default style arguments are 0, so sizes come only from the XML attributes and
        // theme; recycle in finally frees the array even if a read throws.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Widget_PxTextView, 0, 0);
        try {
            drawableWidth = styledAttrs.getDimensionPixelSize(R.styleable.Widget_PxTextView_drawableWidth, -1);
            drawableHeight = styledAttrs.getDimensionPixelSize(R.styleable.Widget_PxTextView_drawableHeight, -1);
        }
        finally {
            styledAttrs.recycle();
        }
    }


    public String getTextAsString() {
        return getText().toString();
    }


    /* normalizes \r\n to \n and warns when a \r is still left in the text */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (StringUtils.containsChar(text, '\r')) {
            // Only a String is rewritten: "a\r\nb" becomes "a\nb", while a lone "\r" survives and
            // logs. Other CharSequences pass through unchanged with a warning.
            if ((text instanceof String)) {
                text = ((String)text).replaceAll("\r\n", "\n");

                if (StringUtils.containsChar(text, '\r')) {
                    Logger.logWarning("Setting label text with \\r in it, after replacing \\r\\n. This character will take up space." +
                            " Text [" + text + "]");
                }
            }
            else {
                Logger.logWarning("Setting label text with \\r in it, and it isn't a String." +
                        " This character will take up space. Text [" + text + "]. Type ["+ text.getClass()+"]");

            }
        }

        super.setText(text, type);
    }


    /* use this for everything that is only String, or CharSequence (overload is ambigious) */
    public void setText(String text) {
        // The cast picks the CharSequence overload, which TextView routes on to
        // setText(CharSequence, BufferType) above.
        setText((CharSequence)text);
    }


    public void setTextFromHtml(CharSequence htmlStr) {
        String htmlStrAsText = HtmlUtils.htmlToText(htmlStr.toString(), true);
        // Going through setText(String) means carriage returns left by the conversion get
        // normalized too.
        setText(htmlStrAsText);
    }


    public void setTextFromHtmlTrimmed(CharSequence htmlStr) {
        String htmlText = HtmlUtils.htmlToTextTrimmed(htmlStr, true, true);
        setText(htmlText);
    }


    public void setTextOrHide(CharSequence text) {
        // Hiding uses GONE so the view takes no layout space, and the text is cleared so
        // getTextAsString then returns empty.
        if(StringUtils.isEmptyText(text)) {
            setVisibility(GONE);
            setText("");
        }
        else {
            setVisibility(VISIBLE);
            setText(text);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both sizes must be set; for example, a width of 24 pixels with no height leaves the
        // drawables at their own bounds.
        if (drawableWidth > 0 && drawableHeight > 0) {
            Drawable[] compoundDrawables = getCompoundDrawablesRelative();

            for (int i = 0; i < compoundDrawables.length; ++i) {
                Drawable drawable = compoundDrawables[i];

                if (drawable != null) {
                    drawable.setBounds(0, 0, drawableWidth, drawableHeight);
                }
            }

            // Unlike the WithIntrinsicBounds variant, this call keeps the bounds set above; the
            // array order is start, top, end, bottom.
            setCompoundDrawablesRelative(
                    compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Disabled views are drawn at 20 percent opacity, and enabling restores full opacity.
        if (enabled) {
            setAlpha(1.0f);
        }
        else {
            setAlpha(0.20f);
        }

        super.setEnabled(enabled);
    }
}
