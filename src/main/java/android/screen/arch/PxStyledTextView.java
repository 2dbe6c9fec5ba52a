/*
 * A text view that takes its text size from a style category and can shrink text to fit. setStyle
 * records the category's size as default_text_size. Each measure pass turns autosizing off and
 * restores that size, and each layout pass turns uniform autosizing back on when autosize_text is
 * set, so fitting restarts from the full size. It also counts the lines the text would need, caps
 * lines with an end ellipsis and colours each occurrence of a phrase.
 */
package android.screen.arch;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import px.and.utils.views.PxTextView;

import app.clinical.Colour;
import app.clinical.Logger;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.StyledText;

/**
 * A widget for displaying styled text.  Styles can be set using {@link PxStyledTextView#setStyle(StyledText.TextStyle)}.
 */
@SuppressWarnings("WeakerAccess")
public class PxStyledTextView extends PxTextView implements StyledText {

    @SuppressWarnings("unused")
    public PxStyledTextView(Context context) {
        super(context);
    }

    private boolean autosize_text = false;
    /**
     * Stays -1 until setStyle runs. It is both the size restored before measuring and the autosize
     * maximum.
     */
    private int default_text_size = -1;

    /**
     * Applies uniform autosizing if it is switched on, otherwise turns autosizing off.
     */
    private void updateAutoSize() {
        if (autosize_text) {
            applyUniformAutoSize();
        }
        else {
            resetAutoSize();
        }
    }

    private void resetAutoSize() {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextView.AUTO_SIZE_TEXT_TYPE_NONE);
    }

    /**
     * Autosizes the text uniformly, in 1sp steps, up to the default text size.
     */
    private void applyUniformAutoSize() {
        int step_size = 1;
        // Minimum and step are both 1sp and the maximum is default_text_size, so a BODY style
        // allows 1, 2, … up to 14sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, step_size, default_text_size, step_size, TypedValue.COMPLEX_UNIT_SP);
    }

    @Override
    public int getDesiredLineCount() {
        // A fresh paint at the current text size lays the text out at the measured width with no
        // extra spacing. The count is therefore what the text needs, not any maxLines cap.
        TextPaint paint = new TextPaint();
        paint.setTextSize(getTextSize());
        StaticLayout staticLayout = new StaticLayout(getText(), paint, getMeasuredWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return staticLayout.getLineCount();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateAutoSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Turning autosizing off and restoring the default size before measuring stops an earlier
        // shrink from carrying into the new measurement; onLayout reapplies autosizing afterwards.
        resetAutoSize();
        setTextSize(default_text_size);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setAutosizeText(boolean autosize) {
        autosize_text = autosize;
        updateAutoSize();
    }

    @Override
    public void setBold(boolean bold) {
        if (bold) setTypeface(null, Typeface.BOLD);
        else setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void setMaxLines(int numLines) {
        // 0 means no limit on the number of lines.
        numLines = (numLines == 0) ? Integer.MAX_VALUE : numLines;
        super.setMaxLines(numLines);

        // Text past the line cap is cut off with an ellipsis at the end.
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Forces a new measure and layout pass, so the sizing is redone for the new text.
        requestLayout();
    }

    @Override
    public void setStyle(StyledText.TextStyle style) {
        int text_size = textSizeFor(style);
        int text_color = style.getLineCount();
        setTextSize(text_size);
        setTextColor(text_color);
        // Stored after it is applied, so later measure passes and the autosize range use this
        // size.
        default_text_size = text_size;
    }

    private int textSizeFor(StyledText.TextStyle style) {
        StyledText.TextCategory category = style.getCategory();
        int text_size;

        switch (category) {
            case CAPTION:
                text_size = 12;
                break;
            case BODY:
                text_size = 14;
                break;
            case TITLE:
                text_size = 16;
                break;
            case HEADING:
                text_size = 20;
                break;
            // Any category outside the four known ones falls back to the BODY size of 14 and logs
            // a warning.
            default:
                text_size = 14;

                Logger.logWarning("Unexpected text size: " + category.name());
                break;
        }

        return text_size;
    }

    @Override
    public boolean getPxEnabled() { return ViewUtils.isViewEnabled(this); }

    @Override
    public void setPxEnabled(boolean enabled) {
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    @Override
    public boolean getVisible() { return ViewUtils.isVisible(this); }

    @Override
    public void setVisible(boolean value) { ViewUtils.applyVisibility(this, value); }

    @Override
    public void onItemAction(String phrase, Colour colour) {
        CharSequence text = getText();
        Spannable spannable = new SpannableString(text);
        // Each match gets its own span. If indexesOf returns 0 and 3 for the phrase "ab" in "ab
        // ab", the spans cover 0 to 2 and 3 to 5, end exclusive.
        SmartList<Integer> indexes = StringUtils.indexesOf(text.toString(), phrase);

        int phraseLength = phrase.length();

        for (int i = 0; i < indexes.size(); i++) {

            int start = indexes.intAt(i);
            int end = start + phraseLength;
            ForegroundColorSpan foregroundColourSpan = new ForegroundColorSpan(colour.getValue());
            spannable.setSpan(foregroundColourSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spannable);
    }
}
